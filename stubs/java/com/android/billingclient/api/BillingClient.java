/*
 * Stand-in for Google Play Billing's BillingClient (billing library 1.x API), with only the
 * members this app calls.
 *
 * It answers as a device without Google Play: unpaid, no products, no purchases.
 * - startConnection reports BillingResponse.BILLING_UNAVAILABLE while no products are set, so
 *   the app's BillingManager hands that code to its SkuDetailsResponseListener and the app shows
 *   the billing error text (CommonUtil.getInAppPurchaseCode) in MainActivity.restorePurchase.
 * - querySkuDetailsAsync and launchBillingFlow answer SERVICE_DISCONNECTED while not connected,
 *   as the real client does; queryPurchases then gives a null list.
 * - Listeners are called at once, on the calling thread.
 *
 * Static methods for tests only (nothing in the app calls them):
 * - setStoreProducts(list): the products the store offers (null or empty: none, as at start).
 * - setOwnedPurchases(skuType, list): purchases already owned of that type.
 * - completePurchase(purchase): ends the last launched purchase flow with OK and that purchase,
 *   which is then owned.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    private static List<SkuDetails> storeProducts = new ArrayList<>();
    private static Map<String, List<Purchase>> ownedPurchases = new HashMap<>();
    private static BillingClient flowClient;
    private static String flowSkuType;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = !storeProducts.isEmpty();
        stateListener.onBillingSetupFinished(ready ? BillingResponse.OK : BillingResponse.BILLING_UNAVAILABLE);
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null);
            return;
        }
        List<SkuDetails> result = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = findProduct(sku, params.getSkuType());
            if (details != null) {
                result.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, result);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> owned = ownedPurchases.get(skuType);
        return new Purchase.PurchasesResult(owned == null ? new ArrayList<Purchase>() : new ArrayList<>(owned));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        int responseCode;
        if (!ready) {
            responseCode = BillingResponse.SERVICE_DISCONNECTED;
        } else if (findProduct(params.getSku(), params.getSkuType()) == null) {
            responseCode = BillingResponse.ITEM_UNAVAILABLE;
        } else if (isOwned(params.getSku(), params.getSkuType())) {
            responseCode = BillingResponse.ITEM_ALREADY_OWNED;
        } else {
            flowClient = this;
            flowSkuType = params.getSkuType();
            return BillingResponse.OK;
        }
        listener.onPurchasesUpdated(responseCode, null);
        return responseCode;
    }

    private static SkuDetails findProduct(String sku, String skuType) {
        for (SkuDetails details : storeProducts) {
            if (details.getSku().equals(sku) && details.getType().equals(skuType)) {
                return details;
            }
        }
        return null;
    }

    private static boolean isOwned(String sku, String skuType) {
        List<Purchase> owned = ownedPurchases.get(skuType);
        if (owned != null) {
            for (Purchase purchase : owned) {
                if (purchase.getSku().equals(sku)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** For tests only. */
    public static void setStoreProducts(List<SkuDetails> products) {
        storeProducts = products == null ? new ArrayList<SkuDetails>() : new ArrayList<>(products);
    }

    /** For tests only. */
    public static void setOwnedPurchases(String skuType, List<Purchase> purchases) {
        ownedPurchases.put(skuType, purchases == null ? new ArrayList<Purchase>() : new ArrayList<>(purchases));
    }

    /** For tests only. */
    public static void completePurchase(Purchase purchase) {
        if (flowClient == null) {
            throw new IllegalStateException("No purchase flow was launched");
        }
        BillingClient client = flowClient;
        flowClient = null;
        List<Purchase> owned = ownedPurchases.get(flowSkuType);
        if (owned == null) {
            owned = new ArrayList<>();
            ownedPurchases.put(flowSkuType, owned);
        }
        owned.add(purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        client.listener.onPurchasesUpdated(BillingResponse.OK, purchases);
    }
}
