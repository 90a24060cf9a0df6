/*
 * Holds one captured API error record and converts it, alone or in a list, into Gson JSON.
 * toJsonArray calls toJson on each entry in list order, and toJson writes the endpoint, response
 * code, error body and a capture time formatted by DateUtils.formatUtcTimestamp.
 */
package com.lorrinex.autothink.entity;

import com.lorrinex.autothink.util.DateUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class APILogsEntity implements Serializable {
    private int id;
    private String apiEndPoint;
    private String responseCode;
    private String errorBody;
    private Date capturedAt;
    /**
     * Local-only state: toJson never writes syncStatus or id.
     */
    private int syncStatus;

    /**
     * An empty list gives an empty array; a null list throws NullPointerException in the loop.
     */
    public static JsonArray toJsonArray(List<APILogsEntity> apiLogs) {
        JsonArray jsonArray = new JsonArray();

        for (APILogsEntity logs : apiLogs) {
            jsonArray.add(logs.toJson());
        }

        return jsonArray;
    }

    public String getApiEndPoint() {
        return apiEndPoint;
    }

    public Date getCapturedAt() {
        return capturedAt;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public int getId() {
        return id;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setApiEndPoint(String apiEndPoint) {
        this.apiEndPoint = apiEndPoint;
    }

    public void setCapturedAt(Date capturedAt) {
        this.capturedAt = capturedAt;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        // Gson's addProperty stores a null String as JSON null, so unset text fields still appear
        // as keys.
        jsonObject.addProperty("end_point", apiEndPoint);
        jsonObject.addProperty("response_code", responseCode);
        jsonObject.addProperty("error_body", errorBody);
        jsonObject.addProperty("captured_at", DateUtils.formatUtcTimestamp(capturedAt));
        return jsonObject;
    }
}
