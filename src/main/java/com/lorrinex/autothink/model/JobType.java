/*
 * Defines one job type read from JSON: its type key, description, the sequence of events as
 * Strings, and its vehicle and address types.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JobType implements Serializable {

    @SerializedName("job_type")
    private String jobType;
    @SerializedName("job_description")
    private String jobDescription;
    @SerializedName("sequence_of_events")
    private String[] sequenceOfEvents;
    @SerializedName("vehicle_type")
    private String vehicleType;
    @SerializedName("address_type")
    private String addressType;

    public String getAddressType() {
        return addressType;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public String getJobType() {
        return jobType;
    }

    /**
     * Returns the array itself, not a copy, so writes into it change this JobType.
     */
    public String[] getSequenceOfEvents() {
        return sequenceOfEvents;
    }

    public String getVehicleType() {
        return vehicleType;
    }
}
