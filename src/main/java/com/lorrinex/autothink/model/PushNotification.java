/*
 * Holds one push notification as read from JSON: title, body, the id of the object it refers to,
 * its notification type and a scheduled date. The getters and setters store and return values
 * unchanged.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PushNotification implements Serializable {
    @SerializedName("title")
    private String title;
    @SerializedName("body")
    private String body;
    @SerializedName("object_id")
    private String objectId;
    @SerializedName("notification_type")
    private String notificationType;
    /**
     * Typed as java.util.Date, so Gson parses the scheduled_date value with the date format its
     * instance uses; getScheduledDate returns the same mutable Date object.
     */
    @SerializedName("scheduled_date")
    private Date scheduledDate;

    public String getBody() {
        return body;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getObjectId() {
        return objectId;
    }

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public String getTitle() {
        return title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setScheduledDate(Date scheduledDate) {
        this.scheduledDate = scheduledDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
