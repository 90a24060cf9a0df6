/*
 * Carries two lists read from JSON, event definitions under job_events and job type definitions
 * under job_types, and exposes them read-only through getters.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class JobEventProperties implements Serializable {
    @SerializedName("job_events")
    private List<Event> events;
    @SerializedName("job_types")
    private List<JobType> jobTypes;

    public List<Event> getEvents() {
        return events;
    }

    public List<JobType> getJobTypes() {
        return jobTypes;
    }
}
