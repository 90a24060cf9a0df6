package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The service center a job belongs to: its name is shown on job rows and as the recipient of
 * service-center events, its address places the map marker, and its phone number is shown in the
 * service details dialog. It is Serializable because the Serializable Job holds it.
 */
public class ServiceCenterDetails implements Serializable {
    @SerializedName("name")
    private String name;

    @SerializedName("address")
    private Address address;

    /**
     * The same key the user's phone number uses.
     */
    @SerializedName("mobile_number")
    private String mobileNumber;

    public String getName() {
        return name;
    }

    public Address getAddress() {
        return address;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }
}
