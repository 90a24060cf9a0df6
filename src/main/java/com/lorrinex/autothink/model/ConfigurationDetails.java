/*
 * Holds the app-wide settings that Gson fills from the JSON keys named in the @SerializedName
 * annotations, and exposes each value through plain getters and setters. Nothing here validates or
 * supplies defaults, so a key missing from the JSON leaves a boolean false, an int zero and a
 * String null. Implementing Serializable lets the whole object be passed or stored with Java
 * serialization.
 */
package com.lorrinex.autothink.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ConfigurationDetails implements Serializable {
    /**
     * Gson maps the JSON key app_enabled onto this field even though the names differ; the
     * accessors drop the leading is, so isAppEnabled() reads it and setAppEnabled writes it.
     */
    @SerializedName("app_enabled")
    private boolean isAppEnabled;
    @SerializedName("force_update_enabled")
    private boolean isForceUpdateEnabled;
    @SerializedName("version_code")
    private int versionCode;
    @SerializedName("version_name")
    private String versionName;
    /**
     * Kept as a bare int with no unit conversion; getTimeIntervalForAPICall returns it unchanged,
     * and a missing key yields 0.
     */
    @SerializedName("time_interval_for_api_call")
    private int timeIntervalForAPICall;
    @SerializedName("title")
    private String title;
    @SerializedName("update_map_distance")
    private int updateMapDistance;
    @SerializedName("update_server_distance")
    private int updateServerDistance;

    public int getTimeIntervalForAPICall() {
        return timeIntervalForAPICall;
    }

    public String getTitle() {
        return title;
    }

    public int getUpdateMapDistance() {
        return updateMapDistance;
    }

    public int getUpdateServerDistance() {
        return updateServerDistance;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isAppEnabled() {
        return isAppEnabled;
    }

    public boolean isForceUpdateEnabled() {
        return isForceUpdateEnabled;
    }

    public void setAppEnabled(boolean appEnabled) {
        isAppEnabled = appEnabled;
    }

    public void setForceUpdateEnabled(boolean forceUpdateEnabled) {
        isForceUpdateEnabled = forceUpdateEnabled;
    }

    public void setTimeIntervalForAPICall(int timeIntervalForAPICall) {
        this.timeIntervalForAPICall = timeIntervalForAPICall;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateMapDistance(int updateMapDistance) {
        this.updateMapDistance = updateMapDistance;
    }

    public void setUpdateServerDistance(int updateServerDistance) {
        this.updateServerDistance = updateServerDistance;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * Builds a one-line debug string of every field with title first; a null String prints as the
     * word null.
     */
    @Override
    public String toString() {
        return "ConfigurationDetails{" +
                "title='" + title + '\'' +
                ", isAppEnabled=" + isAppEnabled +
                ", isForceUpdateEnabled=" + isForceUpdateEnabled +
                ", versionCode='" + versionCode + '\'' +
                ", versionName='" + versionName + '\'' +
                ", timeIntervalForAPICall=" + timeIntervalForAPICall +
                ", updateMapDistance=" + updateMapDistance +
                ", updateServerDistance=" + updateServerDistance +
                '}';
    }
}
