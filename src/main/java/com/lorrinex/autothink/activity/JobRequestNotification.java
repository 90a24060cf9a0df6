/*
 * Shows an incoming job request over the lock screen, loads its details, can loop a buzzer for up
 * to 60 seconds, and sends the driver's accept or reject choice to the server. onCreate calls
 * setupViews, which fetches the details under the tag "job_request_details". onResponse
 * dispatches each reply by its tag. A 401 stores the failed tag in pendingRequestTag and refreshes
 * the token, and a successful refresh replays that call. onResume runs
 * startLocationUpdates, and the updates arrive in onLocationChanged and set
 * currentLocation; accepting a job needs that value. After a status update succeeds, or when the
 * OK button of any message dialog is pressed, openNextScreen leaves for HomeActivity or
 * RegisterActivity.
 */
package com.lorrinex.autothink.activity;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.model.Address;
import com.lorrinex.autothink.model.JobRequestResponse;
import com.lorrinex.autothink.model.JobRequestResult;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonObject;

import app.location.LocationTracker;
import app.location.LocationListener;
import app.location.LocationPermissionHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class JobRequestNotification extends BaseActivity implements View.OnClickListener, ApiCallback, LocationListener, app.permission.PermissionCallback {
    /**
     * Stays null unless audio is enabled, and is set back to null by stopBuzzerTask after release,
     * so the null checks in onPause and onDestroy skip a player that is already released.
     */
    private MediaPlayer buzzerPlayer;
   private AudioManager audioManager;
    private Handler dismissHandler;
    /**
     * Holds the status the driver last chose, so a replay after a token refresh sends the same
     * status and the success toast can name it.
     */
    private String selectedStatus = null;
    private String jobRequestId;
    private boolean audioEnabled = false,
            skipPermissionCheck = false;
    private TextView vehicleMakeText, vehicleModelText, pickUpAddressText, dropAddressText;
    private TimedCallback apiRequestHandler;
    /**
     * Tag of the call that got a 401; it is read only after a "refresh_token" call succeeds, to
     * decide which request to replay.
     */
    private String pendingRequestTag;
    private LinearLayout bottomLayout, vehicleInfoLayout, addressesLayout;
    private LocationTracker locationTracker;
    /**
     * Null until the first location fix arrives; the accept button does nothing while it is null,
     * because buildStatusRequest reads its coordinates.
     */
    private Location currentLocation;
    private LocationPermissionHelper permissionHelper;

    /**
     * Requests the details of jobRequestId with the current access token; the reply comes back to
     * onResponse under the tag "job_request_details", which is also the tag replayed after a token
     * refresh.
     */
    private void fetchJobRequestDetails() {
        Call request = apiService.getJobRequestDetails(session.getAccessToken(), jobRequestId);
        callApi(request, apiRequestHandler, "job_request_details");
    }

    /**
     * Binds the views and reads the intent extras, starts the detail fetch, and sets up the
     * optional buzzer; it runs once from onCreate after setContentView, so every findViewById call
     * can find its view.
     */
    private void setupViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        bottomLayout = findViewById(R.id.ll_bottom);
        vehicleInfoLayout = findViewById(R.id.ll_vehicle_info);
        addressesLayout = findViewById(R.id.ll_addresses);
        vehicleMakeText = findViewById(R.id.tv_vehicle_make);
        vehicleModelText = findViewById(R.id.tv_vehicle_model);
        pickUpAddressText = findViewById(R.id.tv_pick_up_address);
        dropAddressText = findViewById(R.id.tv_drop_address);
        findViewById(R.id.btn_accept).setOnClickListener(this);
        findViewById(R.id.btn_reject).setOnClickListener(this);
        // One TimedCallback is shared by every API call on this screen, including the token
        // refresh, so all replies reach this activity's onResponse and onFailure.
        apiRequestHandler = new TimedCallback(this, helper);
        jobRequestId = getIntent().getStringExtra("job_request_id");
        audioEnabled = getIntent().getBooleanExtra("is_enable_audio", false);

        // Details are fetched only when the intent carried a non-empty job_request_id; the accept
        // and reject handlers use the same check.
        if (!TextUtils.isEmpty(jobRequestId))
            fetchJobRequestDetails();

        if (audioEnabled) {
            buzzerPlayer = MediaPlayer.create(this, R.raw.buzzer);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (maxVolume == currentVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
            dismissHandler = new Handler();
            // After 60000 ms (60 seconds) stopBuzzerTask releases the player, so the looping
            // buzzer ends even if the driver never responds.
            dismissHandler.postDelayed(stopBuzzerTask, 60000);
            // Start buzzer.
            buzzerPlayer.setOnPreparedListener(player -> player.start());
            // Rewinding and restarting on every completion makes the buzzer loop until the player
            // is stopped or released.
            buzzerPlayer.setOnCompletionListener(player -> {
                player.seekTo(0);
                player.start();
            });
        }
    }

  private void openNextScreen() {
        // Reads key_pref_is_registered: true opens HomeActivity and false opens RegisterActivity;
        // finish() then removes this screen from the back stack.
        Class nextScreen = (new PrefsStore(getApplicationContext(), getPackageName())).getBoolean("key_pref_is_registered")  ? HomeActivity.class : RegisterActivity.class;
        Intent intent = new Intent(this, nextScreen);
        startActivity(intent);
        finish();
    }

    /**
     * Runs on every resume. With the permission held, it creates locationTracker once and calls
     * start() if location is enabled, otherwise checkLocationSettings(). Without it, it calls
     * requestLocationPermission(this), unless onPermissionRequestFinished set skipPermissionCheck.
     */
    private void startLocationUpdates() {
        permissionHelper = new LocationPermissionHelper(this, this);
        if (permissionHelper.hasLocationPermission()) {
            if (locationTracker == null) {
                locationTracker = new LocationTracker(this, true, this);
            }

            if (locationTracker.isLocationEnabled()) {
                locationTracker.start();
            } else {
                locationTracker.checkLocationSettings();
            }
        } else if (!skipPermissionCheck) {
            permissionHelper.requestLocationPermission(this);
        }
        skipPermissionCheck = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every new fix replaces the stored one, and the first fix is what lets the accept button
        // work.
        currentLocation = location;
    }

    @Override
    public void onPermissionsDenied(int requestCode,ArrayList<String> deniedPermissions) {
    }

    @Override
    public void onPermissionRequestFinished(int requestCode) {
        // Stops the next onResume from requesting the permission again right away.
        skipPermissionCheck = true;
    }

    @Override
    public void onPermissionRationaleRequired(int requestCode) {
    }

    @Override
    public void onLocationFailed() {
    }

    @Override
    public void onSettingsResolved() {
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {

    }

    @Override
    void onNewJobAllocated() {

    }

    @Override
    void showMessageDialog(String message) {
        // No dialog is built for an activity that is already finishing, for example after a
        // successful status update has called finish().
        if (!isFinishing()) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(JobRequestNotification.this, R.style.AlertDialogTheme);

            // The only button cancels the dialog and then calls openNextScreen, so every message
            // shown here leads away from this screen.
            builder.setMessage(message).setTitle(getResources().getString(R.string.app_name)).setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> {
                if (dialog != null)
                    dialog.cancel();

                openNextScreen();
            });

            Dialog dialog = builder.create();
            // Back presses and outside taps cannot close the dialog, so the driver can only leave
            // it through OK and the navigation it triggers.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 5 are passed on; locationTracker is used without a null
        // check, so this relies on startLocationUpdates having created it.
        if (requestCode == 5) {
            locationTracker.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_accept:
                // Accept is ignored until a location is known, because its request carries
                // latitude, longitude and device state.
                if (currentLocation != null) {
                    selectedStatus = "accepted";
                    if (!TextUtils.isEmpty(jobRequestId))
                        submitJobStatus(buildStatusRequest("accepted", true));
                }
                break;

            case R.id.btn_reject:
                // Reject needs no location; its request carries only the job id and status.
                selectedStatus = "rejected";
                if (!TextUtils.isEmpty(jobRequestId))
                    submitJobStatus(buildStatusRequest("rejected", false));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These window flags show the screen over the lock screen, turn the display on and keep it
        // on while the request is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_job_request_notification);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending 60-second stop goes with the screen.
        if (dismissHandler != null) {
            dismissHandler.removeCallbacks(stopBuzzerTask);
        }
        // The player is released only if stopBuzzerTask has not already released it and set it to
        // null.
        if (null != buzzerPlayer) {
            buzzerPlayer.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player is stopped when the screen is paused and nothing here starts it again on
        // resume.
        if (null != buzzerPlayer) {
            buzzerPlayer.stop();
        }
        if (null != locationTracker) {
            locationTracker.removeLocationUpdates();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionHelper is created in onResume, which runs before any permission result can
        // arrive, so it is set by the time it is used here.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecking on every resume covers a return from the permission dialog or from the
        // settings screen.
        startLocationUpdates();
    }

    @Override
    public void onResponse(Call call, Response response, String tag) {
        // The progress dialog is closed first for every outcome: success, 401, 400 or any other
        // error.
        dismissProgressDialog();

        if (response.isSuccessful()) {
            if (tag.equalsIgnoreCase("job_request_details")) {
                showJobDetails((JobRequestResponse) response.body());
            } else if (tag.equalsIgnoreCase("accept_reject_job_request")) {
                finish();
                // With selectedStatus "accepted" the toast reads the fixed prefix followed by
                // "accepted.".
                Toast.makeText(this, "Job is " + selectedStatus + ".", Toast.LENGTH_SHORT).show();
                openNextScreen();
            } else if (tag.equalsIgnoreCase("refresh_token")) {
                AppUtils.saveToken((TokenModel) response.body(), this);
                // For example, if the details call gets a 401, pendingRequestTag becomes
                // "job_request_details", a token refresh runs, and on success fetchJobRequestDetails
                // sends the details request again.
                if (pendingRequestTag.equals("job_request_details")) {
                    fetchJobRequestDetails();
                } else if (pendingRequestTag.equals("accept_reject_job_request")) {
                    if (!TextUtils.isEmpty(selectedStatus)) {
                        // The second argument is worked out from the saved status, so a replayed
                        // accept attaches location data again and a replayed reject does not.
                        submitJobStatus(buildStatusRequest(selectedStatus, selectedStatus.equals("accepted")));
                    }
                }
            }
        } else if (response.code() == 401) {
            if (tag.equalsIgnoreCase("refresh_token")) {
                AppUtils.clearSession(this);
                logout();
            } else {
                pendingRequestTag = tag;
                refreshToken(this, apiRequestHandler);
            }
        } else if (tag.equalsIgnoreCase("refresh_token") && response.code() == 400) {
            AppUtils.clearSession(this);
            logout();
        } else {
            // Any other error body is shown to the driver and logged. If the body cannot be read,
            // the screen moves on through openNextScreen.
            try {
                String errResponse = response.errorBody().string();
                showApiError(errResponse, response.code());
                helper.logApiError(call, response.code(), null, errResponse, false);
            } catch (IOException ex) {
                ex.printStackTrace();
                openNextScreen();
            }
        }
    }

    @Override
    public void onFailure(Call call, Throwable t, String tag) {
        // On a network failure the call is logged with code 0 and a toast is shown. The screen
        // stays open, so the driver can tap accept or reject again.
        dismissProgressDialog();
        helper.logApiError(call, 0, t, null, true);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
    }

    @Override
    void showApiError(String errorResponse, int errorCode) {
        // The message key is chosen in order: "error", then "errors", then "message"; with none of
        // them a generic message is shown. For example, {"errors":["Job expired"]} shows "Job
        // expired" and {"message":"Late"} shows "Late". Parse failures also give the generic
        // message, and a null body shows nothing.
        String keyForErrorMessage = "error";
        if (errorResponse != null) {
            try {
                JSONObject object = new JSONObject(errorResponse);
                if (!object.has("error")) {
                    if (object.has("errors")) {
                        keyForErrorMessage = "errors";
                    } else if (object.has("message")) {
                        keyForErrorMessage = "message";
                    } else {
                        keyForErrorMessage = null;
                    }
                }
                if (TextUtils.isEmpty(keyForErrorMessage)) {
                    showMessageDialog("Some thing went wrong \nplease try again.");
                } else {
                    JSONArray jsonArray = object.optJSONArray(keyForErrorMessage);
                    String errorMessage = object.getString(keyForErrorMessage);
                    showMessageDialog(jsonArray != null && jsonArray.length() > 0 ? jsonArray.get(0).toString() : errorMessage);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                showMessageDialog("Some thing went wrong \nplease try again.");
            }
        }
    }

    public void showJobDetails(JobRequestResponse jobRequestResponse) {
        // A null response or result leaves the layouts and text fields as they are.
        if (null != jobRequestResponse && null != jobRequestResponse.getJobRequestResult()) {
            JobRequestResult jobRequestResult = jobRequestResponse.getJobRequestResult();
            bottomLayout.setVisibility(View.VISIBLE);
            vehicleInfoLayout.setVisibility(View.VISIBLE);
            addressesLayout.setVisibility(View.VISIBLE);
            vehicleMakeText.setText(jobRequestResult.getVehicleMake());
            vehicleModelText.setText(jobRequestResult.getVehicleModel());
            String pickUpAddress = this.formatAddress(jobRequestResult.getPickUpAddress());
            // An empty formatted address is shown as "N/A".
            pickUpAddressText.setText(TextUtils.isEmpty(pickUpAddress) ? "N/A" : pickUpAddress);
            String dropAddress = this.formatAddress(jobRequestResult.getDropAddress());
            dropAddressText.setText(TextUtils.isEmpty(dropAddress) ? "N/A" : dropAddress);
        }
    }

    private String formatAddress(Address address) {
        if (null == address)
            return "";

        StringBuilder builder = new StringBuilder();
        if (null != address.getAddress_line1())
            builder.append(address.getAddress_line1());

        if (null != address.getAddress_line2())
            builder.append(address.getAddress_line2());

        return builder.toString();
    }

    /**
     * Every value is added as a string; for example, a reject gives
     * {"job_request_id":"<id>","job_request_status":"rejected"}.
     */
    private JsonObject buildStatusRequest(String status, boolean attachCurrentLocationInfo) {
        JsonObject builder = new JsonObject();
        builder.addProperty("job_request_id", jobRequestId);
        builder.addProperty("job_request_status", status);

        if (attachCurrentLocationInfo) {
            // currentLocation must be non-null here; the accept click checks this, and the replay
            // after a token refresh relies on the same value still being set.
            builder.addProperty("latitude", String.valueOf(currentLocation.getLatitude()));
            builder.addProperty("longitude", String.valueOf(currentLocation.getLongitude()));
            builder.addProperty("location_enabled", String.valueOf(AppUtils.isLocationEnabled(this)));
            String connectedNetworkType = AppUtils.getNetworkType(this);
            if (!TextUtils.isEmpty(connectedNetworkType)) {
                // network_status is left out when AppUtils.getNetworkType returns an empty or
                // null string.
                builder.addProperty("network_status", connectedNetworkType);
            }

            // A fresh helper is built to read the permission at the moment the request is sent.
            builder.addProperty("permission_enabled", String.valueOf((new LocationPermissionHelper(JobRequestNotification.this, this)).hasLocationPermission()));
            builder.addProperty("battery_status", String.valueOf(AppUtils.getBatteryLevel(this)));
        }

        return builder;
    }

    private void submitJobStatus(JsonObject statusRequest) {
        // The tag "accept_reject_job_request" makes onResponse finish the screen on success, and
        // lets a 401 replay the status update.
        Call request = apiService.acceptRejectJobRequest(session.getAccessToken(), statusRequest);
        callApi(request, apiRequestHandler, "accept_reject_job_request");
    }

    /**
     * Posted by setupViews with a 60-second delay; it releases the player and sets it to null so
     * that later cleanup skips it.
     */
    Runnable stopBuzzerTask = new Runnable() {
        @Override
        public void run() {
            if (buzzerPlayer != null) {
                buzzerPlayer.release();
                buzzerPlayer = null;
            }
        }
    };
}
