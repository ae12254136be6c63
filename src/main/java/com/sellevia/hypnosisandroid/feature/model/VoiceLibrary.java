/*
 * Gson model with two lists of Voice, one under primary_voice and one under background_music.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VoiceLibrary {

    /**
     * Both lists start as null and stay null when their key is missing, so callers of the getters
     * must check before iterating.
     */
    @SerializedName("primary_voice")
    @Expose
    private List<Voice> primaryVoice = null;
    @SerializedName("background_music")
    @Expose
    private List<Voice> backgroundMusic = null;

    public List<Voice> getBackgroundMusic() {
        return backgroundMusic;
    }

    public List<Voice> getPrimaryVoice() {
        return primaryVoice;
    }
}
