/*
 * Wraps a single PickUpDetails read from the pickup_detail key, with a getter and a setter.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PickUpDetailsResponse implements Serializable {
    @SerializedName("pickup_detail")
    private PickUpDetails pickUpDetails;

    public PickUpDetails getPickUpDetails() {
        return pickUpDetails;
    }

    public void setPickUpDetails(PickUpDetails pickUpDetails) {
        this.pickUpDetails = pickUpDetails;
    }
}
