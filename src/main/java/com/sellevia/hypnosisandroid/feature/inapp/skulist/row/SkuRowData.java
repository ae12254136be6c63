/*
 * Immutable description of one purchasable product row: five strings set once in the constructor
 * and read through getters, with no setters.
 */
package com.sellevia.hypnosisandroid.feature.inapp.skulist.row;

public class SkuRowData {
    private final String sku;
    private final String title;
    private final String price;
    private final String description;
    private final String billingType;

    /**
     * Stores each argument as given without checks, so any field may be null.
     */
    public SkuRowData(String sku, String title, String price, String description, String billingType) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
        this.billingType = billingType;
    }

    public String getBillingType() {
        return billingType;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }
}
