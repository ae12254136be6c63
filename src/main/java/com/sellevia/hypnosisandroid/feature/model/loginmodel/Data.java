/*
 * User record carried by a login response: an id, profile fields, an auth type, social ids and
 * tokens, and two advertising ids, each mapped by Gson to a snake_case JSON key. Getters exist
 * only for userId and the profile fields. Setters cover every field except userId, so only
 * deserialization sets the id, while code can fill in the rest.
 */
package com.sellevia.hypnosisandroid.feature.model.loginmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data {

    /**
     * This is a primitive long, so it reads 0 when the JSON has no user_id.
     */
    @SerializedName("user_id")
    @Expose
    private long userId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * The date of birth is stored as an unparsed string.
     */
    @SerializedName("dob")
    @Expose
    private String dob;
    @SerializedName("gender")
    @Expose
    private String gender;
    @SerializedName("nationality")
    @Expose
    private String nationality;
    @SerializedName("referral_code")
    @Expose
    private String referralCode;
    /**
     * KeyConstant defines normal, facebook and google for this value, but the setter accepts any
     * string.
     */
    @SerializedName("auth_type")
    @Expose
    private String authType;
    /**
     * fbId, fbToken, googleId, googleToken, aaid and idfa have setters but no getters in this
     * class.
     */
    @SerializedName("fb_id")
    @Expose
    private String fbId;
    @SerializedName("fb_token")
    @Expose
    private String fbToken;
    @SerializedName("google_id")
    @Expose
    private String googleId;
    @SerializedName("google_token")
    @Expose
    private String googleToken;
    @SerializedName("aaid")
    @Expose
    private String aaid;
    @SerializedName("idfa")
    @Expose
    private String idfa;

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getName() {
        return name;
    }

    public String getNationality() {
        return nationality;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public long getUserId() {
        return userId;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public void setFbToken(String fbToken) {
        this.fbToken = fbToken;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public void setGoogleToken(String googleToken) {
        this.googleToken = googleToken;
    }

    public void setIdfa(String idfa) {
        this.idfa = idfa;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }
}
