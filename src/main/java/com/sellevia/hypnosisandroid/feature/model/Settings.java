/*
 * Gson model for a settings payload that holds a list of Category objects under "categories" and
 * one VoiceLibrary under "voice_library", read and replaced through plain getters and setters.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Settings {

    /**
     * Starts as null and stays null if the key is absent, so callers must check it before
     * iterating.
     */
    @SerializedName("categories")
    @Expose
    private ArrayList<Category> categories = null;
    @SerializedName("voice_library")
    @Expose
    private VoiceLibrary voiceLibrary;

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public VoiceLibrary getVoiceLibrary() {
        return voiceLibrary;
    }

    public void setVoiceLibrary(VoiceLibrary voiceLibrary) {
        this.voiceLibrary = voiceLibrary;
    }

}
