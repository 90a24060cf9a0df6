/*
 * Wraps a notification list and a message string read from JSON; the list is stored and returned
 * by reference and is null when the notifications key is absent.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NotificationResponse implements Serializable {
    @SerializedName("notifications")
    private List<NotificationModel> notificationsList;
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }

    public List<NotificationModel> getNotificationsList() {
        return notificationsList;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotificationsList(List<NotificationModel> notificationsList) {
        this.notificationsList = notificationsList;
    }
}
