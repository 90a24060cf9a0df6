/*
 * Carries an access token, refresh token, token type, user id, lifetime, creation time and scopes,
 * which Gson maps from snake_case JSON keys through @SerializedName. Being Serializable, the whole
 * object can be written out with Java serialization. Keys absent from the JSON leave the strings
 * and the array null and the numbers at 0.0.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TokenModel implements Serializable {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("user_id")
    private String userId;

    /**
     * Held as a double, so Gson accepts both whole and fractional JSON numbers here and in
     * createdAt.
     */
    @SerializedName("expires_in")
    private double expires_in;

    @SerializedName("created_at")
    private double createdAt;

    @SerializedName("scopes")
    private String[] scopes;

    public String getAccessToken() {
        return accessToken;
    }

    public double getCreatedAt() {
        return createdAt;
    }

    public double getExpires_in() {
        return expires_in;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String[] getScopes() {
        // Returns the stored array itself, so any change a caller makes to it shows in this
        // object.
        return scopes;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getUserId() {
        return userId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setCreatedAt(double createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpires_in(double expires_in) {
        this.expires_in = expires_in;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
