package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to registering the device's push token. The returned user's push_notification_identity is
 * stored as the token the server now knows, so the app sends it again only when it changes.
 */
public class UserModel implements Serializable {
    @SerializedName("user")
    private User user;

    public User getUser() {
        return user;
    }
}
