/*
 * Gson model for a settings response that carries app text, contact details, client credentials
 * and lookup lists, much of it in Arabic and English pairs selected by the _ar and _en JSON key
 * suffixes. @SerializedName maps each field to its JSON key, so a Java name can differ from its
 * key. Every field is read and written through a plain getter and setter with no logic.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SettingsResponse {

    /**
     * Unlike the other fields, time is public, so code can read and assign it directly as well as
     * through getTime and setTime.
     */
    @Expose
    @SerializedName("time")
    public String time;
    @Expose
    @SerializedName("referral_info_ar")
    private String referralInfoAr;
    @Expose
    @SerializedName("referral_info_en")
    private String referralInfoEn;
    /**
     * These JSON keys are spelled "referalMessage" with one r, while the Java names use
     * "referral". Gson fills the field only if the key string matches the payload, whatever the
     * field is called.
     */
    @Expose
    @SerializedName("referalMessage_ar")
    private String referralMessageAR;
    @Expose
    @SerializedName("referalMessage_en")
    private String referralMessageEN;
    /**
     * client_id, client_secret, grant_type and refreshed_token arrive in this same payload and are
     * exposed as plain strings with no validation.
     */
    @Expose
    @SerializedName("client_id")
    private String clientId;
    @Expose
    @SerializedName("client_secret")
    private String clientSecret;
    /**
     * Both lists start as null and remain null when their key is missing, so callers need a null
     * check before iterating.
     */
    @Expose
    @SerializedName("nationality")
    private List<Nationality> nationality = null;
    @Expose
    @SerializedName("languages")
    private List<Language> languages = null;
    @Expose
    @SerializedName("refreshed_token")
    private String refreshedToken;
    @Expose
    @SerializedName("grant_type")
    private String grantType;
    @Expose
    @SerializedName("about_en")
    private String aboutEn;
    @Expose
    @SerializedName("about_ar")
    private String aboutAr;
    /**
     * This key has no language suffix, while its Arabic counterpart below uses
     * terms_and_conditions_ar. The class mixes camelCase and snake_case field names, and the
     * getter names copy them, as in getTerms_and_conditions_ar.
     */
    @Expose
    @SerializedName("terms_and_conditions")
    private String termsAndConditions;
    /**
     * The JSON key support_whatsapp is exposed in Java as whatsapp, through getWhatsapp and
     * setWhatsapp.
     */
    @Expose
    @SerializedName("support_whatsapp")
    private String whatsapp;
    /**
     * Notification messages are nested objects, one per language, read into the Notification type
     * rather than kept as plain strings.
     */
    @Expose
    @SerializedName("notification_msg_ar")
    private Notification notification_msg_ar;
    @Expose
    @SerializedName("notification_msg_en")
    private Notification notification_msg_en;
    @Expose
    @SerializedName("terms_and_conditions_ar")
    private String terms_and_conditions_ar;
    /**
     * Privacy policy text comes in both an Arabic and an English key, each held in its own
     * snake_case field.
     */
    @Expose
    @SerializedName("privacy_policy_ar")
    private String privacy_policy_ar;
    @Expose
    @SerializedName("privacy_policy_en")
    private String privacy_policy_en;

    public String getAboutAr() {
        return aboutAr;
    }

    public void setAboutAr(String aboutAr) {
        this.aboutAr = aboutAr;
    }

    public String getAboutEn() {
        return aboutEn;
    }

    public void setAboutEn(String aboutEn) {
        this.aboutEn = aboutEn;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public List<Nationality> getNationality() {
        return nationality;
    }

    public void setNationality(List<Nationality> nationality) {
        this.nationality = nationality;
    }

    public Notification getNotification_msg_ar() {
        return notification_msg_ar;
    }

    public void setNotification_msg_ar(Notification notification_msg_ar) {
        this.notification_msg_ar = notification_msg_ar;
    }

    public Notification getNotification_msg_en() {
        return notification_msg_en;
    }

    public void setNotification_msg_en(Notification notification_msg_en) {
        this.notification_msg_en = notification_msg_en;
    }

    public String getPrivacy_policy_ar() {
        return privacy_policy_ar;
    }

    public void setPrivacy_policy_ar(String privacy_policy_ar) {
        this.privacy_policy_ar = privacy_policy_ar;
    }

    public String getPrivacy_policy_en() {
        return privacy_policy_en;
    }

    public void setPrivacy_policy_en(String privacy_policy_en) {
        this.privacy_policy_en = privacy_policy_en;
    }

    public String getReferralInfoAr() {
        return referralInfoAr;
    }

    public void setReferralInfoAr(String referralInfoAr) {
        this.referralInfoAr = referralInfoAr;
    }

    public String getReferralInfoEn() {
        return referralInfoEn;
    }

    public void setReferralInfoEn(String referralInfoEn) {
        this.referralInfoEn = referralInfoEn;
    }

    public String getReferralMessageAR() {
        return referralMessageAR;
    }

    public void setReferralMessageAR(String referralMessageAR) {
        this.referralMessageAR = referralMessageAR;
    }

    public String getReferralMessageEN() {
        return referralMessageEN;
    }

    public void setReferralMessageEN(String referralMessageEN) {
        this.referralMessageEN = referralMessageEN;
    }

    public String getRefreshedToken() {
        return refreshedToken;
    }

    public void setRefreshedToken(String refreshedToken) {
        this.refreshedToken = refreshedToken;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public String getTerms_and_conditions_ar() {
        return terms_and_conditions_ar;
    }

    public void setTerms_and_conditions_ar(String terms_and_conditions_ar) {
        this.terms_and_conditions_ar = terms_and_conditions_ar;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

}
