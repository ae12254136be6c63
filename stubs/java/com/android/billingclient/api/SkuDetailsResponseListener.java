/*
 * Stand-in for Google Play Billing's SkuDetailsResponseListener, with only the members this app calls.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
