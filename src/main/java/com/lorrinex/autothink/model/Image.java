package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The user's profile picture. The server sends a fetchable URL; after the driver picks a new
 * picture the app stores the local file path here until the upload's response replaces it, so the
 * value may be either. It is Serializable because the Serializable User holds it.
 */
public class Image implements Serializable {
    @SerializedName("url")
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
