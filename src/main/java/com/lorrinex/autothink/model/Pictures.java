package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One uploaded proof picture of a pickup or drop event, as listed by the pickup-details call. Only
 * its URL is used, to show the picture; a null URL is skipped. It is Serializable because the
 * Serializable PickUpDetails holds a list of them.
 */
public class Pictures implements Serializable {
    /**
     * Named like the signature_url key of the same response.
     */
    @SerializedName("picture_url")
    private String pictureUrl;

    public String getPictureUrl() {
        return pictureUrl;
    }
}
