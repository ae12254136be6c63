/*
 * Gson-mapped nationality entry with English and Arabic names and a country code, bound from
 * snake_case JSON keys through @SerializedName; any key missing from the JSON leaves its field
 * null.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Nationality {

    /**
     * Both name variants are kept side by side; choosing which one to show is left to callers.
     */
    @SerializedName("nationality_en")
    @Expose
    private String nationalityEn;
    @SerializedName("nationality_ar")
    @Expose
    private String nationalityAr;
    @SerializedName("country_code")
    @Expose
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }

    public String getNationalityAr() {
        return nationalityAr;
    }

    public String getNationalityEn() {
        return nationalityEn;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setNationalityAr(String nationalityAr) {
        this.nationalityAr = nationalityAr;
    }

    public void setNationalityEn(String nationalityEn) {
        this.nationalityEn = nationalityEn;
    }
}
