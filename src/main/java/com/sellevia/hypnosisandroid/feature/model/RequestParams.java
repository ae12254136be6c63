/*
 * Plain mutable holder for a user id, a time and a push token, all strings and filled through
 * setters. The view models here pass it to Repository as the request data.
 */
package com.sellevia.hypnosisandroid.feature.model;

public class RequestParams {

    private String userID;
    private String time;
    private String pushToken;

    public String getPushToken() {
        return pushToken;
    }

    public String getTime() {
        return time;
    }

    public String getUserID() {
        return userID;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }
}
