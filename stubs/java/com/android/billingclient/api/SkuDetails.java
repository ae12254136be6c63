/*
 * Stand-in for Google Play Billing's SkuDetails, with only the members this app calls.
 * Built from the store's JSON as the real one is, e.g.
 * {"productId":"...","type":"subs","price":"$4.99"}.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getType() {
        return parsedJson.optString("type");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }
}
