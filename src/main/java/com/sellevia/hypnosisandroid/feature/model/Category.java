/*
 * Gson model for one category record: an id, a title, an image, a status and an isHideTitle flag,
 * each filled from its JSON key and read only through getters.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Category {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("status")
    @Expose
    private Integer status;
    /**
     * This is a primitive int, so a missing key leaves it 0, while the Integer fields id and
     * status stay null.
     */
    @SerializedName("isHideTitle")
    @Expose
    private int isHideTitle;

    public Integer getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public int getIsHideTitle() {
        return isHideTitle;
    }

    public Integer getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }
}
