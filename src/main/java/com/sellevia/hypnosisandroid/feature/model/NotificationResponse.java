/*
 * Gson-mapped response holding a time string and a list of Notification entries under the JSON
 * keys "time" and "notifications". Both fields are marked @Expose, and the list is null when the
 * key is absent.
 */
package com.sellevia.hypnosisandroid.feature.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationResponse {

    @SerializedName("time")
    @Expose
    private String time;
    @SerializedName("notifications")
    @Expose
    private List<Notification> notifications = null;

    public List<Notification> getNotifications() {
        return notifications;
    }

    public String getTime() {
        return time;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
