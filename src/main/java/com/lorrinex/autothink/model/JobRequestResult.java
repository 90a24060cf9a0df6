/*
 * Holds the summary of a requested job as Gson reads it: customer name and contact number, pickup
 * and drop addresses, and vehicle make and model. Getters and setters pass values through
 * unchanged, and absent keys leave the fields null.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JobRequestResult implements Serializable {

    @SerializedName("customer_name")
    private String customerName;

    /**
     * Read from contact_number, a different key from the customer_phone_number key that Job reads.
     */
    @SerializedName("contact_number")
    private String contactNumber;

    /**
     * Holds one Address each for pickup and drop; either is null when its key is absent.
     */
    @SerializedName("pickup_address")
    private Address pickUpAddress;

    @SerializedName("drop_address")
    private Address dropAddress;

    @SerializedName("vehicle_make")
    private String vehicleMake;

    @SerializedName("vehicle_model")
    private String vehicleModel;

    public String getContactNumber() {
        return contactNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public Address getDropAddress() {
        return dropAddress;
    }

    public Address getPickUpAddress() {
        return pickUpAddress;
    }

    public String getVehicleMake() {
        return vehicleMake;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setDropAddress(Address dropAddress) {
        this.dropAddress = dropAddress;
    }

    public void setPickUpAddress(Address pickUpAddress) {
        this.pickUpAddress = pickUpAddress;
    }

    public void setVehicleMake(String vehicleMake) {
        this.vehicleMake = vehicleMake;
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }
}
