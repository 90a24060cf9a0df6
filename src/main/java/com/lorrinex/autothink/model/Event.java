/*
 * Describes one configurable event type as read from JSON: its code and message, whether it takes
 * a signature or photos and whether those are mandatory, the allowed photo count range, photo
 * titles, and vehicle, address, action and geo-fence settings. There are only getters, so the
 * fields get their values solely from deserialization.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Event implements Serializable {
    @SerializedName("event_code")
    private String code;
    @SerializedName("event_message")
    private String message;
    @SerializedName("has_signature")
    private boolean hasSignature;
    @SerializedName("is_signature_mandatory")
    private boolean isSignatureMandatory;
    @SerializedName("is_photos_mandatory")
    private boolean isPhotosMandatory;
    /**
     * Nothing ties minPhotosCount to maxPhotosCount here, and a missing key leaves either one at
     * 0.
     */
    @SerializedName("min_photos_count")
    private int minPhotosCount;
    @SerializedName("max_photos_count")
    private int maxPhotosCount;
    /**
     * getPhotoTitles returns this list itself, so a caller that edits it changes this Event; it is
     * null when the JSON omits the key.
     */
    @SerializedName("photo_titles")
    private ArrayList<String> photoTitles;
    @SerializedName("has_photos")
    private boolean hasPhotos;
    @SerializedName("vehicle_type")
    private String vehicleType;
    @SerializedName("is_update_vehicle_details")
    private boolean isUpdateVehicleDetails;
    @SerializedName("address_type")
    private String addressType;
    @SerializedName("action_name")
    private String actionName;
    @SerializedName("is_enable_geo_fence")
    private boolean isEnableGeoFence;

    public String getActionName() {
        return actionName;
    }

    public String getAddressType() {
        return addressType;
    }

    public String getCode() {
        return code;
    }

    public int getMaxPhotosCount() {
        return maxPhotosCount;
    }

    public String getMessage() {
        return message;
    }

    public int getMinPhotosCount() {
        return minPhotosCount;
    }

    public ArrayList<String> getPhotoTitles() {
        return photoTitles;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    /**
     * hasPhotos and hasSignature read their own JSON flags, separate from the matching mandatory
     * flags.
     */
    public boolean hasPhotos() {
        return hasPhotos;
    }

    public boolean hasSignature() {
        return hasSignature;
    }

    public boolean isEnableGeoFence() {
        return isEnableGeoFence;
    }

    public boolean isPhotosMandatory() {
        return isPhotosMandatory;
    }

    public boolean isSignatureMandatory() {
        return isSignatureMandatory;
    }

    public boolean isUpdateVehicleDetails() {
        return isUpdateVehicleDetails;
    }
}
