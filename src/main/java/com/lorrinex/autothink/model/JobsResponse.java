/*
 * Holds a set of jobs from JSON, the jobs list plus the meta object that carries pagination; both
 * are plain references with getters and setters.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class JobsResponse implements Serializable {
    @SerializedName("jobs")
    private List<Job> jobList;
    @SerializedName("meta")
    private MetaData metaData;

    public List<Job> getJobList() {
        return jobList;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setJobList(List<Job> jobList) {
        this.jobList = jobList;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }
}
