/*
 * Stand-in for Google Play Billing's BillingClientStateListener, with only the members this app calls.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
