/*
 * Describes a vehicle and its driver notes as Gson reads them from JSON keys, most of which share
 * the vehicle_ prefix. Every field is a String, including year and mileage. Gson's string handling
 * therefore turns a JSON number such as 12000 into the text "12000", and no numeric parsing
 * happens here. Serializable lets the object travel with Java serialization, and absent keys leave
 * fields null.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Vehicle implements Serializable {
    @SerializedName("vehicle_make")
    private String make;

    @SerializedName("vehicle_model")
    private String model;

    @SerializedName("vehicle_year")
    private String year;

    @SerializedName("vehicle_color")
    private String color;

    @SerializedName("vehicle_oil_type")
    private String oilType;

    @SerializedName("vehicle_mileage")
    private String mileage;

    /**
     * Read from vehicle_registration_number, while the getter and setter use the name
     * vehicleNumber.
     */
    @SerializedName("vehicle_registration_number")
    private String vehicleNumber;

    /**
     * This is the only key without the vehicle_ prefix.
     */
    @SerializedName("driver_notes")
    private String driverNotes;

    public String getColor() {
        return color;
    }

    public String getDriverNotes() {
        return driverNotes;
    }

    public String getMake() {
        return make;
    }

    public String getMileage() {
        return mileage;
    }

    public String getModel() {
        return model;
    }

    public String getOilType() {
        return oilType;
    }

    public String getVehicleNumber() {
        return vehicleNumber;
    }

    public String getYear() {
        return year;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDriverNotes(String driverNotes) {
        this.driverNotes = driverNotes;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setOilType(String oilType) {
        this.oilType = oilType;
    }

    public void setVehicleNumber(String vehicleNumber) {
        this.vehicleNumber = vehicleNumber;
    }

    public void setYear(String year) {
        this.year = year;
    }
}
