package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Reply to going on or off duty. The returned user's sign_in flag, not the one requested, becomes
 * the stored duty state, and the user replaces the cached one.
 */
public class SignInOutResponse implements Serializable {
    @SerializedName("user")
    private User user;

    public User getUser() {
        return user;
    }
}
