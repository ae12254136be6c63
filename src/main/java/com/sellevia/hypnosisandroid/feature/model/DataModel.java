/*
 * Plain value holder of a text, an image Uri and a color string, accessed through public fields.
 */
package com.sellevia.hypnosisandroid.feature.model;

import android.net.Uri;

public class DataModel {

    public String text;
    public Uri drawable;
    public String color;


    public DataModel(
            String text, Uri drawable, String color) {
        this.text = text;
        this.drawable = drawable;
        this.color = color;
    }
}
