/*
 * Gson model for a purchase's package name, product id and purchase token, read through getters.
 * Each field stays null when its key is absent.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PurchaseData {

    @SerializedName("packageName")
    @Expose
    private String packageName;
    @SerializedName("productId")
    @Expose
    private String productId;
    @SerializedName("purchaseToken")
    @Expose
    private String purchaseToken;

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
