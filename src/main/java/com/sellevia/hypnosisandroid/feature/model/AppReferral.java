/*
 * Gson-mapped response wrapper whose single "data" object holds referral details: English and
 * Arabic referral messages, the user's referral code, and free-period start, availability and
 * expiry values, all kept as raw strings. The Java field names differ from the JSON keys, so only
 * the @SerializedName annotations decide the mapping.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppReferral {

    @SerializedName("data")
    @Expose
    private ReferData data;

    public ReferData getData() {
        return data;
    }

    public void setData(ReferData data) {
        this.data = data;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing AppReferral; it holds no
     * logic, only mapped fields and accessors.
     */
    public class ReferData {

        /**
         * The JSON key spells "referal" with one r, so the annotation must keep that spelling for
         * the value to bind.
         */
        @SerializedName("referalMessage_en")
        @Expose
        private String referralMessageEN;

        @SerializedName("referalMessage_ar")
        @Expose
        private String referralMessageAR;
        @SerializedName("user_referral_code")
        @Expose
        private String userReferralCode;

        /**
         * The dates and the availability flag stay as JSON strings; any parsing or comparison is
         * left to callers.
         */
        @SerializedName("free_period_start_date")
        @Expose
        private String free_period_start_date;

        @SerializedName("free_period_availability")
        @Expose
        private String freePeriodAvailability;

        @SerializedName("free_period_expiry_date")
        @Expose
        private String freePeriodExpiryDate;

        public String getFreePeriodAvailability() {
            return freePeriodAvailability;
        }

        public String getFreePeriodExpiryDate() {
            return freePeriodExpiryDate;
        }

        public String getFree_period_start_date() {
            return free_period_start_date;
        }


        public String getReferralMessageAR() {
            return referralMessageAR;
        }

        public String getReferralMessageEN() {
            return referralMessageEN;
        }

        public String getUserReferralCode() {
            return userReferralCode;
        }

        public void setFreePeriodAvailability(String freePeriodAvailability) {
            this.freePeriodAvailability = freePeriodAvailability;
        }

        public void setFreePeriodExpiryDate(String freePeriodExpiryDate) {
            this.freePeriodExpiryDate = freePeriodExpiryDate;
        }

        public void setFree_period_start_date(String free_period_start_date) {
            this.free_period_start_date = free_period_start_date;
        }

        /**
         * Writes the same field as setReferralMessageEN, so calling either replaces the English
         * message and leaves the Arabic one untouched.
         */
        public void setReferralMessage(String referralMessage) {
            this.referralMessageEN = referralMessage;
        }

        public void setReferralMessageAR(String referralMessageAR) {
            this.referralMessageAR = referralMessageAR;
        }

        public void setReferralMessageEN(String referralMessageEN) {
            this.referralMessageEN = referralMessageEN;
        }

        public void setUserReferralCode(String userReferralCode) {
            this.userReferralCode = userReferralCode;
        }
    }

}
