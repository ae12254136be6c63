/*
 * Shows a subscription offer in a snackbar that cannot be swiped away, and routes purchase,
 * restore and referral actions to an EventListener. onManagerReady must store the BillingProvider
 * first, because both handleManagerAndUiReady and restorePurchase query SKU details through it.
 * handleManagerAndUiReady picks the monthly and annual SKUs from the reply. When a recent purchase
 * is recorded and all constants are available, it fetches an access token and checks the
 * server-side subscription status before offering anything. showSaveSnackBar then either reports
 * an existing purchase to the listener or builds the offer view. The listener, the billing manager
 * and the SKU details are fields shared across these asynchronous callbacks.
 */
package com.sellevia.hypnosisandroid.feature.inapp;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.base.BaseActivity;
import com.sellevia.hypnosisandroid.feature.inapp.billing.BillingManager;
import com.sellevia.hypnosisandroid.feature.inapp.billing.BillingProvider;
import com.sellevia.hypnosisandroid.feature.interfaces.AlertCallback;
import com.sellevia.hypnosisandroid.feature.interfaces.RestCallBack;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.AccessToken;
import com.sellevia.hypnosisandroid.feature.model.PurchaseData;
import com.sellevia.hypnosisandroid.feature.model.Resource;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.rest.RestServiceFactory;
import com.sellevia.hypnosisandroid.feature.utils.CommonCallback;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.GenericWebViewActivity;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseHelper {
    AppManager appManager;
    public SettingsResponse appSettings;
    /**
     * Filled by the SKU details reply in handleManagerAndUiReady; they stay null until a reply
     * lists the matching SKUs.
     */
    private SkuDetails monthlyDetails, yearlyDetails;
    /**
     * Set by handleManagerAndUiReady; restorePurchase and several click handlers check it for
     * null, because restorePurchase can run before it is set.
     */
    EventListener eventListener;
    private BillingManager mBillingManager;
    private BillingProvider mBillingProvider;
    /**
     * Parsed from the cached referral response; it stays 0 when that cache is null, and 0 makes
     * showSaveSnackBar use the layout with the refer button.
     */
    int freePeriodAvailability;
    public boolean freePeriodStatus = false;

    /**
     * Receives billing results and UI requests from the offer snackbar, so the hosting screen
     * decides what to do with each outcome.
     */
    public interface EventListener {

        void monthlySubscription(int responseCode, Voice currentVoice, List<Purchase> purchases);

        void restorePurchase(int responseCode, List<SkuDetails> skuDetails);

        void updateUiAlreadyPurchased(boolean alreadyPurchased);

        void referApp();

    }

    /**
     * Reads the caches once, so later changes to the settings or referral data are not seen by
     * this instance.
     */
    public InAppPurchaseHelper(AppManager appManager) {
        this.appManager = appManager;
        this.appSettings = appManager.getSettingsResponseCache();
        // Integer.parseInt throws NumberFormatException if the cached value is not a plain integer
        // such as "0" or "3".
        if (appManager.getAppRefferalResponseCache() != null)
            this.freePeriodAvailability = Integer.parseInt(appManager.getAppRefferalResponseCache().getData().getFreePeriodAvailability());
    }

    /**
     * Needs onManagerReady to have run first; otherwise mBillingProvider is null and the SKU query
     * at the end throws.
     */
    public void handleManagerAndUiReady(final Voice currentVoice, final BaseActivity activity, final RelativeLayout layout, EventListener eventListener) {
        // This manager is used only by showSaveSnackBar to check whether a SKU is already owned;
        // the SKU query and the purchase flow go through the provider's manager instead.
        mBillingManager = new BillingManager(activity);
        List<String> skuList = new ArrayList<>();
        this.eventListener = eventListener;

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                // An OK reply with an empty or null list is handled like an error and shows a
                // toast for the response code.
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (int i = 0; i < skuDetailsList.size(); i++) {
                        // Matching ignores case; if the same SKU appears twice, the later entry
                        // wins.
                        if (skuDetailsList.get(i).getSku().equalsIgnoreCase(KeyConstant.SELLEVIA_MONTHLY)) {
                            monthlyDetails = skuDetailsList.get(i);
                        } else if (skuDetailsList.get(i).getSku().equalsIgnoreCase(KeyConstant.SELLEVIA_ANNUAL)) {
                            yearlyDetails = skuDetailsList.get(i);
                        }
                    }
                    // With no recorded purchase, the offer is shown at once; otherwise the server
                    // is asked whether that purchase is still valid.
                    if (TextUtils.isEmpty(AppManager.getInstance().getRecentlyPurchaseDetails())) {
                        showSaveSnackBar(monthlyDetails, yearlyDetails, currentVoice, activity, layout, activity);
                    } else {
                        // This dialog is dismissed by the status or token callbacks on the server
                        // path.
                        CommonUtil.showProgressDialog(activity);
                        if (CommonUtil.isAllConstantsAvailable())
                            getAccessToken(activity, monthlyDetails, yearlyDetails, currentVoice, activity, layout);
                        else
                            showSaveSnackBar(monthlyDetails, yearlyDetails, currentVoice, activity, layout, activity);
                    }
                } else {
                    // The toast text comes from CommonUtil for the billing response code, for
                    // example an error code returned by the billing service.
                    Toast.makeText(activity, CommonUtil.getInAppPurchaseCode(responseCode, activity), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Queries every subscription SKU the billing manager knows; the reply arrives
        // asynchronously in the listener above.
        List<String> skuListSubs = mBillingProvider.getBillingManager().getSkus(BillingClient.SkuType.SUBS);
        mBillingProvider.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuListSubs, listener);
    }

    /**
     * Receives the same activity twice, as activity and baseActivity; only the first is passed on.
     */
    private void getAccessToken(final BaseActivity activity, final SkuDetails monthlyDetails, final SkuDetails yearlyDetail, final Voice currentVoice, final BaseActivity baseActivity, final RelativeLayout relativeLayout) {
        RestServiceFactory factory = RestServiceFactory.getInstance();
        if (factory != null) {
            factory.getAccessToken((new RestCallBack<AccessToken>() {
                @Override
                public void onSuccess(AccessToken t) {
                    String accessToken = t.getAccessToken();
                    // An empty token stops the chain here, so no status request is made and no
                    // offer is shown.
                    if (!TextUtils.isEmpty(accessToken))
                        getSubscriptionStatus(accessToken, activity, monthlyDetails, yearlyDetail, currentVoice, relativeLayout);
                }

                @Override
                public void onFailure(Throwable e) {
                    // Closes the progress dialog opened in handleManagerAndUiReady before showing
                    // the error.
                    CommonUtil.dismissDialog();
                    e.printStackTrace();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }));
        }
    }

    /**
     * The false flag differs from the true that HelperApis passes to the same call, and here the
     * reply is a Resource rather than a status code.
     */
    private void getSubscriptionStatus(final String accessToken, final BaseActivity activity, final SkuDetails monthlyDetails, final SkuDetails yearlyDetail, final Voice currentVoice, final RelativeLayout relativeLayout) {
        RestServiceFactory factory = RestServiceFactory.getInstance();
        if (factory != null) {
            factory.getSubscriptionStatus(accessToken, new RestCallBack<Resource>() {
                @Override
                public void onSuccess(Resource t) {
                    CommonUtil.dismissDialog();
                    // Stores the expiry time from the server reply before any branch, so it is
                    // saved even when the account is on hold.
                    appManager.setExpiryTimeOfRecentPuchase(t.getExpiryTimeMillis());
                    // Reads the product id from the recorded purchase JSON, the same value checked
                    // for emptiness in handleManagerAndUiReady.
                    String productId = new Gson().fromJson(AppManager.getInstance().getRecentlyPurchaseDetails(), PurchaseData.class).getProductId();

                    if (t != null) {
                        // An account on hold clears the payment flag and shows an alert instead of
                        // the offer snackbar.
                        if (t.isAccountHold()) {
                            AppManager.getInstance().setPaymentStatus(false);
                            CommonUtil.showAccountOnHoldAlert(productId, activity);
                        } else {
                            // Only an active annual subscription goes through the cancel request;
                            // any other product or inactive state goes straight to the offer.
                            if (productId.equals(yearlyDetail.getSku()) && t.isActive()) {
                                CommonUtil.showProgressDialog(activity);
                                HelperApis apis = new HelperApis();
                                // Either callback shows the offer. HelperApis calls onSuccess only
                                // for a 204 result, so for other codes neither callback runs and
                                // no offer appears.
                                apis.cancelSubscription(accessToken, new CommonCallback() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        CommonUtil.dismissDialog();
                                        showSaveSnackBar(monthlyDetails, yearlyDetail, currentVoice, activity, relativeLayout, activity);
                                    }

                                    @Override
                                    public void onFailure(Object error) {
                                        CommonUtil.dismissDialog();
                                        showSaveSnackBar(monthlyDetails, yearlyDetail, currentVoice, activity, relativeLayout, activity);
                                    }
                                });

                            } else {
                                showSaveSnackBar(monthlyDetails, yearlyDetail, currentVoice, activity, relativeLayout, activity);
                            }
                        }

                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    e.printStackTrace();
                    CommonUtil.dismissDialog();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }, false);
        }
    }

    /**
     * Must be called before handleManagerAndUiReady or restorePurchase, since both read this
     * provider.
     */
    public void onManagerReady(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;

    }

    // User clicked the "Restore Purchases" button.
    public void restorePurchase(final BaseActivity activity) {
        // The dialog stays up until the asynchronous SKU reply arrives and is closed in the
        // listener.
        CommonUtil.showProgressDialog(activity);
        List<String> skuList = new ArrayList<String>();

        SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
                CommonUtil.dismissDialog();
                // Forwards the raw response code and list, even on error, so the listener must
                // check both; nothing is forwarded if handleManagerAndUiReady never set the
                // listener.
                if (eventListener != null)
                    eventListener.restorePurchase(responseCode, skuDetails);
            }
        };

        List<String> skuListSubs = mBillingProvider.getBillingManager().getSkus(BillingClient.SkuType.SUBS);
        mBillingProvider.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuListSubs, listener);


    }

    /**
     * Class used to disable SwipeDismissBehavior
     */
    public class DisableSwipeBehavior extends SwipeDismissBehavior<Snackbar.SnackbarLayout> {
        @Override
        public boolean canSwipeDismissView(@NonNull View child) {
            return false;
        }
    }

    /**
     * Shows the subscription offer in an indefinite snack bar that cannot be swiped away
     */

    public void showSaveSnackBar(SkuDetails monthlyDetail, SkuDetails yearlyDetails, Voice currentVoice, final BaseActivity activity, RelativeLayout layout, Context context) {

        // Both SKUs must be known; if either one is missing, nothing is shown and the listener is
        // not told.
        if (monthlyDetail == null)
            return;
        if (yearlyDetails == null)
            return;
        // Owning either subscription skips the offer and tells the listener the UI should show the
        // purchased state.
        if (mBillingManager.isAlreadyPurchased(monthlyDetail))
            eventListener.updateUiAlreadyPurchased(true);
        else if (mBillingManager.isAlreadyPurchased(yearlyDetails))
            eventListener.updateUiAlreadyPurchased(true);


        else {
            // The indefinite length keeps the snackbar up until the close button or the purchase
            // flow dismisses it.
            final Snackbar snackbar = Snackbar.make(layout, "", Snackbar.LENGTH_INDEFINITE);
            final Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
            TextView tv = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
            // Hides the built-in message view so only the custom offer view added below shows.
            tv.setVisibility(View.INVISIBLE);
            View snackView;
            // A free-period value of 0 selects the layout that also offers referral, with its text
            // taken from the settings in English or Arabic.
            if (freePeriodAvailability == 0) {
                snackView = activity.getLayoutInflater().inflate(R.layout.layout_initial_with_refer, null);
                final Button referBtn = (Button) snackView.findViewById(R.id.btn_refer);
                final TextView referTextView = (TextView) snackView.findViewById(R.id.tv_refer_text);

                referBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (eventListener != null)
                            eventListener.referApp();

                    }
                });

                // Any language other than English gets the Arabic referral text.
                if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN))
                    referTextView.setText(appSettings.getReferralInfoEn());
                else
                    referTextView.setText(appSettings.getReferralInfoAr());

            } else {
                snackView = activity.getLayoutInflater().inflate(R.layout.layout_initial_puchase, null);
            }

            SimpleDraweeView primaryImage = (SimpleDraweeView) snackView.findViewById(R.id.img_primary_voice);
            SimpleDraweeView secondaryImage = (SimpleDraweeView) snackView.findViewById(R.id.img_background_voice);
            TextView tv_terms = (TextView) snackView.findViewById(R.id.tv_terms);
            TextView tv_privacy_policy = (TextView) snackView.findViewById(R.id.tv_privacy_policy);
            Button monthlyPurchase = (Button) snackView.findViewById(R.id.btn_subscribe1);
            Button btn_restore_purchase = (Button) snackView.findViewById(R.id.btn_restore_purchase);

            final String price = monthlyDetail.getPrice();
            // Builds a label such as "<b>4.99</b> " followed by the per_month string, so only the
            // price is rendered bold.
            String string = "<b>" + price + "</b> " + activity.getResources().getString(R.string.per_month);
            monthlyPurchase.setText(Html.fromHtml(string));
            ImageButton cancel = (ImageButton) snackView.findViewById(R.id.ib_close);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });

            btn_restore_purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventTracker.addUserClick("User Clicked Restore Purchase");
                    // Restoring reuses this helper's restorePurchase, so the result reaches the
                    // same listener.
                    restorePurchase(activity);
                }
            });

            monthlyPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The details popup comes first; the purchase flow starts only when the user
                    // continues.
                    CommonUtil.showSubscriptionDetailsPopup(context, price, new AlertCallback() {
                        @Override
                        public void onContinue(Object result) {
                            EventTracker.addUserClick("User Clicked Monthly Subscribe");
                            snackbar.dismiss();
                            // The snackbar is dismissed before this check, so an empty SKU or type
                            // closes the offer without starting a purchase.
                            if (!TextUtils.isEmpty(monthlyDetail.getSku()) && !TextUtils.isEmpty(monthlyDetail.getType()))
                                mBillingProvider.getBillingManager().startPurchaseFlow(monthlyDetail.getSku(), monthlyDetail.getType(), new BillingManager.PurchasesUpdatedListener() {
                                    @Override
                                    public void onPurchaseUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                                        // The voice captured when the offer was built is passed
                                        // along so the listener knows which voice the purchase is
                                        // for.
                                        if (eventListener != null)
                                            eventListener.monthlySubscription(responseCode, currentVoice, purchases);
                                    }
                                });
                        }
                    }, true);

                }
            });


            tv_terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without settings the link does nothing; otherwise the URL is chosen by the
                    // selected language, with Arabic for any non-English choice.
                    if (appSettings != null) {
                        Intent intent = new Intent(activity, GenericWebViewActivity.class);
                        intent.putExtra(KeyConstant.WEBVIEW_TITLE, activity.getResources().getString(R.string.terms_and_conditions));
                        String terms_and_conditions = "";
                        if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN))
                            terms_and_conditions = appSettings.getTermsAndConditions();
                        else
                            terms_and_conditions = appSettings.getTerms_and_conditions_ar();

                        intent.putExtra(KeyConstant.WEBVIEW_URL, terms_and_conditions);
                        activity.startActivity(intent);
                    }
                }
            });

            tv_privacy_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (appSettings != null) {
                        Intent intent = new Intent(activity, GenericWebViewActivity.class);
                        intent.putExtra(KeyConstant.WEBVIEW_TITLE, activity.getResources().getString(R.string.privacy_policy));
                        String privacypolicy = "";
                        if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN))
                            privacypolicy = appSettings.getPrivacy_policy_en();
                        else
                            privacypolicy = appSettings.getPrivacy_policy_ar();

                        intent.putExtra(KeyConstant.WEBVIEW_URL, privacypolicy);
                        activity.startActivity(intent);
                    }
                }
            });

            // Removing the padding and inserting at index 0 places the custom view before the
            // snackbar's own children, edge to edge.
            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(snackView, 0);

            // The layout parameters are set only after the snackbar is attached and laid out,
            // which is why the behavior is set in a layout listener and not here.
            snackbar.show();

            // Once laid out, disable swipe-to-dismiss on the snackbar
            final View snackbarLayoutView = snackbarLayout;

            snackbarLayoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewGroup.LayoutParams layoutParams = snackbarLayoutView.getLayoutParams();

                    // Only a CoordinatorLayout parent supports swipe behaviors
                    if (layoutParams instanceof CoordinatorLayout.LayoutParams) {
                        ((CoordinatorLayout.LayoutParams) layoutParams).setBehavior(
                                new DisableSwipeBehavior());
                        snackbarLayoutView.setLayoutParams(layoutParams);
                    }
                    // Removed on the first layout pass, whatever the parent type, so the behavior
                    // is set at most once.
                    snackbarLayoutView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }


    }
}
