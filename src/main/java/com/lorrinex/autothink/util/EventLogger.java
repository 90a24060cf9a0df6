/*
 * Records app diagnostics in two ways. It sends Firebase Analytics events, each tagged with the
 * signed-in user's provider name, mobile number and user name. It also handles API error reports,
 * which are saved to the local log table and posted as a Slack message. The logX methods build a
 * Bundle, add the user fields through addUserInfo and pass it to logEvent. logApiError decides
 * whether a failed call counts as an unexpected error: only those are stored and posted, while
 * every call it receives is also sent as a failed_apis event.
 */
package com.lorrinex.autothink.util;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.lorrinex.autothink.App;
import com.lorrinex.autothink.dao.ApiLogsDao;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.APILogsEntity;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.ApiService;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.RetrofitClients;
import com.lorrinex.autothink.network.TimedCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class EventLogger implements ApiCallback {

    private FirebaseAnalytics analytics;
    private ApiLogsDao apiLogDao;
    private ApiService apiService;
    private SessionManager userPrefs;
    private Context context;
    private TimedCallback apiCaller;
    private String environmentName;

    /**
     * An AppCompatActivity is mapped to its application context; any other context must itself be
     * the App instance, or the cast to App fails.
     */
    public EventLogger(Context context) {
        this.context = context;
        analytics = FirebaseAnalytics.getInstance(context);

        AppDataBase dataBase = AppDataBase.getInstance(context);
        apiLogDao = dataBase.apiLogsDao();
        apiService = RetrofitClients.getSlackInstance().create(ApiService.class);
        userPrefs = SessionManager.getInstance(context);
        if (context instanceof androidx.appcompat.app.AppCompatActivity)
            environmentName = ((App) context.getApplicationContext()).getEnvironmentName();
        else
            environmentName = ((App) context).getEnvironmentName();
        // The logger passes itself as both callback and logger to TimedCallback, so report results
        // return to the empty onResponse and onFailure below.
        apiCaller = new TimedCallback(this, this);
    }

    public void logEvent(Bundle bundle, String eventName) {
        // Events are dropped only when analytics is null.
        if (analytics != null)
            analytics.logEvent(eventName, bundle);
    }

    public void logTracking(float accuracy, float speed, String trackingType, String provider) {
        Bundle params = new Bundle();
        params.putFloat("accuracy", accuracy);
        params.putFloat("speed", speed);
        params.putString("tracking_type", trackingType);
        params.putString("provider", provider);
        addUserInfo(params);
        logEvent(params, "location_details");
    }

    public void logApiPerformance(String endPoint, boolean isSuccess, int responseCode, String errorMessage, long duration) {
        Bundle params = new Bundle();
        params.putString("end_point", endPoint);
        params.putLong("duration", duration);
        params.putBoolean("is_success", isSuccess);
        params.putInt("response_code", responseCode);
        // error_message is added only for failed calls.
        if (!isSuccess) params.putString("error_message", errorMessage);
        addUserInfo(params);
        logEvent(params, "api_performance");
    }

    public void logGpsStatus(boolean isEnable) {
        Bundle params = new Bundle();
        params.putString("is_gps_enable", String.valueOf(isEnable));
        addUserInfo(params);

        logEvent(params, "gps_enable_status");
    }

    public void logPermissionStatus(String permission_status) {
        Bundle params = new Bundle();
        params.putString("permission_status", permission_status);
        addUserInfo(params);
        logEvent(params, "app_permissions");
    }

    public void logFailedApi(String endPoint, String requestBody, int errorCode, String errorMsg) {
        Bundle params = new Bundle();
        params.putInt("error_code", errorCode);
        params.putString("request_body", requestBody);
        params.putString("error_message", errorMsg);
        params.putString("end_point", endPoint);
        addUserInfo(params);
        logEvent(params, "failed_apis");
    }

    /**
     * The vertical accuracy and speed accuracy fields are added only on API 26 and above. Any
     * exception, such as one from a null location, is swallowed and no event is sent.
     */
    public void logSavedTrack(Location location, String jobId) {
        try {
            Bundle params = new Bundle();
            params.putString("track_id", jobId);
            params.putFloat("speed", location.getSpeed());
            params.putFloat("horizontal_accuracy", location.getAccuracy());
            params.putBoolean("has_accuracy", location.hasAccuracy());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.putFloat("vertical_accuracy", location.getVerticalAccuracyMeters());
                params.putBoolean("has_vertical_accuracy", location.hasVerticalAccuracy());
                params.putFloat("speed_accuracy_ms", location.getSpeedAccuracyMetersPerSecond());
            }

            addUserInfo(params);
            logEvent(params, "saved_track_details");
        } catch (Exception ignored) {}
    }

    public void logPickUp(String jobId, String eventCode, String fileName, String resizedFilePath) {
        try {
            Bundle params = new Bundle();
            params.putString("job_id", jobId);
            params.putString("event_code", eventCode);
            params.putString("file_name", fileName);
            params.putString("file_path", resizedFilePath);
            addUserInfo(params);
            logEvent(params, "pick_up_details");
        } catch (Exception ignored) {}
    }

    public void logBackgroundLocation(String jobId, boolean isGpsEnable, boolean permissionsEnable, String message) {
        try {
            Bundle params = new Bundle();
            params.putString("job_id", jobId);
            params.putBoolean("is_gps_enable", isGpsEnable);
            params.putBoolean("is_permission_enable", permissionsEnable);
            params.putString("body", message);
            addUserInfo(params);
            logEvent(params, "background_location_enable_details");
        } catch (Exception ignored) {}
    }

    public void logServiceStatus(String activeJob, boolean serviceEnable) {
        try {
            Bundle params = new Bundle();
            String status = serviceEnable ? "Service started" : "Service Destroyed";
            // body and service_status end with the local time in yyyyMMdd_HHmmss form, placed
            // after two spaces.
            String currentDateTime = "  " + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            params.putString("job_id", activeJob);
            params.putString("body",  activeJob + "  " + status + currentDateTime);
            params.putString("service_status",  status + currentDateTime);
            addUserInfo(params);
            logEvent(params, "background_service_details");
        } catch (Exception ignored) {}
    }

    /**
     * Adds the three profile fields from SessionManager; it does nothing for a null bundle or null
     * preferences.
     */
    private void addUserInfo(Bundle params) {
        if (params != null && userPrefs != null) {
            params.putString("dealer_ship_name", userPrefs.getServiceProviderName());
            params.putString("mobile_number", userPrefs.getMobileNumber());
            params.putString("user_name", userPrefs.getUserName());
        }
    }

    private void saveApiLog(APILogsEntity logs) {
        if (logs != null && apiLogDao != null)
            apiLogDao.insert(logs);
    }

    /**
     * Builds one log row, storing the response code as text, e.g. 500 becomes "500".
     */
    private APILogsEntity generateApiLog(String endPoint, int responseCode, String responseError, Date date) {
        APILogsEntity apiLogs = new APILogsEntity();
        apiLogs.setApiEndPoint(endPoint);
        apiLogs.setCapturedAt(date);
        apiLogs.setErrorBody(responseError);
        apiLogs.setResponseCode(responseCode + "");
        return apiLogs;
    }

    /**
     * Decides whether a failure is unexpected. A throwable of a timeout, socket, connection,
     * unknown-host, IO or network-error type is not, and neither is an error body that parses as
     * JSON with an error, errors or message key. Anything else, including a body that is not JSON,
     * is saved and sent as a Slack report. E.g. {"message":"Invalid"} is not stored, but an HTML
     * error page fails to parse and is. isThrowable selects the throwable's message over the body
     * text.
     */
    public void logApiError(Call call, int code, Throwable throwable, String response, boolean isThrowable) {
        boolean isError;
        if (throwable != null) {
            isError = !(throwable instanceof SocketTimeoutException || throwable instanceof TimeoutException || throwable instanceof SocketException
                    || throwable instanceof ConnectException || throwable instanceof UnknownHostException || throwable instanceof IOException
                    || throwable instanceof NetworkErrorException);
        } else {
            try {
                JSONObject errorJson = new JSONObject(response);
                boolean isInvalidate = errorJson.has("error") || errorJson.has("errors");
                isError = isInvalidate || errorJson.has("message");
                // The flag is inverted here: a recognised error key marks an expected error, which
                // is not stored.
                isError = !isError;
            } catch (Exception e) {
                isError = true;
            }
        }

        try {
            if (isError) {
                APILogsEntity apiLogs = generateApiLog(call.request().url().encodedPath(), code, isThrowable ? throwable.getMessage() : response, new Date());
                saveApiLog(apiLogs);
                sendSlackReport(apiLogs.toJson(), call);
            }
        } catch (Exception e) {
            e.getMessage();
        }

        // The failed_apis analytics event goes out for every call, stored or not; any exception
        // while building it is ignored.
        try {
            logFailedApi(call.request().url().encodedPath(), getRequestBodyText(call.request().body()), code, isThrowable ? throwable.getMessage() : response);
        } catch (Exception ignored) {}
    }

    @Override
    public void onResponse(Call call, Response response, String endpoint) {
        response.isSuccessful();
    }

    @Override
    public void onFailure(Call call, Throwable throwable, String endpoint) {
    }

    private void sendSlackReport(JsonObject apiLogs, Call call) {

        // Without a network nothing is posted, and the report is not retried here; the row saved
        // by saveApiLog remains.
        if (AppUtils.isNetworkAvailable(context)) {

            String requestBody = getRequestBodyText(call.request().body());

            JsonObject jsonObject = buildSlackPayload(requestBody, apiLogs.toString());
            Call<Object> request = apiService.sendSlackMessage(jsonObject);
            apiCaller.enqueue(request, "");
        }
    }

    /**
     * Builds a Slack Block Kit message with three mrkdwn section blocks. The first holds a heading
     * with the provider name, a fixed package string, the environment and the API base URL, then
     * the user name and phone. The second holds the app version and device details. The third
     * holds the saved log JSON and the request body.
     */
    private JsonObject buildSlackPayload(String requestBody, String apiLogs) {
        JsonObject slackPayload = new JsonObject();
        JsonArray mainArray = new JsonArray();

        // Dealer Details
        String dealerShipName = userPrefs.getServiceProviderName();
        String userName = userPrefs.getUserName();
        String mobileNumber = userPrefs.getMobileNumber();
        int appVersionCode = AppUtils.getVersionCode();
        String appVersionName = AppUtils.getVersionName();
        String deviceModel = AppUtils.getDeviceModel();
        String deviceName = AppUtils.getDeviceName();
        String osVersion = AppUtils.getOsVersion();

        // User Information
        JsonObject headerObj = new JsonObject();
        headerObj.addProperty("type", "section");
        String heading = String.format("*=== %s(%s) (%s)(%s) ===*", dealerShipName, "com.example.app", environmentName, AppUrls.apiBaseUrl);
        JsonObject headerText = new JsonObject();
        headerText.addProperty("type", "mrkdwn");
        headerText.addProperty("text", String.format("%s\n*%s* \n:phone: %s", heading, userName, mobileNumber));
        headerObj.add("text", headerText);

        JsonObject numberObj = new JsonObject();
        numberObj.addProperty("type", "section");
        JsonObject detailsText = new JsonObject();
        detailsText.addProperty("type", "mrkdwn");
        detailsText.addProperty("text", String.format("App Version:  %s(%d) \nDevice Details: %s(%s), OS - %s", appVersionName, appVersionCode, deviceModel, deviceName, osVersion));
        numberObj.add("text", detailsText);

        JsonObject dynamicJsonObj = new JsonObject();
        dynamicJsonObj.addProperty("type", "section");
        JsonObject errorText = new JsonObject();
        errorText.addProperty("type", "mrkdwn");
        errorText.addProperty("text", "*Error Details*\n" + apiLogs + "\n*Request Body*\n" + requestBody);
        dynamicJsonObj.add("text", errorText);

        mainArray.add(headerObj);
        mainArray.add(numberObj);
        mainArray.add(dynamicJsonObj);

        slackPayload.add("blocks", mainArray);
        return slackPayload;
    }

    /**
     * Returns the body as UTF-8 text by writing it into an okio Buffer. A multipart body, matched
     * on its top-level type only, gets the placeholder instead of its bytes. A null body or a null
     * content type throws inside the try and also gives the placeholder.
     */
    private String getRequestBodyText(RequestBody requestBody) {
        try {
            // Multipart bodies are not read
            if (requestBody.contentType().type().equals(MediaType.parse("multipart/form-data").type())) {
                return "unable to get request params";
            }

            Buffer buffer = new Buffer();
            if (requestBody != null) {
                requestBody.writeTo(buffer);
                return buffer.readUtf8();
            }
        } catch (Exception e) {
        }
        return "unable to get request params";
    }
}
