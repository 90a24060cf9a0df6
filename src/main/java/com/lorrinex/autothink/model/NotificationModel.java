package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the driver's notification list. The id is what the delete call sends. The two
 * dates are parsed by Gson's default Date handling, so the server must send them in a format that
 * handling reads (ISO-8601 such as 2024-05-01T10:00:00.000Z works); either may be null.
 */
public class NotificationModel implements Serializable {
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("message")
    private String message;

    /**
     * Same codes as push notifications, for example NEWALLOC; an empty type or NEWALLOC makes the
     * list append the scheduled date to the message.
     */
    @SerializedName("notification_type")
    private String notificationType;

    @SerializedName("scheduled_date")
    private Date scheduledDate;

    @SerializedName("created_at")
    private Date created_at;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public Date getScheduledDate() {
        return scheduledDate;
    }

    public Date getCreated_at() {
        return created_at;
    }
}
