/*
 * Holds one subscription purchase record that Gson builds from JSON, with one field per JSON key
 * and plain getters and setters. The two status methods, isAccountHold and isActive, read
 * expiryTimeMillis, paymentState and autoRenewing together. They compare the parsed expiry with
 * the device clock at call time, so the same instance can give different answers later.
 * isAccountHold also changes shared state: when paymentState is missing and a non-renewing expiry
 * has passed, it clears the purchase details and payment status kept in the AppManager singleton.
 */
package com.sellevia.hypnosisandroid.feature.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;

import java.util.Date;

/**
 * Fields use Integer, Boolean and String rather than primitives, so a key absent from the JSON
 * leaves the field null. The status methods branch on paymentState being null, and timestamps
 * arrive as text that is parsed only when needed.
 */
public class Resource {
    @Expose
    @SerializedName("acknowledgementState")
    private Integer acknowledgementState;
    @Expose
    @SerializedName("autoRenewing")
    private Boolean autoRenewing;
    @Expose
    @SerializedName("autoResumeTimeMillis")
    private String autoResumeTimeMillis;
    @Expose
    @SerializedName("cancelReason")
    private Integer cancelReason;
    @Expose
    @SerializedName("countryCode")
    private String countryCode;
    @Expose
    @SerializedName("developerPayload")
    private String developerPayload;
    @Expose
    @SerializedName("emailAddress")
    private String emailAddress;
    @Expose
    @SerializedName("error")
    private SubscriptionStatusError error;
    /**
     * Expected to hold an epoch time in milliseconds as decimal text. Both status methods pass it
     * to Long.parseLong, which throws NumberFormatException for non-numeric text; null or empty
     * text is screened out first by TextUtils.isEmpty.
     */
    @Expose
    @SerializedName("expiryTimeMillis")
    private String expiryTimeMillis;
    @Expose
    @SerializedName("externalAccountId")
    private String externalAccountId;
    @Expose
    @SerializedName("familyName")
    private String familyName;
    @Expose
    @SerializedName("givenName")
    private String givenName;
    @Expose
    @SerializedName("kind")
    private String kind;
    @Expose
    @SerializedName("linkedPurchaseToken")
    private String linkedPurchaseToken;
    @Expose
    @SerializedName("obfuscatedExternalAccountId")
    private String obfuscatedExternalAccountId;
    @Expose
    @SerializedName("obfuscatedExternalProfileId")
    private String obfuscatedExternalProfileId;
    @Expose
    @SerializedName("orderId")
    private String orderId;
    /**
     * Compared with 0 in isAccountHold and with 1 in isActive. When it is null, isAccountHold
     * takes its second branch and isActive returns false without parsing the expiry.
     */
    @Expose
    @SerializedName("paymentState")
    private Integer paymentState;
    @Expose
    @SerializedName("priceAmountMicros")
    private String priceAmountMicros;
    @Expose
    @SerializedName("priceCurrencyCode")
    private String priceCurrencyCode;
    @Expose
    @SerializedName("profileId")
    private String profileId;
    @Expose
    @SerializedName("profileName")
    private String profileName;
    @Expose
    @SerializedName("promotionCode")
    private String promotionCode;
    @Expose
    @SerializedName("promotionType")
    private Integer promotionType;
    @Expose
    @SerializedName("purchaseType")
    private Integer purchaseType;
    @Expose
    @SerializedName("startTimeMillis")
    private String startTimeMillis;
    @Expose
    @SerializedName("userCancellationTimeMillis")
    private String userCancellationTimeMillis;

    public Integer getAcknowledgementState() {
        return acknowledgementState;
    }

    public Boolean getAutoRenewing() {
        return autoRenewing;
    }

    public String getAutoResumeTimeMillis() {
        return autoResumeTimeMillis;
    }

    public Integer getCancelReason() {
        return cancelReason;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public SubscriptionStatusError getError() {
        return error;
    }

    public String getExpiryTimeMillis() {
        return expiryTimeMillis;
    }

    public String getExternalAccountId() {
        return externalAccountId;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getKind() {
        return kind;
    }

    public String getLinkedPurchaseToken() {
        return linkedPurchaseToken;
    }

    public String getObfuscatedExternalAccountId() {
        return obfuscatedExternalAccountId;
    }

    public String getObfuscatedExternalProfileId() {
        return obfuscatedExternalProfileId;
    }

    public String getOrderId() {
        return orderId;
    }

    public Integer getPaymentState() {
        return paymentState;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getProfileName() {
        return profileName;
    }

    public String getPromotionCode() {
        return promotionCode;
    }

    public Integer getPromotionType() {
        return promotionType;
    }

    public Integer getPurchaseType() {
        return purchaseType;
    }

    public String getStartTimeMillis() {
        return startTimeMillis;
    }

    public String getUserCancellationTimeMillis() {
        return userCancellationTimeMillis;
    }

    /**
     * Returns true only when an expiry is present, paymentState is non-null, the expiry lies
     * before the current time, paymentState equals 0 and autoRenewing is true. Example: expiry
     * "1000", now 2000, paymentState 0 and autoRenewing true give 1000 < 2000, so the result is
     * true. The same record with autoRenewing false, or with paymentState 1, gives false.
     */
    public boolean isAccountHold() {
        boolean isHold = false;
        if (!TextUtils.isEmpty(getExpiryTimeMillis()) && getPaymentState() != null) {
            // The tests run left to right with short-circuit &&, so autoRenewing is unboxed only
            // after the time and paymentState tests pass. Comparing the Integer with 0 unboxes
            // paymentState, which the outer condition has already checked for null.
            if (Long.parseLong(getExpiryTimeMillis()) < new Date().getTime() && getPaymentState() == 0 && getAutoRenewing()) {
                isHold = true;
            }
        } else if (!TextUtils.isEmpty(getExpiryTimeMillis()) && getPaymentState() == null) {
            if (Long.parseLong(getExpiryTimeMillis()) < new Date().getTime() && !getAutoRenewing()) {
                // With a past expiry and autoRenewing false, the stored recent purchase details
                // become an empty string and the payment status flag becomes false in the
                // AppManager singleton, and the method then returns false. Example: expiry "1000",
                // now 2000 and autoRenewing false trigger both calls.
                AppManager.getInstance().setRecentlyPurchaseDetails("");
                AppManager.getInstance().setPaymentStatus(false);
                isHold = false;
            }
        }
        return isHold;
    }

    /**
     * Returns true only when an expiry is present, paymentState is non-null, the expiry lies after
     * the current time, paymentState equals 1 and autoRenewing is true; it writes no shared state.
     * Example: expiry "3000", now 2000, paymentState 1 and autoRenewing true give true. An expiry
     * exactly equal to now fails the strict > test and gives false.
     */
    public boolean isActive() {
        boolean isActive = false;
        if (!TextUtils.isEmpty(getExpiryTimeMillis()) && getPaymentState() != null) {
            if (Long.parseLong(getExpiryTimeMillis()) > new Date().getTime() && getPaymentState() == 1 && getAutoRenewing()) {
                isActive = true;
            } else {
                isActive = false;
            }
        }
        return isActive;
    }

    public void setAcknowledgementState(Integer acknowledgementState) {
        this.acknowledgementState = acknowledgementState;
    }

    public void setAutoRenewing(Boolean autoRenewing) {
        this.autoRenewing = autoRenewing;
    }

    public void setAutoResumeTimeMillis(String autoResumeTimeMillis) {
        this.autoResumeTimeMillis = autoResumeTimeMillis;
    }

    public void setCancelReason(Integer cancelReason) {
        this.cancelReason = cancelReason;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setError(SubscriptionStatusError error) {
        this.error = error;
    }

    public void setExpiryTimeMillis(String expiryTimeMillis) {
        this.expiryTimeMillis = expiryTimeMillis;
    }

    public void setExternalAccountId(String externalAccountId) {
        this.externalAccountId = externalAccountId;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setLinkedPurchaseToken(String linkedPurchaseToken) {
        this.linkedPurchaseToken = linkedPurchaseToken;
    }

    public void setObfuscatedExternalAccountId(String obfuscatedExternalAccountId) {
        this.obfuscatedExternalAccountId = obfuscatedExternalAccountId;
    }

    public void setObfuscatedExternalProfileId(String obfuscatedExternalProfileId) {
        this.obfuscatedExternalProfileId = obfuscatedExternalProfileId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentState(Integer paymentState) {
        this.paymentState = paymentState;
    }

    public void setPriceAmountMicros(String priceAmountMicros) {
        this.priceAmountMicros = priceAmountMicros;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public void setPromotionCode(String promotionCode) {
        this.promotionCode = promotionCode;
    }

    public void setPromotionType(Integer promotionType) {
        this.promotionType = promotionType;
    }

    public void setPurchaseType(Integer purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void setStartTimeMillis(String startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public void setUserCancellationTimeMillis(String userCancellationTimeMillis) {
        this.userCancellationTimeMillis = userCancellationTimeMillis;
    }
}
