/*
 * Handles one request per intent on the IntentService worker thread, chosen by the integer extra
 * key_api_call_type: 1 registers the device's push token, 2 uploads stored tracks for a job, 3
 * reports the driver's distance to a customer, 4 fetches job event properties. Each handler builds
 * a Retrofit call and hands it to TimedCallback with an action string, and onResponse picks up the
 * reply by that action: a token registration success chains into the event-properties fetch, a
 * track upload deletes sent rows and repeats while new rows remain, and a 401 triggers a token
 * refresh. Track rows use the same 1000 not-sent and 1001 being-sent statuses as the location
 * service.
 */
package com.lorrinex.autothink.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorrinex.autothink.dao.TrackDao;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.TrackEntity;
import com.lorrinex.autothink.model.JobEventProperties;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.model.UserModel;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.ApiService;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.RetrofitClients;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.EventLogger;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class SyncDataToServer extends IntentService implements ApiCallback {
    private final String logTag = SyncDataToServer.class.getName();
    /**
     * jobId is the job whose tracks are being uploaded, set from the intent for type 2;
     * pendingAction is the action that got a 401, repeated after a refresh only when it was the
     * push-token registration.
     */
    private String jobId, pendingAction;
    private SessionManager preferences;
    private PrefsStore prefsStore;
    private TrackDao trackDao;
    private ApiService apiService;
    private TimedCallback apiHelper;
    private EventLogger eventLogger;

    /**
     * The name given to the superclass is used for the worker thread.
     */
    public SyncDataToServer() {
        super("SyncDataToServer");
    }

    private void requestEventProperties() {
        // The current time in milliseconds is appended as a query string, so no two requests share
        // a URL and a cached copy is not reused.
        String jsonUrl = AppUrls.eventPropertiesUrl + "mobile/job_event_properties_prod.json?" + System.currentTimeMillis();
        this.dispatchCall(this.apiService.getJobEventProperties(jsonUrl), "get_event_properties");
    }

    private void refreshToken() {
        this.dispatchCall(this.apiService.refreshToken(AppUrls.Credentials.clientId, AppUrls.Credentials.clientSecret, this.preferences.getRefreshToken(), "refresh_token"), "refresh_token");
    }

    /**
     * A refresh_token success repeats only update_exapption_uuid; other actions that got a 401 are
     * not repeated. A 401 on configuration_details skips the refresh and falls to the general
     * error branch.
     */
    @Override
    public void onResponse(Call call, Response response, String action) {
        if (response.isSuccessful()) {
            if (action.equalsIgnoreCase("update_exapption_uuid")) {
                UserModel userModel = (UserModel) response.body();
                if (userModel != null && userModel.getUser() != null) {
                    preferences.setFcmToken(userModel.getUser().getPushNotificationToken());
                }
                this.requestEventProperties();
            } else if (action.equalsIgnoreCase("driver_near_by_location")) {
                // nothing to do on success
            } else if (action.equals("update_current_running_job_location")) {
                List<TrackEntity> tracks = this.trackDao.getByAppointmentAndStatus(this.jobId, 1001);
                if (tracks != null) {
                    this.trackDao.deleteByAppointmentAndStatus(this.jobId, 1001);
                    // Rows added while the upload was in flight start another upload at once; with
                    // none left, jobId is cleared.
                    List<TrackEntity> pendingTrack = this.trackDao.getByAppointmentAndStatus(this.jobId, 1000);
                    if (pendingTrack != null && pendingTrack.size() > 0) {
                        this.uploadPendingTracks();
                    } else {
                        jobId = null;
                    }
                } else {
                    jobId = null;
                }
            } else if (action.equalsIgnoreCase("get_event_properties")) {
                this.saveEventProperties((JobEventProperties) response.body());
            } else if (action.equalsIgnoreCase("refresh_token")) {
                AppUtils.saveToken((TokenModel) response.body(), this);
                if (this.pendingAction.equals("update_exapption_uuid")) {
                    this.updateDeviceToken(this.prefsStore.getString("fire_base_id"));
                }
            }
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED && !action.equals("configuration_details")) {
            if (action.equalsIgnoreCase("refresh_token")) {
                AppUtils.clearSession(this);
                stopSelf();
                AppUtils.redirectToLogin(getApplicationContext());
            } else {
                this.pendingAction = action;
                this.refreshToken();
            }
        } else {
            if (action.equalsIgnoreCase("refresh_token") && response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                AppUtils.clearSession(this);
                AppUtils.redirectToLogin(getApplicationContext());
            }
            // Any other error stops the service, and a 400 on the refresh also ends the session;
            // the error body is read only for logging.
            stopSelf();
            try {
                this.eventLogger.logApiError(call, response.code(), null, response.errorBody().string(), false);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        eventLogger = new EventLogger(getApplicationContext());
        this.apiService = RetrofitClients.getInstance(AppUrls.apiBaseUrl).create(ApiService.class);
        this.apiHelper = new TimedCallback(this, this.eventLogger);
        this.prefsStore = new PrefsStore(getApplicationContext(), getPackageName());
        this.preferences = SessionManager.getInstance(getApplicationContext());
        this.trackDao = AppDataBase.getInstance(getApplicationContext()).trackDao();

        Bundle bundleExtras = intent.getExtras();
        if (bundleExtras != null) {
            // A missing type reads as 0 from Bundle.getInt, which matches no case, so the intent
            // does nothing.
            switch (bundleExtras.getInt("key_api_call_type")) {
                case 1: {
                    String deviceToken = this.prefsStore.getString("fire_base_id");
                    this.updateDeviceToken(deviceToken);
                    break;
                }
                case 3: {
                    String jobId = bundleExtras.getString("key_pref_job_id");
                    String distance = bundleExtras.getString("distance");
                    String notificationType = bundleExtras.getString("notification_type");
                    this.notifyDriverNearby(jobId, distance, notificationType);
                    break;

                }
                case 2: {
                    this.jobId = bundleExtras.getString("key_pref_job_id");
                    this.uploadPendingTracks();
                    break;

                }
                case 4:
                    this.requestEventProperties();

                    break;

            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t, String action) {
        this.eventLogger.logApiError(call, 0, t, null, true);
    }

    /**
     * Registers the push token with the user id and device id; on success the reply's push token
     * is saved and event properties are fetched.
     */
    private void updateDeviceToken(String deviceToken) {
        String headerToken = this.preferences.getAccessToken();
        String userName = this.preferences.getUserId();
        String uuid = AppUtils.getDeviceId();
        this.dispatchCall(this.apiService.addPushNotificationIdentity(headerToken, userName, deviceToken, uuid), "update_exapption_uuid");
    }

    private void notifyDriverNearby(String jobId, String distance, String notificationType) {
        String headerToken = preferences.getAccessToken();
        this.dispatchCall(apiService.notifyDriversLocationCustomer(headerToken, jobId, distance, notificationType), "driver_near_by_location");
    }

    /**
     * Moves the job's 1000 rows to 1001, re-reads all 1001 rows, which may include rows left from
     * an earlier attempt, and sends them in one request. A null jobId does nothing.
     */
    private void uploadPendingTracks() {
        if (this.jobId != null) {
            String driver = this.preferences.getUserId();
            List<TrackEntity> savedTracks = this.trackDao.getByAppointmentAndStatus(this.jobId, 1000);
            // Offline, the rows stay at 1000 for the next pass.
            if (savedTracks != null && savedTracks.size() > 0 && AppUtils.isNetworkAvailable(getApplicationContext())) {
                // mark as being sent
                this.trackDao.updateStatusByLocationIds(AppUtils.toLocationIds(savedTracks), 1001);
                List<TrackEntity> tracks = this.trackDao.getByAppointmentAndStatus(this.jobId, 1001);
                JsonObject requestBody = TrackEntity.toRequestBody(tracks, driver);
                this.dispatchCall(apiService.sendLocationTracking(this.preferences.getAccessToken(), this.jobId, requestBody), "update_current_running_job_location");
            }
        }

    }

    /**
     * Offline, the call is dropped and no callback follows.
     */
    private void dispatchCall(Call call, String action) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            this.apiHelper.enqueue(call, action);
        }
    }

    /**
     * Serialises the fetched properties back to JSON with Gson and writes them to
     * event_properties.json; any failure is printed and otherwise ignored.
     */
    private void saveEventProperties(JobEventProperties eventProperties) {
        try {
            String data = new GsonBuilder().create().toJson(eventProperties);
            // Each successful fetch overwrites the file in the app's private storage.
            FileOutputStream outputStream = this.openFileOutput("event_properties.json", Context.MODE_PRIVATE);
            // try-with-resources closes the writer, which also closes the underlying file stream.
            try (OutputStreamWriter osw = new OutputStreamWriter(outputStream)) {
                osw.write(data);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }
}
