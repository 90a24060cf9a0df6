/*
 * Holds the reply to a pickup update: the appointment as a Job read from the appointment key, and
 * the list of guids stored as ackIds.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PickUpupdateResponse implements Serializable {
    @SerializedName("appointment")
    private Job job;
    @SerializedName("guids")
    private ArrayList<String> ackIds;

    public ArrayList<String> getAckIds() {
        return ackIds;
    }

    public Job getJob() {
        return job;
    }

    public void setAckIds(ArrayList<String> ackIds) {
        this.ackIds = ackIds;
    }

    public void setJob(Job job) {
        this.job = job;
    }
}
