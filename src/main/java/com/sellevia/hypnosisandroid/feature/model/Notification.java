/*
 * Notification record, built either by Gson from JSON or through the all-fields constructor. After
 * construction only the read flag can change, through setRead. The timestamps are kept as the raw
 * strings from the reply and are not parsed.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Notification {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("message")
    @Expose
    private String message;
    /**
     * This is the raw deleted_at string, and it is null when the key is missing from the JSON.
     */
    @SerializedName("deleted_at")
    @Expose
    private String deletedAt;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * This is the only field with a setter; setRead changes it in place on this object.
     */
    @SerializedName("is_read")
    @Expose
    private boolean isRead;

    public Notification(int id, String title, String message, String deletedAt, String createdAt,
                        String updatedAt, boolean isRead) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.deletedAt = deletedAt;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isRead = isRead;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }
}
