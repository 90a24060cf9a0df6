/*
 * Wraps the job payload: job comes from the job key and appointmentJob from the appointment key,
 * both as Job objects; only job has a setter.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JobModel implements Serializable {

    @SerializedName("job")
    private Job job;

    @SerializedName("appointment")
    private Job appointmentJob;

    public Job getAppointmentJob() {
        return appointmentJob;
    }

    public Job getJob() {
        return job;
    }

    public void setJob(Job job) {
        this.job = job;
    }

}
