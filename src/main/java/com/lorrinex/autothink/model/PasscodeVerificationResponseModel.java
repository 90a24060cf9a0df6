/*
 * Holds the list read from the auth_tokens key; each element is one PassCodeVerificationModel with
 * its own user and token.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PasscodeVerificationResponseModel implements Serializable {
    @SerializedName("auth_tokens")
    private List<PassCodeVerificationModel> authTokensList;

    public List<PassCodeVerificationModel> getAuthTokensList() {
        return authTokensList;
    }

    public void setAuthTokensList(List<PassCodeVerificationModel> authTokensList) {
        this.authTokensList = authTokensList;
    }
}
