/*
 * Describes one photo or signature captured for a job event, with its file path, upload flag,
 * description and sync status. Each instance receives an id from AppUtils.generateId when it is
 * created, and setId can replace it. The class offers PIC_TYPE_IMAGE and PIC_TYPE_SIGNATURE as
 * values for picType but does not enforce them.
 */
package com.lorrinex.autothink.entity;

import com.lorrinex.autothink.util.AppUtils;

import java.io.Serializable;

public class PhotoDetailsEntity implements Serializable, Cloneable {
    /**
     * Field initializers run before either constructor body, so both constructors give a fresh id.
     */
    private String id = AppUtils.generateId();
    private String jobId;
    private String description;
    private boolean isFileUploaded;
    private String photoPath;

    private String eventName;
    private String picType;
    private int syncStatus;

    public static final String PIC_TYPE_IMAGE = "image";
    public static final String PIC_TYPE_SIGNATURE = "signature";

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getDescription() {
        return description;
    }

    public String getEventName() {
        return eventName;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getPicType() {
        return picType;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public boolean isFileUploaded() {
        return isFileUploaded;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public void setFileUploaded(boolean fileUploaded) {
        isFileUploaded = fileUploaded;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setPicType(String picType) {
        this.picType = picType;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Short form: photoPath and description stay null, isFileUploaded false and syncStatus 0.
     */
    public PhotoDetailsEntity(String jobId, String eventName, String picType) {
        this.jobId = jobId;
        this.eventName = eventName;
        this.picType = picType;
    }

    /**
     * Full form; syncStatus still starts at 0 because neither constructor sets it.
     */
    public PhotoDetailsEntity(String jobId, String eventName, String photoPath, boolean isFileUploaded, String description, String picType) {
        this.jobId = jobId;
        this.eventName = eventName;
        this.photoPath = photoPath;
        this.isFileUploaded = isFileUploaded;
        this.description = description;
        this.picType = picType;
    }
}
