/*
 * An envelope whose only content is the result object, read from the JSON key result into a
 * JobRequestResult and exposed by a getter and a setter.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JobRequestResponse implements Serializable {

    @SerializedName("result")
    private JobRequestResult jobRequestResult;

    public JobRequestResult getJobRequestResult() {
        return jobRequestResult;
    }

    public void setJobRequestResult(JobRequestResult jobRequestResult) {
        this.jobRequestResult = jobRequestResult;
    }
}
