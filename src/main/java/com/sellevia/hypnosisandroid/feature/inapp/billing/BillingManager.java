/*
 * Wraps a Play Billing client tied to one activity. Every request first makes sure the client is
 * connected, starting a connection when it is not ready, and then either runs or reports the
 * connection error to its listener. Purchase results arrive through onPurchasesUpdated and are
 * passed to the listener given to the latest startPurchaseFlow. Owned purchases found by
 * saveActivePurchaseData or isAlreadyPurchased are written into AppManager as the current payment.
 */
package com.sellevia.hypnosisandroid.feature.inapp.billing;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sellevia.hypnosisandroid.feature.interfaces.GetPurchaseList;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Handles all the interactions with the Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */
public class BillingManager implements com.android.billingclient.api.PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Only the subscription type has product ids, so getSkus returns null for any other type, such
     * as in-app items.
     */
    private static final HashMap<String, List<String>> SKUS;

    static {
        SKUS = new HashMap<>();
        SKUS.put(SkuType.SUBS, Arrays.asList(KeyConstant.SELLEVIA_MONTHLY, KeyConstant.SELLEVIA_ANNUAL));
    }

    private final BillingClient mBillingClient;
    private final Activity mActivity;
    private PurchasesUpdatedListener mPurchasesUpdatedListener;

    /**
     * Listener for the result of a purchase flow
     */
    public interface PurchasesUpdatedListener {
        /**
         * Shares its simple name with the library's listener, which is why the class implements
         * the library interface by its full name.
         */
        void onPurchaseUpdated(int responseCode, @Nullable List<Purchase> purchases);
    }

    /**
     * Runs a request once the billing client is connected, or reports why it could not connect
     */
    private interface ServiceRequest {
        void onConnected();

        void onError(int responseCode);
    }

    public BillingManager(Activity activity) {
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
        // A null request only begins connecting; nothing runs when the setup finishes.
        startServiceConnectionIfNeeded(null);
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated() response: " + responseCode);
        // Results that arrive before any startPurchaseFlow has set a listener are only logged.
        if (mPurchasesUpdatedListener != null) {
            mPurchasesUpdatedListener.onPurchaseUpdated(responseCode, purchases);
        }
    }

    private void startServiceConnectionIfNeeded(final ServiceRequest request) {
        // When connected, the request runs right away on the calling thread. When not connected,
        // each call starts a new connection attempt, and the request runs or fails in the setup
        // callback.
        if (mBillingClient.isReady()) {
            if (request != null) {
                request.onConnected();
            }
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(int billingResponse) {
                    if (billingResponse == BillingResponse.OK) {
                        Log.i(TAG, "onBillingSetupFinished() response: " + billingResponse);
                        if (request != null) {
                            request.onConnected();
                        }
                    } else {
                        Log.w(TAG, "onBillingSetupFinished() error code: " + billingResponse);
                        if (request != null) {
                            request.onError(billingResponse);
                        }
                    }
                }
            });
        }
    }

    public List<String> getSkus(String type) {
        return SKUS.get(type);
    }

    public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
                                     final SkuDetailsResponseListener listener) {
        startServiceConnectionIfNeeded(new ServiceRequest() {
            @Override
            public void onConnected() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(skuList)
                        .setType(itemType)
                        .build();
                mBillingClient.querySkuDetailsAsync(params, listener);
            }

            @Override
            public void onError(int responseCode) {
                // On connection failure, the listener receives the setup response code and a null
                // details list.
                listener.onSkuDetailsResponse(responseCode, null);
            }
        });
    }

    /**
     * Hands on the owned purchases of the given type and keeps the latest one as the active purchase
     */
    public void saveActivePurchaseData(String type, GetPurchaseList getPurchaseList) {
        List<Purchase> purchases = mBillingClient.queryPurchases(type).getPurchasesList();
        // A null or empty list leaves AppManager unchanged, but onContinue is still called with
        // that list.
        if (purchases != null && purchases.size() > 0) {
            Purchase activePurchase = purchases.get(0);
            for (Purchase purchase : purchases) {
                // The strict greater-than keeps the latest purchase time and, on ties, the
                // earliest in list order: times 100, 300, 300 pick the first 300.
                if (purchase.getPurchaseTime() > activePurchase.getPurchaseTime()) {
                    activePurchase = purchase;
                }
            }
            keepActivePurchase(activePurchase);
        }
        getPurchaseList.onContinue(purchases);
    }

    private void keepActivePurchase(Purchase purchase) {
        // These three writes together mark the user as paid and keep the purchase time and its raw
        // JSON.
        AppManager.getInstance().setPaymentMade(purchase.getPurchaseTime());
        AppManager.getInstance().setRecentlyPurchaseDetails(purchase.getOriginalJson());
        AppManager.getInstance().setPaymentStatus(true);
    }

    public boolean isAlreadyPurchased(SkuDetails skuDetails) {
        List<Purchase> purchases = mBillingClient.queryPurchases(skuDetails.getType()).getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // The first purchase with a matching product id is stored as the active payment, a
                // side effect of this check.
                if (purchase.getSku().equals(skuDetails.getSku())) {
                    keepActivePurchase(purchase);
                    return true;
                }
            }
        }
        return false;
    }

    public void startPurchaseFlow(final String skuId, final String billingType, final PurchasesUpdatedListener listener) {
        // Set before connecting so that the result of the launched flow, delivered to
        // onPurchasesUpdated, reaches this listener; it replaces any earlier listener.
        mPurchasesUpdatedListener = listener;
        startServiceConnectionIfNeeded(new ServiceRequest() {
            @Override
            public void onConnected() {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSku(skuId)
                        .setType(billingType)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            }

            @Override
            public void onError(int responseCode) {
                // A failed connection is reported through the same callback with a null purchase
                // list, so callers handle both outcomes on one path.
                listener.onPurchaseUpdated(responseCode, null);
            }
        });
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        mBillingClient.endConnection();
    }
}
