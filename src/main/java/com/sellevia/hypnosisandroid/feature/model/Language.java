/*
 * Gson-mapped description of one language with its direction, numeric ID, display name and nested
 * Settings, plus a local selection flag that callers toggle.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Language {

    private boolean isSelected;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("languageDirection")
    @Expose
    private String languageDirection;
    /**
     * Boxed Integer, so it is null when the key is absent, unlike a primitive int which would
     * default to 0.
     */
    @SerializedName("languageID")
    @Expose
    private Integer languageID;
    @SerializedName("languageName")
    @Expose
    private String languageName;
    @SerializedName("settings")
    @Expose
    private Settings settings;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguageDirection() {
        return languageDirection;
    }

    public void setLanguageDirection(String languageDirection) {
        this.languageDirection = languageDirection;
    }

    public Integer getLanguageID() {
        return languageID;
    }

    public void setLanguageID(Integer languageID) {
        this.languageID = languageID;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
