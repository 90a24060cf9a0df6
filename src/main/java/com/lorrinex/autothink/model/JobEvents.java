/*
 * Records one occurrence of an event on a job: its status, message, coordinates, job id and
 * creation time, all as raw Strings from JSON.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JobEvents implements Serializable {

    /**
     * Coordinates stay Strings, so code that needs numbers has to parse them; null means the key
     * was absent.
     */
    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("event_status")
    private String eventStatus;

    /**
     * Filled from the JSON key job_id, though the Java name and its accessors say appointmentId.
     */
    @SerializedName("job_id")
    private String appointmentId;

    @SerializedName("event_message")
    private String eventMessage;

    @SerializedName("created_at")
    private String date;

    /**
     * The only constructor sets just the status; every other field starts null until a setter or
     * deserialization fills it.
     */
    public JobEvents(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public String getDate() {
        return date;
    }

    public String getEventMessage() {
        return eventMessage;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEventMessage(String eventMessage) {
        this.eventMessage = eventMessage;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
