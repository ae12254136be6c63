/*
 * Mutable holder of an image name, image URI and voice URI. The fields are public and are also
 * wrapped by getters and setters, so either route reads or writes the same values.
 */
package com.sellevia.hypnosisandroid.feature.model;

public class ListViewModel {

    public  String mImage_name;
    public  String mImage_uri;
    public  String voice_uri;
    /**
     * Parameter order is image name, image URI, then voice URI.
     */
    public ListViewModel(String image_name, String image_uri, String voice_uri) {
        this.mImage_name = image_name;
        this.mImage_uri = image_uri;
        this.voice_uri = voice_uri;
    }

    public String getVoice_uri() {
        return voice_uri;
    }

    public String getmImage_name() {
        return mImage_name;
    }

    public String getmImage_uri() {
        return mImage_uri;
    }

    public void setVoice_uri(String voice_uri) {
        this.voice_uri = voice_uri;
    }

    public void setmImage_name(String mImage_name) {
        this.mImage_name = mImage_name;
    }

    public void setmImage_uri(String mImage_uri) {
        this.mImage_uri = mImage_uri;
    }
}
