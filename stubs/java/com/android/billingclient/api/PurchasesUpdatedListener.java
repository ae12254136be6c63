/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener, with only the members this app calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
