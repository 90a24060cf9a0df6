/*
 * Holds one auth entry returned by passcode verification: the user, a token object, the
 * organization name and an id, each mapped from its JSON key by Gson.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PassCodeVerificationModel implements Serializable {
    @SerializedName("user")
    private User user;
    @SerializedName("token")
    private TokenModel token;
    @SerializedName("organization_name")
    private String organizationName;
    /**
     * An id for this entry itself, separate from whatever ids the User and TokenModel objects
     * hold.
     */
    @SerializedName("id")
    private String id;

    public String getId() {
        return id;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public TokenModel getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public void setToken(TokenModel token) {
        this.token = token;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
