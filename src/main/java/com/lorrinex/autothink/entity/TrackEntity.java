/*
 * Holds one recorded location sample, with coordinates and timestamp as strings, driver, job,
 * location id and an update status, and builds the JSON body that uploads a batch of samples. The
 * @SerializedName annotations give the keys used when Gson maps the whole object. toRequestBody
 * instead builds its body by hand and keeps only three fields per sample.
 */
package com.lorrinex.autothink.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class TrackEntity implements Serializable {
    @SerializedName("id")
    private int id;

    private String jobId;

    @SerializedName("latitude")
    private String latitude;

    @SerializedName("longitude")
    private String longitude;

    @SerializedName("date_time")
    private String date_time;

    @SerializedName("driver_id")
    private String driverId;

    @SerializedName("location_id")
    private String locationID;

    /**
     * Not sent by toRequestBody; it exists only for whole-object Gson mapping and local use.
     */
    @SerializedName("location_update_status")
    private int locationUpdateStatus;

    public String getDate_time() {
        return date_time;
    }

    public String getDriverId() {
        return driverId;
    }

    public int getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLocationID() {
        return locationID;
    }

    public int getLocationUpdateStatus() {
        return locationUpdateStatus;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLocationID(String locationID) {
        this.locationID = locationID;
    }

    public void setLocationUpdateStatus(int locationUpdateStatus) {
        this.locationUpdateStatus = locationUpdateStatus;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Emits only latitude, longitude and date_time, leaving out id, driver, job, location id and
     * status.
     */
    private JsonObject toJsonObject() {
        JsonObject json = new JsonObject();
        json.addProperty("latitude", latitude);
        json.addProperty("longitude", longitude);
        json.addProperty("date_time", date_time);
        return json;
    }

    /**
     * userId appears once at the root rather than per sample, and list order is kept. Example: two
     * samples and user "7" give {"user_id":"7","data":[{latitude,longitude,date_time},{…}]}. An
     * empty list gives "data":[].
     */
    public static JsonObject toRequestBody(List<TrackEntity> list, String userId) {
        JsonObject root = new JsonObject();
        root.addProperty("user_id", userId);
        JsonArray data = new JsonArray();
        for (TrackEntity entity : list) {
            data.add(entity.toJsonObject());
        }
        root.add("data", data);
        return root;
    }
}
