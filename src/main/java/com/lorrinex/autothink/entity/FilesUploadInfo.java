/*
 * Serializable data carrier that checks nothing, so any string, null included, and any int are
 * stored exactly as given and read back unchanged through the matching getter.
 */
package com.lorrinex.autothink.entity;

import java.io.Serializable;

/**
 * Plain holder for one job's file upload record: event status, comments, customer name, upload
 * status and picture count. It has no logic of its own.
 */
public class FilesUploadInfo implements Serializable {
    /**
     * With no constructor of its own, int fields start at 0 and String fields at null until their
     * setters run.
     */
    private int id;
    /**
     * The job reference is a String here, while the record's own id is an int.
     */
    private String jobId;
    private String eventStatus;
    private String comments;
    /**
     * An int status code whose meanings are fixed by the callers, not by this class.
     */
    private int filesUploadStatus;
    private String customerName;
    /**
     * Stored as given; nothing ties it to an actual count of files.
     */
    private int picsCount;

    public String getComments() {
        return comments;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public int getFilesUploadStatus() {
        return filesUploadStatus;
    }

    public int getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public int getPicsCount() {
        return picsCount;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public void setFilesUploadStatus(int filesUploadStatus) {
        this.filesUploadStatus = filesUploadStatus;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setPicsCount(int picsCount) {
        this.picsCount = picsCount;
    }
}
