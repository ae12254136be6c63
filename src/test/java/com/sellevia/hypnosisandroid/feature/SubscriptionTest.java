/*
 * Robolectric tests of the subscription offer, purchase, restore and status handling. They drive a
 * BillingClient whose store products and owned purchases are set through static calls and cleared
 * by resetBilling before and after each test. Each test caches a login, optionally caches a
 * referral answer, then starts the home screen and advances the main looper so the delayed offer
 * check runs. Purchases are completed by passing PURCHASE to completePurchase; the tests then
 * check the payment flag, the stored purchase details, the saved purchase time and the voice lock
 * icons.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.AppReferral;
import com.sellevia.hypnosisandroid.feature.model.Resource;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.viewmodel.HomeViewModel;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;
import com.sellevia.hypnosisandroid.feature.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class SubscriptionTest extends AppTestBase {
    /**
     * Minimal purchase JSON: the whole string is what getRecentlyPurchaseDetails must return, and
     * 1700000000000 is what must be saved under purchaseTime.
     */
    private static final String PURCHASE = "{\"packageName\":\"com.sellevia.hypnosis.feature\",\"productId\":\"sellevia_monthly\","
            + "\"purchaseTime\":1700000000000,\"purchaseToken\":\"token-1\"}";
    /** A user unknown to the API server: it gives no referral answer, so the one a test caches is kept. */
    private static final long UNREGISTERED_USER = 500;

    /**
     * Running both before and after each test keeps the product and owned purchase settings from
     * leaking into other tests.
     */
    @Before
    @After
    public void resetBilling() {
        BillingClient.setStoreProducts(null);
        BillingClient.setOwnedPurchases(BillingClient.SkuType.SUBS, null);
    }

    private static void giveProducts() throws Exception {
        // Two subscription products; the tests buy through btn_subscribe1.
        BillingClient.setStoreProducts(Arrays.asList(
                new SkuDetails("{\"productId\":\"sellevia_monthly\",\"type\":\"subs\",\"price\":\"$4.99\"}"),
                new SkuDetails("{\"productId\":\"sellevia_annual\",\"type\":\"subs\",\"price\":\"$39.99\"}")));
    }

    /** The referral answer the user was given earlier: a code, and whether the free period is available. */
    private static void cacheReferral(String freePeriodAvailability) {
        // The value is placed into the JSON as a string: the tests use 0 to keep the refer part of
        // the offer and 1 to drop it.
        String json = "{\"data\":{\"user_referral_code\":\"SEL500\",\"free_period_availability\":\"" + freePeriodAvailability + "\"}}";
        AppManager.getInstance().setAppRefferalResponseCache(new Gson().fromJson(json, AppReferral.class));
    }

    /** Starts the home screen through the launcher and lets its three-second offer check run. */
    private static MainActivity startHome() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        // idleFor moves the looper clock forward three seconds, running any tasks posted with up
        // to that delay.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        return activity;
    }

    private static MainActivity startHomeOnThirdOffer() throws Exception {
        cacheLogin(UNREGISTERED_USER);
        giveProducts();
        // With POPUP_COUNT already at 2, the next start with products counts as the third and
        // shows the offer.
        Preferences.set_value("POPUP_COUNT", 2);
        return startHome();
    }

    /**
     * Takes the view itself, unlike the inherited click, then advances one second so that dialogs
     * and started activities settle.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private static void subscribeAndCompletePurchase(MainActivity activity) throws Exception {
        click(activity.findViewById(R.id.btn_subscribe1));
        // btn_subscribe1 opens a confirmation; its positive button starts the purchase,
        // completePurchase reports PURCHASE as bought, and idling delivers the result.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        BillingClient.completePurchase(new Purchase(PURCHASE, "signature"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offerAppearsOnEveryThirdStartWithProductsAndItsButtonsWork() throws Exception {
        cacheLogin(UNREGISTERED_USER);
        cacheReferral("0");
        startHome();
        // A start without products does not count toward the offer, so POPUP_COUNT stays unset.
        assertFalse(Preferences.has_value("POPUP_COUNT"));

        giveProducts();
        // Counting starts once products exist: the first and second starts show no offer, and the
        // third does.
        assertNull(startHome().findViewById(R.id.btn_subscribe1));
        assertNull(startHome().findViewById(R.id.btn_subscribe1));
        MainActivity third = startHome();
        assertNotNull(third.findViewById(R.id.btn_subscribe1));

        click(third.findViewById(R.id.tv_terms));
        // The terms and privacy links start an activity whose WEBVIEW_URL extra ends with the
        // English page path.
        assertTrue(shadowOf(third).getNextStartedActivity().getStringExtra(KeyConstant.WEBVIEW_URL).endsWith("/pages/terms_en"));
        click(third.findViewById(R.id.tv_privacy_policy));
        assertTrue(shadowOf(third).getNextStartedActivity().getStringExtra(KeyConstant.WEBVIEW_URL).endsWith("/pages/privacy_en"));
        click(third.findViewById(R.id.btn_refer));
        Intent share = shadowOf(third).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The refer button shares text that contains the cached code SEL500.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("my code SEL500"));
        click(third.findViewById(R.id.ib_close));
        // Closing removes the offer, so its subscribe button is no longer found.
        assertNull(third.findViewById(R.id.btn_subscribe1));

        // with the free period available, the offer on the next third start has no refer part
        cacheReferral("1");
        // The count carries on from the third start, so the sixth start shows the offer again.
        assertNull(startHome().findViewById(R.id.btn_subscribe1));
        assertNull(startHome().findViewById(R.id.btn_subscribe1));
        MainActivity sixth = startHome();
        assertNotNull(sixth.findViewById(R.id.btn_subscribe1));
        assertNull(sixth.findViewById(R.id.btn_refer));
    }

    @Test
    public void subscribeStoresTheCompletedPurchase() throws Exception {
        subscribeAndCompletePurchase(startHomeOnThirdOffer());

        // After the purchase, the payment flag is true, the raw JSON is kept, and its purchaseTime
        // is saved in HypnosisPreferences.
        assertTrue(AppManager.getInstance().getPaymentStatus());
        assertEquals(PURCHASE, AppManager.getInstance().getRecentlyPurchaseDetails());
        assertEquals(1700000000000L, app().getSharedPreferences("HypnosisPreferences", 0).getLong("purchaseTime", 0));
    }

    @Test
    public void restoreReportsWhetherAPurchaseIsOwned() throws Exception {
        cacheLogin(UNREGISTERED_USER);
        MainActivity activity = startHome();
        click(activity.findViewById(R.id.navigation_settings));
        View restore = activity.findViewById(R.id.txt_restore_purchase);
        View parent = activity.findViewById(R.id.parent);
        // Restore goes through three states: no products gives billing_unavailable, products
        // without an owned subscription give couldnt_restore_purchase, and an owned subscription
        // gives restoration_completed.
        click(restore);
        assertNotNull(findText(parent, activity.getString(R.string.billing_unavailable)));

        giveProducts();
        click(restore);
        assertNotNull(findText(parent, activity.getString(R.string.couldnt_restore_purchase)));

        BillingClient.setOwnedPurchases(BillingClient.SkuType.SUBS, Collections.singletonList(new Purchase(PURCHASE, "signature")));
        click(restore);
        assertNotNull(findText(parent, activity.getString(R.string.restoration_completed)));

        // the owned purchase is kept at once, and the paid voice is open without a new start
        assertTrue(AppManager.getInstance().getPaymentStatus());
        assertEquals(PURCHASE, AppManager.getInstance().getRecentlyPurchaseDetails());
        assertEquals(1700000000000L, app().getSharedPreferences("HypnosisPreferences", 0).getLong("purchaseTime", 0));
        click(activity.findViewById(R.id.navigation_category));
        CategoryTest.layout(activity);
        // Opens the first category, then reads row 1 of its first tab, which must have lost its
        // lock.
        CategoryTest.tap(CategoryTest.row(activity.findViewById(R.id.rv_shimmer), 0), activity);
        assertEquals(View.GONE, CategoryTest.row(CategoryTest.tab(activity, 0), 1).findViewById(R.id.iv_voice_lock).getVisibility());
    }

    @Test
    public void lockedVoiceIsUnlockedByTheMonthlySubscription() throws Exception {
        cacheLogin(UNREGISTERED_USER);
        giveProducts();
        MainActivity activity = startHome();
        RecyclerView categories = activity.findViewById(R.id.rv_shimmer);
        categories.measure(0, 0);
        categories.layout(0, 0, 1080, 1920);
        // Both lists must be measured and laid out before view holders exist; row 0 opens the
        // first category, whose row 1 starts out locked.
        click(categories.findViewHolderForAdapterPosition(0).itemView);
        RecyclerView voices = activity.findViewById(R.id.rv_tab1);
        voices.measure(0, 0);
        voices.layout(0, 0, 1080, 1920);
        View lock = voices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_voice_lock);
        assertEquals(View.VISIBLE, lock.getVisibility());

        // Clicking the locked voice leads into the subscribe flow; the list is laid out again
        // before its row is read.
        click(voices.findViewHolderForAdapterPosition(1).itemView);
        subscribeAndCompletePurchase(activity);
        voices.layout(0, 0, 1080, 1920);
        assertEquals(View.GONE, voices.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_voice_lock).getVisibility());
    }

    @Test
    public void recentPurchaseAsksGoogleForItsStatusAndAnAccountOnHoldIsShown() throws Exception {
        cacheLogin(UNREGISTERED_USER);
        giveProducts();
        // The stored purchase and a true payment flag are set before launch; the OAuth fields are
        // written into the cached settings before the three-second advance lets the delayed check
        // read them.
        AppManager.getInstance().setRecentlyPurchaseDetails(PURCHASE);
        AppManager.getInstance().setPaymentStatus(true);
        MainActivity activity = launch(MainActivity.class);
        SettingsResponse settings = AppManager.getInstance().getSettingsResponseCache();
        settings.setClientId("client");
        settings.setClientSecret("secret");
        settings.setRefreshedToken("refresh");
        settings.setGrantType("refresh_token");
        AppManager.getInstance().setSettingsResponseCache(settings);
        // Google's OAuth service can't be reached from here: the request fails without an offer or a crash
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // The sleep gives the failing request real time off the main looper, and a final idle
        // delivers its outcome before the checks run.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.btn_subscribe1));
        assertFalse(Preferences.has_value("POPUP_COUNT"));

        // The status Google gives for a subscription whose renewal payment is pending
        Resource onHold = new Resource();
        // Expiry one second in the past, paymentState 0 and autoRenewing true; setting this on
        // HomeViewModel's LiveData must show the account_on_hold dialog and clear the payment
        // flag.
        onHold.setExpiryTimeMillis(String.valueOf(System.currentTimeMillis() - 1000));
        onHold.setPaymentState(0);
        onHold.setAutoRenewing(true);
        ViewModelProviders.of(activity).get(HomeViewModel.class).getSubscriptionStatusMutableLiveData().setValue(onHold);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.account_on_hold_title)));
        assertFalse(AppManager.getInstance().getPaymentStatus());
    }
}
