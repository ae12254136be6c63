/*
 * Robolectric tests of the settings screen: language switching, the referral share, support, the
 * rate prompt, the web page entries, restore and the tutorial. Each test caches a login or
 * registers a user, opens settings through openSettings, then clicks rows and checks the intents,
 * dialogs, toasts, fragments and tracked events that follow. The main looper is idled after each
 * click that posts work, so that dialogs and recreated activities exist before they are read.
 * lastEvent reads the most recently sent Tracker event, so it is called right after the action
 * whose event is checked.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.kochava.base.Tracker;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.fragments.CategoryFragment;
import com.sellevia.hypnosisandroid.feature.fragments.GenericWebView;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.AppReferral;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.Data;
import com.sellevia.hypnosisandroid.feature.model.loginmodel.LoginResponse;
import com.sellevia.hypnosisandroid.feature.repo.RepoType;
import com.sellevia.hypnosisandroid.feature.repo.Repository;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class SettingsTest extends AppTestBase {

    /**
     * Launches MainActivity and taps the settings tab, so the returned activity already shows the
     * settings screen that the tests click into.
     */
    private static MainActivity openSettings() throws Exception {
        MainActivity activity = launch(MainActivity.class);
        click(activity, R.id.navigation_settings);
        return activity;
    }

    /**
     * Reads one custom data value from the last sent event, which is at index size() - 1;
     * String.valueOf turns a missing value into the text null.
     */
    private static String lastEvent(String key) {
        return String.valueOf(Tracker.getSentEvents().get(Tracker.getSentEvents().size() - 1).getCustomData().get(key));
    }

    @Test
    public void changingToArabicRecreatesHomeInArabic() throws Exception {
        cacheLogin(1);
        MainActivity activity = openSettings();
        assertEquals("V 1.0", text(activity, R.id.txt_version));
        click(activity, R.id.txt_change_language);
        RecyclerView languages = activity.findViewById(R.id.recyl_languages);
        // A RecyclerView only creates its rows once it is measured and laid out; without this, the
        // language rows and their tick images can't be found.
        languages.measure(0, 0);
        languages.layout(0, 0, 1080, 1920);
        View english = (View) findText(languages, "English").getParent();
        View arabic = (View) findText(languages, "Arabic").getParent();
        // English is the starting language, so only its tick shows; the Arabic tick is INVISIBLE
        // rather than GONE.
        assertEquals(View.VISIBLE, english.findViewById(R.id.img_tick).getVisibility());
        assertEquals(View.INVISIBLE, arabic.findViewById(R.id.img_tick).getVisibility());

        // First attempt: choosing Arabic opens a confirmation, and the negative button must leave
        // English selected and the activity alive.
        arabic.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeyConstant.LANGUAGE_EN, app().getSelectedLanguage());
        assertFalse(activity.isDestroyed());

        // The one-element array lets the anonymous callback hand back the activity created by
        // recreation, because inner classes can only capture effectively final locals.
        final Activity[] recreated = new Activity[1];
        // The callback is registered only after the cancelled attempt, and each created activity
        // overwrites the slot, so the slot ends up holding the recreated home.
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { recreated[0] = a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        arabic.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation must carry the change_language_msg text before its positive button is
        // pressed.
        assertNotNull(findText(confirm.getWindow().getDecorView(), activity.getString(R.string.change_language_msg)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Accepting sends a tracker event whose Language value is the Arabic constant, destroys
        // the old activity and creates a new one.
        assertEquals(KeyConstant.LANGUAGE_AR, lastEvent("Language"));
        MainActivity home = (MainActivity) recreated[0];
        assertTrue(activity.isDestroyed());
        // The recreated activity opens on the category fragment, not on settings.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof CategoryFragment);
        RecyclerView categories = home.findViewById(R.id.rv_shimmer);
        // Categories arrive asynchronously, so the test waits for an adapter before laying out the
        // list and reading its rows.
        waitFor(() -> categories.getAdapter() != null);
        categories.measure(0, 0);
        categories.layout(0, 0, 1080, 1920);
        // The category row and the navigation label must now show the Arabic resource strings,
        // which shows that resources were reloaded for the new locale.
        assertNotNull(findText(categories, "النوم"));
        assertNotNull(findText(home.findViewById(R.id.navigation), "الإعدادات"));
        // The view resolves its layout direction while it is measured, so the decor view is
        // measured before the RTL check.
        home.getWindow().getDecorView().measure(0, 0);
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void referAFriendSharesTheMessageWithTheUsersCode() throws Exception {
        // Registers a new user through the repository so that the server holds a user id with a
        // referral code; the callback stores the response in an array that waitFor polls.
        Data user = new Data();
        user.setName("Referrer");
        user.setEmail("referrer@example.com");
        final LoginResponse[] registered = new LoginResponse[1];
        new Repository(new Repository.RepositoryResponse() {
            public void onSuccess(Object object) { registered[0] = (LoginResponse) object; }
            public void onFailure(String error) { }
        }, RepoType.API, "api/registration", user).provideRepoResponse();
        waitFor(() -> registered[0] != null);
        // The registration response is cached as the login before launch, so settings work with
        // this user's id.
        AppManager.getInstance().setLoginResponseCache(registered[0]);

        MainActivity activity = openSettings();
        // The share row is clicked only once the referral answer fetched for settings has been
        // cached.
        waitFor(() -> AppManager.getInstance().getAppRefferalResponseCache() != null);
        click(activity, R.id.txt_refer_frnd_label);
        // The share goes through a chooser, and the actual share intent is carried in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected text is the English referral message from the cached settings with <code>
        // replaced by the server's code for this user; for example, "use <code>" with code ABC
        // gives "use ABC".
        String code = server.getReferralCode(registered[0].getData().getUserId());
        SettingsResponse settings = AppManager.getInstance().getSettingsResponseCache();
        assertEquals(settings.getReferralMessageEN().replace("<code>", code), share.getStringExtra(Intent.EXTRA_TEXT));

        // An answer whose data object is empty holds no code, so the second click shows the
        // referal_code_missing toast instead of sharing.
        AppManager.getInstance().setAppRefferalResponseCache(new Gson().fromJson("{\"data\":{}}", AppReferral.class));
        click(activity, R.id.txt_refer_frnd_label);
        assertEquals(activity.getString(R.string.referal_code_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void supportOpensWhatsAppOnlyWhenInstalled() throws Exception {
        cacheLogin(1);
        MainActivity activity = openSettings();
        // While the messaging package is not installed, the click shows the whatsApp_error toast
        // and starts nothing.
        click(activity, R.id.txt_support_label);
        assertEquals(activity.getString(R.string.whatsApp_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Installing a package with that name in the shadow package manager makes the same click
        // start a view intent on the send link.
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        click(activity, R.id.txt_support_label);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://api.whatsapp.com/send?phone=971500000000&text=", intent.getDataString());
    }

    @Test
    public void rateDialogShowsOnlyAfterThreeDaysAndFiveLaunches() throws Exception {
        cacheLogin(1);
        // Five launches alone don't bring up the rate dialog.
        for (int i = 0; i < 5; i++) {
            launch(MainActivity.class);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences rateState = app().getSharedPreferences("RateThisApp", 0);
        // Moves the stored install date in the RateThisApp preferences back by three days, so the
        // sixth launch shows the dialog.
        rateState.edit().putLong("rta_install_date", rateState.getLong("rta_install_date", 0) - TimeUnit.DAYS.toMillis(3)).apply();
        MainActivity activity = launch(MainActivity.class);
        android.app.AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void otherEntriesOpenTheirScreens() throws Exception {
        cacheLogin(1);
        MainActivity activity = openSettings();
        SettingsResponse settings = AppManager.getInstance().getSettingsResponseCache();
        // The three arrays run in parallel: index i pairs a settings row with the URL its web view
        // must load, the toolbar title and the tracked Page Name. For example, index 1 pairs the
        // terms row, the cached terms URL, the terms_and_conditions title and "Terms And
        // Conditions".
        int[] labels = {R.id.txt_about_label, R.id.txt_terms_conditions, R.id.txt_privacy_policy};
        String[] urls = {settings.getAboutEn(), settings.getTermsAndConditions(), settings.getPrivacy_policy_en()};
        // The About page shows an empty toolbar title.
        String[] titles = {"", activity.getString(R.string.terms_and_conditions), activity.getString(R.string.privacy_policy)};
        String[] pages = {"About App", "Terms And Conditions", "Privacy Policy"};
        for (int i = 0; i < labels.length; i++) {
            click(activity, labels[i]);
            Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            assertTrue(page instanceof GenericWebView);
            assertEquals(urls[i], shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
            assertEquals(titles[i], text(activity, R.id.tvToolbarTitle));
            assertEquals(pages[i], lastEvent("Page Name"));
            // Going back and idling removes the web view fragment, so the next row is clicked on
            // settings again.
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }

        click(activity, R.id.txt_restore_purchase);
        // Restore reports billing_unavailable in the parent view; the text appears asynchronously,
        // so the test waits for it.
        waitFor(() -> findText(activity.findViewById(R.id.parent), activity.getString(R.string.billing_unavailable)) != null);

        click(activity, R.id.txt_app_review_label);
        // The review row opens an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        click(activity, R.id.txt_tutorial_label);
        Intent tutorialIntent = shadowOf(activity).getNextStartedActivity();
        // The test builds TutorialActivity from the started intent itself, then checks that the
        // video plays and that the close button finishes the activity.
        assertEquals(TutorialActivity.class.getName(), tutorialIntent.getComponent().getClassName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
        VideoView video = tutorial.findViewById(R.id.video_tutorial);
        assertTrue(video.isPlaying());
        click(tutorial, R.id.ib_close_tutorial);
        assertTrue(tutorial.isFinishing());
    }
}
