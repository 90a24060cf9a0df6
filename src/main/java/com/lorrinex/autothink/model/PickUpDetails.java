/*
 * Records what was captured for one pickup event: the appointment id, the event type, the URL of
 * the signature and a list of pictures, as Gson reads them.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PickUpDetails implements Serializable {
    @SerializedName("appointment_id")
    private String appointmentId;
    @SerializedName("event_type")
    private String eventType;
    /**
     * Held as a URL String only; the signature image itself is not stored here.
     */
    @SerializedName("signature_url")
    private String signatureUrl;
    /**
     * getPicturesList returns this list by reference; it is null when the pictures key is absent.
     */
    @SerializedName("pictures")
    private List<Pictures> picturesList;

    public String getAppointmentId() {
        return appointmentId;
    }

    public String getEventType() {
        return eventType;
    }

    public List<Pictures> getPicturesList() {
        return picturesList;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public void setPicturesList(List<Pictures> picturesList) {
        this.picturesList = picturesList;
    }

    public void setSignatureUrl(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }
}
