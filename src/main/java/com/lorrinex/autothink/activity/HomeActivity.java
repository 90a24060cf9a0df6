/*
 * Runs a driver's home screen. It tracks sign-in state, the list of pending work orders, and the
 * single job in progress as it moves through its event steps. Startup first makes sure the
 * event-properties file is cached, then fetches appointments when the driver is signed in. Every
 * network reply comes back through onResponse or onFailure under a string tag, and
 * handleApiResponse branches on that tag. selectedJob is the shared state: it is set by accepting
 * a job or finding an InProgress one, replaced by the server copy after each event, and cleared on
 * completion. Child screens for vehicle details, photos or signature report back through
 * onActivityResult, which then submits the event.
 */
package com.lorrinex.autothink.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrinex.autothink.App;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.adapter.JobListAdapter;
import com.lorrinex.autothink.data.ForceUpdateChecker;
import com.lorrinex.autothink.data.JobEventManager;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.TrackEntity;
import com.lorrinex.autothink.fragment.MapFragment;
import com.lorrinex.autothink.listener.JobListener;
import com.lorrinex.autothink.listener.RecyclerTouchListener;
import com.lorrinex.autothink.model.Address;
import com.lorrinex.autothink.model.Event;
import com.lorrinex.autothink.model.Job;
import com.lorrinex.autothink.model.JobEventProperties;
import com.lorrinex.autothink.model.JobEvents;
import com.lorrinex.autothink.model.JobModel;
import com.lorrinex.autothink.model.JobsResponse;
import com.lorrinex.autothink.model.ServiceCenterDetails;
import com.lorrinex.autothink.model.SignInOutResponse;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.model.Vehicle;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.service.GeofenceTransitionsIntentService;
import com.lorrinex.autothink.service.LocationUpdateService;
import com.lorrinex.autothink.service.SyncDataToServer;
import com.lorrinex.autothink.service.UploadFilesService;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.DialogTypes;
import com.lorrinex.autothink.util.PrefKeys;
import com.lorrinex.autothink.view.SlidingUpPanelLayout;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class HomeActivity extends BaseActivity implements View.OnClickListener, ApiCallback, ForceUpdateChecker.UpdateListener {

    private final String TAG = HomeActivity.class.getSimpleName();
    private MenuItem mMenuItem;
    private RelativeLayout rlOnline;
    private RelativeLayout rlOffline;
    private RelativeLayout rlSignOff;
    private ImageView ivArrowIndication;
    /**
     * Photo count reported by the last proof-of-delivery screen. It is reset to 0 when an event
     * starts or the job clears, and sent again if an update_event has to be replayed after a token
     * refresh.
     */
    private int photoCount = 0;
    private RelativeLayout rlBottomSheet;
    /**
     * Latest user_appointments result. It stays null until the first successful fetch, and
     * onFailure uses that null to decide whether to show the error state of the job list.
     */
    private List<Job> jobList;
    /**
     * Tag of the request that got a 401. The refresh_token branch of handleApiResponse reads it to
     * replay that request with the new token.
     */
    private String pendingRequest;
    /**
     * Receives selectedJob, or null when the job is cleared, so whoever registered through
     * setJobListener can follow the current job.
     */
    private JobListener jobListener;
    private BroadcastReceiver syncReceiver;
    /**
     * Shared callback object passed to every callApi in this class. setupViews creates it before
     * loadInitialState issues the first request.
     */
    private TimedCallback request;
    /**
     * Job currently being worked on, or null when idle. A non-null value blocks sign-out from the
     * menu, stops new-job pushes from refetching, and makes error handlers redraw this job's
     * panel.
     */
    private Job selectedJob;
    /**
     * Set by showCurrentJobPanel for the current event's address type, then read by the address
     * row click to start navigation.
     */
    private Address address;
    /**
     * Customer number captured when the job panel is drawn; both the phone row click and the
     * permission result dial it.
     */
    private String customerMobile;
    private SlidingUpPanelLayout mLayout;
    /**
     * Geofence and sync settings come from remote config in loadGeofenceSettings, with defaults
     * used when a key reads as zero.
     */
    public long geoFenceWaitTime = 0;
    private float geoFenceRadius = 0;
    /**
     * Interval handed to AppUtils.scheduleSyncJob by scheduleSync.
     */
    private long jobFetchTime = 0;
    /**
     * Latest location pushed in through setCurrentLocation. submitEvent refuses to send while it
     * is null, because every event body carries these coordinates.
     */
    private Location mLocation;
    /**
     * Smallest displacement, in metres, between the map's location fixes; MapFragment reads it
     * before it builds its tracker. 0 delivers every fix.
     */
    public long minDistance = 0;
    private JobEventManager jobEventManager;
    private MapFragment mapFragment;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private String error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Receivers are registered first. initRemoteConfig runs loadGeofenceSettings before
        // setupViews, so jobFetchTime already holds its value when loadInitialState reaches
        // scheduleSync.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_navigation);
        registerJobReceiver();
        registerSyncReceiver();
        initRemoteConfig();
        setupViews();
    }

    /**
     * Only cancels a running retry timer. startRetryTimer calls it before creating a new timer,
     * the tick handler calls it once the network is back, and onDestroy calls it, so at most one
     * countdown is live and none outlives the screen.
     */
    private void cancelRetryTimer() {
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // The sign-in item is kept so updateSignInIcon can recolor it later; until the menu exists
        // that method does nothing.
        mMenuItem = menu.findItem(R.id.sign_in);
        updateSignInIcon();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Held in a field so the listener stays strongly referenced while registered with
     * SharedPreferences. It forwards permission and location-enabled changes to helper, using ""
     * or false when the key holds no value.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> {
        // Clearing the file (logout) is reported with a null key on newer Android versions.
        if (key == null) return;
        if (key.equals("permission")) {
            helper.logPermissionStatus(prefs.getString(key, ""));
        } else if (key.equals("is_location_enable")) {
            helper.logGpsStatus(prefs.getBoolean(key, false));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelRetryTimer();
        // syncReceiver is created in registerSyncReceiver during onCreate; the null check covers the
        // case where that never ran.
        if (syncReceiver != null) {
            unregisterReceiver(syncReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sign_in:
                // The same item toggles sign-in. The server reply is handled under the
                // driver_sign_in or driver_sign_out tag, and sign-out is refused with a toast
                // while a job is still selected.
                if (session.isSignedIn()) {
                    if (selectedJob != null) {
                        Toast.makeText(this, getResString(R.string.signout_error_message), Toast.LENGTH_SHORT).show();
                    } else {
                        callApi(apiService.updateSignInStatus(session.getAccessToken(), false), request, "driver_sign_out");
                    }
                } else {
                    callApi(apiService.updateSignInStatus(session.getAccessToken(), true), request, "driver_sign_in");
                }
                break;
            case R.id.profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.notification:
                startActivity(new Intent(this, NotificationsListActivity.class));
                break;
            case R.id.history:
                startActivity(new Intent(this, HistoryActivity.class));
                break;
        }
        // Returns true for every item, including unknown ids, so the framework treats the
        // selection as consumed.
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_action:
                processCurrentEvent();
                break;
            case R.id.tv_sign_in:
                callApi(apiService.updateSignInStatus(session.getAccessToken(), true), request, "driver_sign_in");
                break;
            case R.id.btn_re_connect:
                // Polls connectivity every 10 seconds for up to 30 seconds (see startRetryTimer)
                // instead of retrying once.
                startRetryTimer(30 * 1000);
                break;
            case R.id.rel_bottom_title:
                // Only the two settled states toggle; a tap while the panel is hidden or moving is
                // ignored.
                if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    collapsePanel();
                } else if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    expandPanel();
                }

                break;
            case R.id.rl_phone_number:
                callCustomerOrRequestPermission();
                break;
            case R.id.rl_driver_notes:
                showServiceDetailsDialog();
                break;
            case R.id.rl_address:
                // The coordinates list is read as longitude at index 0 and latitude at index 1, so
                // index 1 is passed as latitude.
                if (address != null && address.getCoordinates() != null) {
                    openNavigation(address.getCoordinates().get(1), address.getCoordinates().get(0));
                }
                break;
        }
    }

    private void setupViews() {
        applyStatusBarColor(AppColors.statusBarColor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(session.getServiceProviderName());
        toolbar.setBackgroundColor(AppColors.primaryColor);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);

        mLayout = findViewById(R.id.sliding_layout);
        // The sheet starts hidden and is only revealed once populateBottomJobs or
        // showCurrentJobPanel fills it.
        hidePanel();
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so the arrow turns
                // from 0 to 180 degrees; at half open, 0.5 gives 90 degrees.
                float mDegrees = slideOffset * 180;
                if (ivArrowIndication != null) {
                    ivArrowIndication.setRotation(mDegrees);
                }
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });
        rlBottomSheet = findViewById(R.id.rl_bottom_sheet);
        rlBottomSheet.setClickable(false);
        rlSignOff = findViewById(R.id.rel_sign_off);
        rlSignOff.setVisibility(View.GONE);
        rlSignOff.setOnClickListener(this);
        Button tvSignIn = findViewById(R.id.tv_sign_in);
        // The sign-in button is sized to half the screen width before layout.
        tvSignIn.getLayoutParams().width = screenWidth / 2;
        tvSignIn.setOnClickListener(this);
        tvSignIn.getBackground().setColorFilter(AppColors.primaryColor, PorterDuff.Mode.MULTIPLY);
        rlOnline = findViewById(R.id.rel_online);
        rlOffline = findViewById(R.id.rel_offline);
        Button retryConnect = findViewById(R.id.btn_re_connect);
        retryConnect.setOnClickListener(this);
        // Must exist before loadInitialState below issues its first API call.
        request = new TimedCallback(this, helper);
        // Registers the permission and location-enabled listener on the session's preferences.
        session.getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        mapFragment = MapFragment.newInstance();
        replaceFragment(mapFragment, R.id.container_body, getResources().getString(R.string.app_name));
        banner = findViewById(R.id.banner);
        banner.setBackgroundColor(ContextCompat.getColor(this, R.color.custom_background));
        banner.setMessageTextAppearance(R.style.BannerMessageTextAppearance);
        banner.setMessageTextColor(R.color.custom_message_text);
        banner.setIconTintColor(R.color.white);
        updateBanner();
        loadInitialState();

        String currentFirebaseToken = getFireBaseId();
        String deviceFirebaseToken = session.getFcmToken();
        // A Firebase token that differs from the stored one runs startSyncService(1) and refreshes
        // the analytics user properties. An empty or unchanged token runs startSyncService(4)
        // instead.
        if (!TextUtils.isEmpty(currentFirebaseToken) && !currentFirebaseToken.equals(deviceFirebaseToken)) {
            startSyncService(1);
            if (analytics != null) {
                analytics.setUserId(session.getUserId());
                String fullEnvironmentName = ((App) getApplicationContext()).getEnvironmentName();
                analytics.setUserProperty("environment_type", fullEnvironmentName);
                analytics.setUserProperty("mobile_number", session.getMobileNumber());
                analytics.setUserProperty("usr_id", session.getUserId());
                analytics.setUserProperty("user_name", session.getUserName());
                analytics.setUserProperty("dealer_ship_name", session.getServiceProviderName());
            }
        }else {
            startSyncService(4);
        }
        // After a 2 second delay, the upload banner is shown if the upload service is already
        // running. When online, startUploadService(null, null) queues every pending file, because
        // empty ids make it read getPending.
        new Handler().postDelayed(() -> {
            boolean isUploadEnable = AppUtils.isServiceRunning(UploadFilesService.class, HomeActivity.this);
            if (isUploadEnable) {
                setBannerVisible(true);
            }
            boolean isDataAvailable = AppUtils.isNetworkAvailable(HomeActivity.this);
            if (isDataAvailable) {
                startUploadService(null, null);
            }
        }, 2000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 22002 is the code callCustomerOrRequestPermission uses. A denial sends the driver to
        // settings only when Android will no longer show a rationale, that is, when the request
        // would not appear again.
        if (requestCode == 22002) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dialPhone(customerMobile);
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                    showSettingsDialog(getResString(R.string.call_permission_msg));
                }
            }
        } else if (requestCode == app.location.LocationPermissionHelper.PERMISSION_REQUEST_CODE) {
            // Any other matching request code is passed to the map fragment, but only when its
            // locationTracker field is set.
            if (mapFragment != null && mapFragment.locationTracker != null) {
                mapFragment.locationChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response, String tag) {
        // The progress dialog is dismissed before branching, so every outcome leaves it closed.
        dismissProgressDialog();
        if (!response.isSuccessful() || tag == null) {
            String errorMessage;
            try {
                // The error body is read once here and reused by every branch below; an
                // IOException leaves it null.
                errorMessage = response.errorBody().string();
            } catch (IOException e) {
                e.printStackTrace();
                errorMessage = null;
            }
            // A 401 on any call except refresh_token records the tag and starts a token refresh;
            // handleApiResponse replays the tag afterwards. A 401 on refresh_token itself ends the
            // session.
            if (response.code() == 401) {
                if (tag.equalsIgnoreCase("refresh_token")) {
                    AppUtils.clearSession(this);
                    logout();
                } else {
                    pendingRequest = tag;
                    refreshToken(this, request);
                }
            } else if (tag.equalsIgnoreCase("refresh_token") && response.code() == 400) {
                AppUtils.clearSession(this);
                logout();
            } else {
                switch (tag) {
                    case "driver_sign_in":
                    case "driver_sign_out":
                        showApiError(errorMessage, response.code());
                        helper.logApiError(call, response.code(), null, errorMessage, false);
                        break;
                    default:
                        // While a job is active, a failed call redraws the panel for the job's
                        // last event so the driver can retry from the same step.
                        if (selectedJob != null) {
                            List<JobEvents> events = selectedJob.getEvents();
                            if (events != null) {
                                String nextEvent = events.get(events.size() - 1).getEventStatus();
                                processEvent(selectedJob.getJobType(), nextEvent);
                            }
                        } else {
                            // With no active job, a 404 means there are no appointments. For
                            // example, a body of {"message":"No jobs"} puts "No jobs" into error,
                            // and populateBottomJobs(false) then shows the no-pending text. Other
                            // codes clear error, so the generic message appears.
                            if (response.code() == 404) {
                                error = parseErrorMessage(errorMessage);
                                clearJobState();
                                populateBottomJobs(false);
                            } else {
                                helper.logApiError(call, response.code(), null, errorMessage, false);
                                showApiError(errorMessage, response.code());
                                error = null;
                            }
                        }
                        break;
                }
            }
        } else {
            handleApiResponse(tag, response);
        }
    }

    @Override
    public void onFailure(Call call, Throwable t, String tag) {
        dismissProgressDialog();
        // Status code 0 marks a transport failure rather than an HTTP status. The toast is skipped
        // while the activity is finishing.
        helper.logApiError(call, 0, t, null, true);
        if (!isFinishing()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
        }
        if (selectedJob != null) {
            List<JobEvents> events = selectedJob.getEvents();
            // The job panel is restored for the latest event, exactly as for an HTTP error.
            if (events != null) {
                String nextEvent = events.get(events.size() - 1).getEventStatus();
                processEvent(selectedJob.getJobType(), nextEvent);
            }
        } else if (jobList == null) {
            populateBottomJobs(false);
        }
    }

    @Override
    public void onUpdateNeeded() {
        // The force-update and app-disable dialogs both close the activity from either button (see
        // showDialog).
        showDialog(getResources().getString(R.string.dialog_force_update_message),
                getResources().getString(R.string.update),
                getResources().getString(R.string.cancel),
                DialogTypes.FORCE_UPDATE_ENABLE);
    }

    @Override
    public void onAppDisabled() {
        showDialog(getResources().getString(R.string.dialog_app_disable_message),
                getResources().getString(R.string.ok),
                getResources().getString(R.string.cancel),
                DialogTypes.APP_DISABLE);
    }

    @Override
    void onNewJobAllocated() {
        // A new-job push refetches only when signed in and idle, so it never replaces the panel of
        // a job in progress.
        if (session.isSignedIn()) {
            if (selectedJob == null) {
                fetchAppointments();
            }
        }
    }

    @Override
    void onJobDeleted(String deletedJobId, String runningJobId) {
        // An empty running id, or a deleted id equal to the running one, cancels the current job.
        boolean isCancelledJob = session.isSignedIn() && (TextUtils.isEmpty(runningJobId) || !TextUtils.isEmpty(deletedJobId) && runningJobId.equals(deletedJobId));
        // Clears the job, deletes the files directory entry named after the deleted job id
        // when there is one (an empty id names the files directory itself), and reloads
        // appointments.
        if (isCancelledJob) {
            clearJobState();
            if (!TextUtils.isEmpty(deletedJobId)) {
                deleteJobFiles(deletedJobId);
            }
            fetchAppointments();
        }
    }

    /**
     * Pushes selectedJob to jobListener. Nothing happens when either is null, so clearing a job is
     * reported through clearJobState instead.
     */
    public void notifyJobListener() {
        if (jobListener != null) {
            if(selectedJob != null){
                jobListener.onJobReceived(selectedJob);
            }
        }
    }

    /**
     * Opens the bottom sheet; expandPanel passes through the collapsed state first.
     */
    public void expandBottomSheet() {
        expandPanel();
    }

    public void setJobListener(JobListener jobListener) {
        this.jobListener = jobListener;
    }

    private void clearJobState() {
        // Stops location updates, drops the job and photo count, tells the listener with null, and
        // then clears the current job id in the session. Callers that start a new job call
        // toggleLocationService(true) afterwards.
        toggleLocationService(false);
        selectedJob = null;
        photoCount = 0;
        if (jobListener != null) {
            jobListener.onJobReceived(null);
        }
        session.setJobId(null);
    }

    private void collapsePanel() {
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private void completeJob() {
        // The job id must be read before clearJobState nulls selectedJob. If any tracked points
        // of the job are still unsent (status 1000), SyncDataToServer is started with type 2
        // and the job id.
        String completedJobId = selectedJob.getId();
        List<TrackEntity> currentJobLocations = database.trackDao().getByAppointmentAndStatus(completedJobId, 1000);
        if (currentJobLocations != null && currentJobLocations.size() > 0) {
            Intent intent = new Intent(this, SyncDataToServer.class);
            intent.putExtra("key_api_call_type", 2);
            intent.putExtra("key_pref_job_id", completedJobId);
            startService(intent);
        }
        clearJobState();
    }

    private void expandPanel() {
        // Always sets COLLAPSED before EXPANDED, so a hidden panel is first revealed and then
        // opened.
        collapsePanel();
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    private void fetchAppointments() {
        // The reply is handled under user_appointments in handleApiResponse.
        callApi(apiService.getJobs(session.getAccessToken(),(session.getUserId()), 20), request, "user_appointments");
    }

    private void loadGeofenceSettings() {
        // A remote-config key that reads as zero falls back to a default. For example, a missing
        // radius gives 1000, a missing wait time gives 10, and a missing fetch interval gives
        // 300000.
        geoFenceWaitTime = mFirebaseRemoteConfig.getLong(PrefKeys.GEO_FENCE_WAIT_TIME);
        geoFenceRadius = mFirebaseRemoteConfig.getLong(PrefKeys.GEO_FENCE_RADIUS);
        jobFetchTime = mFirebaseRemoteConfig.getLong(PrefKeys.JOB_FETCH_INTERVAL);
        if (geoFenceWaitTime == 0) {
            geoFenceWaitTime = 10;
        }
        if (geoFenceRadius == 0) {
            geoFenceRadius = 1000;
        }
        if (jobFetchTime == 0) {
            jobFetchTime = 300000;
        }
    }

    private void fetchEventProperties() {
        // The current time in milliseconds is appended as the query string, so every request URL
        // is different and no cached copy can be returned.
        String execution_time = System.currentTimeMillis() + "";
        String url = AppUrls.eventPropertiesUrl + "mobile/job_event_properties_prod.json?" + execution_time;
        callApi(apiService.getJobEventProperties(url), request, "get_event_properties");
    }

    private JobEventManager getEventHelper() {
        // Created on first use and reused for all later event lookups.
        if (jobEventManager == null) {
            jobEventManager = new JobEventManager(this);
        }
        return jobEventManager;
    }

    private List<String> getInstalledMapApps() {
        // Returns "Google Maps" before "Waze Maps". These exact labels are compared
        // case-insensitively in openNavigationApp and are what gets stored as the preferred app.
        List<String> appsList = new ArrayList<>();
        PackageManager packageManager = getPackageManager();
        boolean isGoogleMapsInstalled = isAppInstalled(packageManager, "com.google.android.apps.maps");
        boolean isWazeInstalled = isAppInstalled(packageManager, "com.waze");
        if (isGoogleMapsInstalled) {
            appsList.add("Google Maps");
        }
        if (isWazeInstalled) {
            appsList.add("Waze Maps");
        }
        return appsList;
    }

    private void hidePanel() {
        collapsePanel();
        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    private void initRemoteConfig() {
        // Geofence settings are read straight away from whatever values the config holds, and read
        // again in the completion listener, which also builds a ForceUpdateChecker with this
        // activity as its UpdateListener.
        mFirebaseRemoteConfig = ((App) getApplicationContext()).remoteConfig;
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener((OnCompleteListener<Boolean>) task -> {
            if (task.isSuccessful()) {
                loadGeofenceSettings();
                ForceUpdateChecker.UpdateCheckerBuilder updateCheckerBuilder = ForceUpdateChecker.newBuilder(HomeActivity.this);
                updateCheckerBuilder.setListener(HomeActivity.this);
                updateCheckerBuilder.build();
            }
        });
        loadGeofenceSettings();
    }

    private boolean isAppInstalled(PackageManager packageManager, String packageName) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that exception is mapped to false.
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void saveJobIdAndNotify() {
        // selectedJob must be non-null here. The job id is saved to the session before listeners
        // are notified.
        session.setJobId(selectedJob.getId());
        notifyJobListener();
    }

    private void showDialog(String message, String positiveButton, String negativeButton, final DialogTypes callback) {
        // The dialog cannot be cancelled, so the driver must press a button, and either button
        // finishes the activity. Force update tries the market: URI first and falls back to the
        // web store page when no app handles it.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(HomeActivity.this, R.style.AlertDialogTheme)
                .setMessage(message)
                .setTitle(R.string.app_name)
                .setCancelable(false)
                .setPositiveButton(positiveButton, (dialog, which) -> {
                    dialog.dismiss();
                    switch (callback) {
                        case APP_DISABLE:
                            finish();
                            break;
                        case FORCE_UPDATE_ENABLE:
                            String appPackageName = getApplicationContext().getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            finish();
                            break;
                    }
                });
        builder.setNegativeButton(negativeButton, (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.create().show();
    }

    private void toggleLocationService(boolean enable) {
        // The running check stops a second start or a needless stop. Android O and later require
        // startForegroundService. Any exception from starting or stopping is ignored so the caller
        // carries on.
        boolean isServiceRunning = AppUtils.isServiceRunning(LocationUpdateService.class, getApplicationContext());
        try {
            if (enable && !isServiceRunning) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(this, LocationUpdateService.class));
                } else {
                    startService(new Intent(this, LocationUpdateService.class));
                }
            } else if (!enable && isServiceRunning) {
                stopService(new Intent(this, LocationUpdateService.class));
            }
        } catch (Exception e) {
        }
    }

    private void deleteJobFiles(String jobId) {
        // Deletes the file or folder called jobId inside the app's files directory.
        String path = getFilesDir() + "/" + jobId;
        File file = new File(path);
        deleteRecursively(file);
    }

    private void callCustomerOrRequestPermission() {
        // Dials straight away when CALL_PHONE is already granted; otherwise
        // onRequestPermissionsResult dials after the grant.
        if (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 22002);
        } else {
            dialPhone(customerMobile);
        }
    }

    private void openGoogleMaps(String latitude, String longitude) {
        try {
            // A google.navigation query starts turn-by-turn guidance to the coordinates. Pinning
            // the package and checking resolveActivity means nothing opens when Google Maps cannot
            // handle it.
            Uri gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s,%s", latitude, longitude));
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        } catch (ActivityNotFoundException afe) {
        }
    }

    private void openWaze(String latitude, String longitude) {
        try {
            // The request carries ll=latitude,longitude with navigate=yes and zoom=17. It is
            // pinned to the com.waze package, and nothing opens when it cannot resolve.
            String wazeRequest = "https://www.waze.com/ul?ll=" + latitude + "," + longitude + "&navigate=yes&zoom=17";
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeRequest));
            mapIntent.setPackage("com.waze");
            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        } catch (ActivityNotFoundException afe) {
        }
    }

    private void showMapsChooser(final List<String> installedAppsList, final String latitude, final String longitude) {
        // The list shows only installed apps. When the keep box is ticked, the tapped label
        // becomes the preferred app, so later taps skip this dialog.
        final String[] installedAppsArray = installedAppsList.toArray(new String[installedAppsList.size()]);
        View v = getLayoutInflater().inflate(R.layout.dialog_maps_chooser, null);
        TextView textView = v.findViewById(R.id.tv_title);
        textView.setText(getResString(R.string.maps_chooser));
        ListView listView = v.findViewById(R.id.lv_apps);
        CheckBox checkBox = v.findViewById(R.id.app_keep);
        ArrayAdapter adapter = new ArrayAdapter(HomeActivity.this, R.layout.item_dialog_maps, installedAppsArray);
        listView.setAdapter(adapter);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
        builder.setView(v);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            boolean isSelected = checkBox.isChecked();
            if (isSelected) {
                session.setDefaultMaps(installedAppsArray[position]);
            }
            openNavigationApp(installedAppsArray[position], latitude, longitude);
            // The dialog is dismissed after navigation starts, unless the activity is finishing.
            if (alertDialog != null && alertDialog.isShowing()) {
                if (!isFinishing()) {
                    alertDialog.dismiss();
                }
            }
        });
    }

    private void openNavigationApp(String app, String latitude, String longitude) {
        // Labels not matching either known app are ignored.
        if (app.equalsIgnoreCase("google maps")) {
            openGoogleMaps(latitude, longitude);
        } else if (app.equalsIgnoreCase("waze maps")) {
            openWaze(latitude, longitude);
        }
    }

    private void openNavigation(String latitude, String longitude) {
        // A null preference with two apps installed shows the chooser. A stored preference for an
        // app that is no longer installed, such as "Waze Maps", is cleared and the first installed
        // app is used. A null preference with one app uses that app, and with none nothing opens.
        String selectedApp = session.getDefaultMaps();
        List<String> installedMapsList = getInstalledMapApps();
        int mapCount = installedMapsList.size();
        // An empty stored preference is not null, so it skips the chooser and also falls to the
        // first installed app.
        boolean isDefaultMapSelected = selectedApp != null && !selectedApp.isEmpty();
        if (selectedApp == null && mapCount > 1) {
            showMapsChooser(installedMapsList, latitude, longitude);
        } else {
            if (isDefaultMapSelected) {
                if (!installedMapsList.contains(selectedApp)) {
                    session.setDefaultMaps(null);
                    if (mapCount > 0) {
                        selectedApp = installedMapsList.get(0);
                    } else {
                        selectedApp = null;
                    }
                }
            } else {
                if (mapCount > 0) {
                    selectedApp = installedMapsList.get(0);
                } else {
                    selectedApp = null;
                }
            }
            if (selectedApp != null) {
                openNavigationApp(selectedApp, latitude, longitude);
            }
        }
    }

    private void deleteRecursively(File file) {
        // Children are deleted before their directory, because File.delete fails on a directory
        // that still has entries.
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles())
                    deleteRecursively(child);
                file.delete();
            } else {
                file.delete();
            }
        }
    }

    private void handleEventAction(Event currentEvent) {
        // Vehicle details come first. Photos plus signature open the combined upload screen
        // (1006), photos alone open 1008, and a signature alone opens 1009. An event needing none
        // of these is submitted at once with a photo count of 0. Every screen result returns
        // through onActivityResult.
        boolean isRequiredVehicleDetails = currentEvent.isUpdateVehicleDetails();
        boolean isPodEvent = currentEvent.hasPhotos() || currentEvent.hasSignature();
        String jobId = selectedJob.getId();
        String eventCode = currentEvent.getCode();
        if (isRequiredVehicleDetails) {
            openUpdateVehicle(eventCode);
        } else {
            if (isPodEvent) {
                boolean isPhotosNeeded = currentEvent.hasPhotos();
                boolean isSignNeeded = currentEvent.hasSignature();
                if (isPhotosNeeded && isSignNeeded) {
                    openUploadDetails(eventCode, jobId);
                } else if (isPhotosNeeded) {
                    openPhotosList(eventCode, jobId);
                } else if (isSignNeeded) {
                    openSignature(eventCode, jobId);
                }
            } else {
                submitEvent(jobId, eventCode, "update_event", 0);
            }
        }
    }

    private void openSignature(String eventCode, String jobId) {
        Intent intent = new Intent(HomeActivity.this, SignatureActivity.class);
        intent.putExtra("key_pref_event_code", eventCode);
        intent.putExtra("key_pref_job_id", jobId);
        // Request code 1009 is one of the four codes onActivityResult turns into an update_event.
        startActivityForResult(intent, 1009);
    }

    private void openUpdateVehicle(String eventCode) {
        Intent intent = new Intent(HomeActivity.this, UpdateVehicleInfoActivity.class);
        // The whole job is passed so the vehicle screen can show its current values. A cancelled
        // result is copied back into selectedJob by applyVehicleUpdate.
        intent.putExtra("key_pref_job_object", selectedJob);
        intent.putExtra("key_pref_event_code", eventCode);
        startActivityForResult(intent, 1007);
    }

    private void openPhotosList(String eventCode, String jobId) {
        Intent photoListIntent = new Intent(HomeActivity.this, PhotosListActivity.class);
        // Opened for photo capture only, not from the combined upload screen.
        photoListIntent.putExtra("key_pref_is_pick_up", true);
        photoListIntent.putExtra("is_from_upload_details",false);
        photoListIntent.putExtra("key_pref_event_code", eventCode);
        photoListIntent.putExtra("key_pref_job_id", jobId);
        startActivityForResult(photoListIntent, 1008);
    }

    private void openUploadDetails(String eventCode, String jobId) {
        Intent intentPhoto = new Intent(HomeActivity.this, UploadDetailsActivity.class);
        intentPhoto.putExtra("key_pref_event_code", eventCode);
        intentPhoto.putExtra("key_pref_job_id", jobId);
        startActivityForResult(intentPhoto, 1006);
    }

    private void showServiceDetailsDialog() {
        // Reads the current event to decide which vehicle the dialog describes. A loaner event
        // shows the loaner vehicle's notes and VIN; any other event shows the job's own. Null
        // values, and empty notes, display as "N/A".
        if(selectedJob != null) {
            ServiceCenterDetails centerDetails = selectedJob.getServiceCenterDetails();
            String driverNotes = selectedJob.getDriverNotes();
            String serviceAdviser = selectedJob.getServiceAdviser();
            String vin = selectedJob.getVehicleNumber();
            String eventCode = getEventHelper().getLastEventStatus(selectedJob);
            Event currentEvent = getEventHelper().getNextEvent(selectedJob.getJobType(), eventCode);
            String vehicleType = currentEvent.getVehicleType();
            boolean isLoanerVehicle = vehicleType.equalsIgnoreCase("loaner");
            String serviceCenterPhone = null;
            if(centerDetails != null){
                serviceCenterPhone = centerDetails.getMobileNumber();
            }
            ViewGroup viewGroup = findViewById(android.R.id.content);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_driver_notes, viewGroup, false);
            ((TextView) dialogView.findViewById(R.id.tv_adviser_name)).setText(serviceAdviser == null ? "N/A" : serviceAdviser);
            ((TextView) dialogView.findViewById(R.id.tv_vin_label)).setText(isLoanerVehicle ? "Loaner VIN:" : "Customer VIN:");
            TextView tvDriverNotes = dialogView.findViewById(R.id.tv_driver_notes);
            TextView tvVehicleNumber = dialogView.findViewById(R.id.tv_vin);
            if (isLoanerVehicle) {
                Vehicle loanerVehicle = selectedJob.getLoanerVehicleDetails();
                String notes = loanerVehicle == null || TextUtils.isEmpty(loanerVehicle.getDriverNotes()) ? "N/A" : loanerVehicle.getDriverNotes();
                tvDriverNotes.setText(notes);
                String loanerVin = loanerVehicle != null && loanerVehicle.getVehicleNumber() != null ? loanerVehicle.getVehicleNumber() : "N/A";
                tvVehicleNumber.setText(loanerVin);
            } else {
                String notes = TextUtils.isEmpty(driverNotes) ? "N/A" : driverNotes;
                tvDriverNotes.setText(notes);
                tvVehicleNumber.setText(vin == null ? "N/A" : vin);
            }
            ((TextView) dialogView.findViewById(R.id.tv_phone_number)).setText(serviceCenterPhone == null ? "N/A" : serviceCenterPhone);
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme);
            builder.setView(dialogView);
            builder.setTitle("Service Details");
            builder.setPositiveButton("Ok", (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
    }

    private void processCurrentEvent() {
        // The last entry in the events list is the job's latest recorded status; the event that
        // follows it in this job type's sequence is the one acted on.
        if (selectedJob != null && !AppUtils.isEmpty(selectedJob.getEvents())) {
            // The previous event's photo count is cleared before the next action begins.
            photoCount = 0;
            List<JobEvents> eventList = selectedJob.getEvents();
            String currentEventCode = eventList.get(eventList.size() - 1).getEventStatus();
            Event currentEvent = getEventHelper().getNextEvent(selectedJob.getJobType(), currentEventCode);
            if (currentEvent != null) {
                getEventHelper().getLocation(currentEvent.getAddressType(), selectedJob);
                handleEventAction(currentEvent);
            }
        } else {
            Toast.makeText(this, getResString(R.string.err_request_cannot_be_processed), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateSignInIcon() {
        // Has no effect until onCreateOptionsMenu has stored the item.
        if (mMenuItem != null) {
            final Drawable signIcon = getResources().getDrawable(R.drawable.ic_sign_in_white_24dp);
            if (signIcon != null) {
                int color = session.isSignedIn() ? AppColors.signedInColor : AppColors.actionColor;
                // mutate gives this icon its own state, so the color filter does not tint other
                // uses of the same drawable.
                final Drawable drawable = signIcon.mutate();
                drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                mMenuItem.setIcon(drawable);
            }
        }
    }

    private void loadInitialState() {
        // Without the cached event-properties file nothing else can be decided. The method then
        // only shows connectivity and fetches the file when online, and the get_event_properties
        // reply calls this method again once the file is written.
        boolean isDataConnected = AppUtils.isNetworkAvailable(getApplicationContext());
        boolean isDriverSignedIn = session.isSignedIn();
        File path = getFilesDir();
        File file = new File(path + "/event_properties.json");
        if (!file.exists()) {
            updateOnlineStatus(isDataConnected);
            if (isDataConnected) {
                fetchEventProperties();
            }
            return;
        }
        // When signed in, appointments are fetched only if online, but the periodic sync job is
        // rescheduled in every case.
        if (isDriverSignedIn) {
            updateOnlineStatus(isDataConnected);
            if (isDataConnected) {
                fetchAppointments();
            }
            scheduleSync();
        } else {
            // When signed out, the sign-off overlay appears only when online. Location updates and
            // the sync job stop either way.
            if (isDataConnected) {
                updateOnlineStatus(isDataConnected);
                hidePanel();
                rlSignOff.setVisibility(View.VISIBLE);
            } else {
                updateOnlineStatus(isDataConnected);
            }
            toggleLocationService(false);
            AppUtils.cancelSyncJob(getApplicationContext());
        }
    }

    private void scheduleSync() {
        // start sync service.
        AppUtils.cancelSyncJob(getApplicationContext());
        AppUtils.scheduleSyncJob(getApplicationContext(), jobFetchTime);
    }

    private void updateOnlineStatus(boolean dataConnected) {
        // Also hides the sign-off overlay and clears its tint; callers that need the overlay must
        // show it again after this call.
        rlSignOff.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        rlSignOff.setVisibility(View.GONE);
        if (dataConnected) {
            rlOnline.setVisibility(View.VISIBLE);
            rlOffline.setVisibility(View.GONE);
        } else {
            rlOnline.setVisibility(View.GONE);
            rlOffline.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any of the four event screens returning OK sends the event with the ids and photo count
        // they returned; the count defaults to 0.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1006 ||
                    requestCode == 1007 ||
                    requestCode == 1008 ||
                    requestCode == 1009) {
                String eventCode = data.getStringExtra("key_pref_event_code");
                photoCount = data.getIntExtra("photos_count", 0);
                String jobId = data.getStringExtra("key_pref_job_id");
                submitEvent(jobId, eventCode, "update_event", photoCount);
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (data != null) {
                if (requestCode == 1007) applyVehicleUpdate(data);
            }
        }
        // The location settings answer, whatever it is, goes to the map's tracker.
        if (requestCode == 5) {
            if (mapFragment != null) {
                mapFragment.locationTracker.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void applyVehicleUpdate(Intent data) {
        // Only non-empty values overwrite the job, and only the in-memory selectedJob changes;
        // nothing is sent to the server here.
        if (selectedJob != null) {
            String updatedMileage = data.getStringExtra("vehicle_mileage");
            String updatedColor = data.getStringExtra("vehicle_color");
            String updatedYear = data.getStringExtra("vehicle_year");
            if (!TextUtils.isEmpty(updatedColor)) {
                selectedJob.setVehicleColor(updatedColor);
            }
            if (!TextUtils.isEmpty(updatedMileage)) {
                selectedJob.setVehicleMileage(updatedMileage);
            }
            if (!TextUtils.isEmpty(updatedYear)) {
                selectedJob.setVehicleYear(updatedYear);
            }
        }
    }

    public void setCurrentLocation(Location currentLocation) {
        mLocation = currentLocation;
    }

    private void processEvent(String jobType, String code) {
        // Geofence registration comes before the panel is drawn, and both use the same event
        // definition.
        Event event = getEventHelper().getNextEvent(jobType, code);
        requestGeofenceIfNeeded(event);
        showCurrentJobPanel(event);
    }

    private void requestGeofenceIfNeeded(Event currentEvent) {
        // Request code 1011 is the same code onJobUpdated passes to stopGeofenceTransitions when
        // the event that needs a geofence is left.
        if (currentEvent.isEnableGeoFence()) {
            Location location = getEventHelper().getLocation(currentEvent.getAddressType(), selectedJob);
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            addGeofence(selectedJob.getId(), currentEvent.getCode(), "pick_up_vehicle_from_customer", latitude, longitude, 1011);
        }
    }

    private void addGeofence(String jobId, String event, String objectId, double latitude, double longitude, int requestCode) {
        // Skips the work while the session says a geofence is already added. onJobUpdated resets
        // that flag. Otherwise the service intent, object id, coordinates, geoFenceRadius and
        // request code are handed to a new client instance.
        if (!session.isDestinationAlertAdded()) {
            app.geofence.GeofenceManager geofenceClient = new app.geofence.GeofenceManager(this);
            Intent geoIntent = buildGeofenceIntent(jobId, event, latitude, longitude, requestCode);
            geofenceClient.addGeofence(geoIntent, objectId,latitude,longitude, geoFenceRadius,requestCode);
        }
    }

    private Intent buildGeofenceIntent(String jobId, String event, double latitude, double longitude, int requestCode) {
        // GeofenceTransitionsIntentService receives the job, the event and the target coordinates
        // as extras.
        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        intent.putExtra("key_pref_job_id", jobId);
        intent.putExtra("key_pref_event_code", event);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        return intent;
    }

    private void stopGeofenceTransitions(int requestCode) {
        // Passes the request code and an intent for the same service class to a new client
        // instance.
        app.geofence.GeofenceManager geofenceClient = new app.geofence.GeofenceManager(this);
        Intent geoServiceIntent = new Intent(this, GeofenceTransitionsIntentService.class);
        geofenceClient.removeGeofences(requestCode, geoServiceIntent);
    }

    private void showCurrentJobPanel(Event currentEvent) {
        if (selectedJob != null) {
            // The sheet is rebuilt for each event. It wraps its content and has no scrollable
            // child, unlike the job list.
            rlBottomSheet.removeAllViews();
            setBottomSheetWrapContent(true);
            mLayout.setScrollableView(null);
            View view = View.inflate(this, R.layout.layout_bottom_current_job, rlBottomSheet);
            ivArrowIndication = view.findViewById(R.id.iv_arrow_indication);
            RelativeLayout rlBottomTitle = view.findViewById(R.id.rel_bottom_title);
            rlBottomTitle.setBackgroundColor(AppColors.primaryColor);
            rlBottomTitle.setOnClickListener(this);
            TextView tvCurrentWork = view.findViewById(R.id.tv_title);
            tvCurrentWork.setText(getResString(R.string.current_work_order));
            TextView ownerName = view.findViewById(R.id.tv_owner_name);
            Button btnJobAction = view.findViewById(R.id.btn_action);
            btnJobAction.setBackgroundColor(AppColors.actionColor);
            btnJobAction.setOnClickListener(this);
            String addressType = currentEvent.getAddressType();
            String recipientName = getEventHelper().getPartyName(addressType, selectedJob);
            String actionName = currentEvent.getActionName();
            // customerMobile and address are stored in fields because the row click handlers read
            // them after this method returns.
            customerMobile = selectedJob.getCustomerContactNo();
            address = getEventHelper().getAddress(addressType, selectedJob);
            Vehicle vehicle = getEventHelper().getVehicle(currentEvent.getVehicleType(), selectedJob);
            ownerName.setText(String.format("%s", recipientName));
            btnJobAction.setText(String.format("%s", actionName));
            String model = vehicle.getModel();
            String make = vehicle.getMake();
            String vinNumber = vehicle.getVehicleNumber();
            String scheduleTime = selectedJob.getScheduleTime();
            bindJobDetails(view, model, make, vinNumber, scheduleTime);
        }
        // The panel is expanded even when no job is set.
        expandPanel();
    }


    private void bindJobDetails(View view, String model, String make, String vinNumber, String scheduleTime) {
        RelativeLayout rlPhoneNumber = view.findViewById(R.id.rl_phone_number);
        rlPhoneNumber.setOnClickListener(this);
        RelativeLayout rlVehicleDetails = view.findViewById(R.id.rl_vehicle_details);
        RelativeLayout rlScheduleTime = view.findViewById(R.id.rl_schedule_time);
        RelativeLayout rlAddress = view.findViewById(R.id.rl_address);
        rlAddress.setOnClickListener(this);
        RelativeLayout rlDriverNotes = view.findViewById(R.id.rl_driver_notes);
        rlDriverNotes.setOnClickListener(this);
        TextView tvPhoneNumber = view.findViewById(R.id.tv_owner_contact_no);
        TextView tvVehicleDetails = view.findViewById(R.id.tv_vehicle_details);
        TextView tvScheduleTime = view.findViewById(R.id.tv_schedule_time);
        TextView tvAddress = view.findViewById(R.id.tv_address);
        // The phone row is hidden when the job has no contact number.
        if (customerMobile != null) {
            rlPhoneNumber.setVisibility(View.VISIBLE);
            tvPhoneNumber.setText(customerMobile);
        } else {
            rlPhoneNumber.setVisibility(View.GONE);
        }
        StringBuilder vehicleDetails = new StringBuilder();
        // Make and model are joined with " - ". For example, make Honda with model Civic gives
        // "Honda - Civic", Honda alone gives "Honda - ", Civic alone gives "Civic", and neither
        // hides the row.
        if (make != null) {
            vehicleDetails.append(make);
            vehicleDetails.append(" - ");
        }
        if (model != null) {
            vehicleDetails.append(model);
        }
        String vehiDetails = vehicleDetails.toString();
        if (vehiDetails != null && vehiDetails.length() > 0) {
            tvVehicleDetails.setText(vehiDetails);
        } else {
            rlVehicleDetails.setVisibility(View.GONE);
        }
        // The schedule row is always hidden, whatever scheduleTime holds.
        rlScheduleTime.setVisibility(View.GONE);
        if (address != null) {
            tvAddress.setText(AppUtils.formatAddress(address));
        } else {
            rlAddress.setVisibility(View.GONE);
        }
    }

    /**
     * Countdown started by startRetryTimer; cancelRetryTimer cancels it.
     */
    private CountDownTimer retryTimer;

    private void startRetryTimer(long length) {
        // Cancels any earlier timer and replaces any open progress dialog with a fresh one.
        cancelRetryTimer();
        dismissProgressDialog();
        if (!isFinishing()) {
            showProgressDialog();
        }
        // With 30000 ms and a 10 s step, CountDownTimer ticks at the start and then about every 10
        // s. The first tick that finds a connection cancels this timer and reloads. If none does,
        // onFinish reloads anyway and the offline view is shown.
        retryTimer = new CountDownTimer(length, 10 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                boolean isConnected = AppUtils.isNetworkAvailable(getApplicationContext());
                if (isConnected) {
                    cancelRetryTimer();
                    dismissProgressDialog();
                    loadInitialState();
                }
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
                loadInitialState();
            }
        }.start();
    }

    private void populateBottomJobs(boolean isJobData) {
        rlBottomSheet.removeAllViews();
        // A list of more than one job gets a fixed half-screen height so it can scroll; anything
        // smaller wraps its content.
        if (isJobData && (jobList != null && jobList.size() > 1)) {
            setBottomSheetWrapContent(false);
        } else {
            setBottomSheetWrapContent(true);
        }
        View view = View.inflate(this, R.layout.layout_bottom_jobs_list, rlBottomSheet);
        ivArrowIndication = view.findViewById(R.id.iv_arrow_indication);
        RelativeLayout rlBottomTitle = view.findViewById(R.id.rel_bottom_title);
        rlBottomTitle.setBackgroundColor(AppColors.primaryColor);
        rlBottomTitle.setOnClickListener(this);
        TextView tvAppTitle = view.findViewById(R.id.tv_title);
        TextView tvNoDataFound = view.findViewById(R.id.tv_no_data_found);
        tvNoDataFound.setVisibility(View.GONE);
        // Tapping the empty-state text runs the whole startup check again.
        tvNoDataFound.setOnClickListener(v -> loadInitialState());
        RecyclerView recyclerView = view.findViewById(R.id.rv_bottom_services);
        recyclerView.setVisibility(View.GONE);
        mLayout.setScrollableView(recyclerView);
        if (isJobData) {
            StringBuilder title = new StringBuilder();
            // The count is formatted into the title. For example, 1 gives " 1  Pending Work Order"
            // and 3 gives " 3  Pending Work Orders".
            title.append(" %d  Pending Work Order");
            if (jobList.size() > 1) {
                title.append("s");
            }
            tvAppTitle.setText(String.format(title.toString(), jobList.size()));
            recyclerView.setVisibility(View.VISIBLE);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
            ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new RecyclerTouchListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Each tap asks for confirmation before accepting the tapped job.
                    confirmAcceptJob(jobList.get(position));
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            }));
            if (jobList != null) {
                RecyclerView.Adapter mAdapter = new JobListAdapter(getApplicationContext(), jobList);
                recyclerView.setAdapter(mAdapter);
            }
        } else {
            tvAppTitle.setText("Pending Work Orders");
            // A non-null error means the server reported no appointments. It is used once and then
            // cleared, so the next empty view falls back to the generic text.
            if (error != null) {
                tvNoDataFound.setVisibility(View.VISIBLE);
                tvNoDataFound.setText(getResString(R.string.no_pending_jobs_msg) + " \n click to try again.");
                error = null;
            } else {
                tvNoDataFound.setVisibility(View.VISIBLE);
                tvNoDataFound.setText("Sorry, some thing went wrong. \n click to try again.");
            }
        }
        expandPanel();
    }

    private void setBottomSheetWrapContent(boolean isWrapContent) {
        // Half the screen height is what populateBottomJobs uses for lists longer than one job.
        if (isWrapContent) {
            rlBottomSheet.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            rlBottomSheet.getLayoutParams().height = screenHeight / 2;
        }
    }

    private void confirmAcceptJob(Job job) {
        new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setTitle(getResString(R.string.app_name))
                .setMessage(getResString(R.string.confirmation_msg))
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    final String jobType = job.getJobType();
                    // Accepting sends the first event of the job type's sequence under the
                    // accept_appointment tag. A job type with an empty sequence does nothing.
                    String[] eventArray = getEventHelper().getEventSequence(jobType);
                    if (eventArray != null && eventArray.length > 0) {
                        String event = eventArray[0];
                        String jobId = job.getId();
                        String mAction = "accept_appointment";
                        submitEvent(jobId, event, mAction, 0);
                    }
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                }).create().show();
    }

    private void onJobUpdated(Job job) {
        // The flags and the next event code come from the result map of JobEventManager.
        Map<String, Object> resultMap = getEventHelper().getEventParams(job);
        boolean isLastEvent = (boolean) resultMap.get("is_last_event");
        boolean isGeoFenceEnable = (boolean) resultMap.get("is_required_geo_fence");
        boolean isRequiredPod = (boolean) resultMap.get("is_required_pod");
        String eventCode = (String) resultMap.get("event_code");
        // Leaving an event that needed a geofence resets the pick-up alert flag, passes code 1011
        // to stopGeofenceTransitions, and marks the geofence as not added, so addGeofence will act
        // again for the next event.
        if (isGeoFenceEnable) {
            session.setBoolean("key_pref_is_sent_pick_up_alert", false);
            stopGeofenceTransitions(1011);
            session.setDestinationAlertAdded(false);
        }
        // The upload record is written and its upload started while selectedJob is still set,
        // before completeJob below clears it.
        if (isRequiredPod) {
            database.filesDao().updateProgress(selectedJob.getId(), eventCode, selectedJob.getCustomerName(), 1003);
            startUploadService(selectedJob.getId(), eventCode);
        }
        // The last event closes out the job and reloads the list. Any other event saves the job id
        // and draws the panel for the next event code.
        if (isLastEvent) {
            completeJob();
            fetchAppointments();
        } else {
            saveJobIdAndNotify();
            processEvent(selectedJob.getJobType(), eventCode);
        }
    }

    private void startUploadService(String jobId, String eventCode) {
        List<FilesUploadInfo> uploadFilesList = null;
        // With both ids, only that job's files for that event are read; otherwise every pending
        // file is. The service starts only when it is not already running and something is queued,
        // and null ids are passed on as extras.
        if (!TextUtils.isEmpty(jobId) && !TextUtils.isEmpty(eventCode)) {
            uploadFilesList = database.filesDao().getByKeys(jobId, eventCode);
        } else {
            uploadFilesList = database.filesDao().getPending();
        }
        if (!AppUtils.isServiceRunning(UploadFilesService.class, this)) {
            if (uploadFilesList != null && uploadFilesList.size() > 0) {
                Intent intent = new Intent(this, UploadFilesService.class);
                intent.putExtra("key_pref_job_id", jobId);
                intent.putExtra("key_pref_event_code", eventCode);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(intent);

                } else {
                    startService(intent);
                }
            }
        }
    }

    private void registerSyncReceiver() {
        // Shows the banner when a sync starts. It hides the banner on completion only when online,
        // so an offline device keeps showing it.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "com.sync_started":
                                setBannerVisible(true);
                                break;
                            case "com.sync_completed":
                                boolean isdataConnected = AppUtils.isNetworkAvailable(HomeActivity.this);
                                if (isdataConnected) {
                                    setBannerVisible(false);
                                }
                                break;

                        }
                    }
                }
            }
        };
        IntentFilter inSyncFilter = new IntentFilter();
        inSyncFilter.addAction("com.sync_started");
        inSyncFilter.addAction("com.sync_completed");
        registerReceiver(syncReceiver, inSyncFilter);
    }

    private void setBannerVisible(boolean visible) {
        // An empty message is set before the banner is dismissed.
        banner.setBackgroundColor(ContextCompat.getColor(this, R.color.custom_background));
        if (visible) {
            banner.setMessage(getResString(R.string.banner_message));
            banner.show();
        } else {
            banner.setMessage("");
            banner.dismiss();
        }
    }

    private String parseErrorMessage(String error) {
        // Returns the "message" field of a JSON error body. A null body, text that is not JSON, or
        // a missing field gives null.
        if (error != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(error);
                return json.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private void saveEventProperties(JobEventProperties response) {
        try {
            // Written as Gson JSON into the private event_properties.json, which is the same file
            // loadInitialState checks for. Any failure is only printed.
            String json = new GsonBuilder().create().toJson(response);
            FileOutputStream outputStream;
            outputStream = openFileOutput("event_properties.json", MODE_PRIVATE);
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
                outputStreamWriter.write(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleApiResponse(String request, Response response) {
        switch (request) {
            case "get_event_properties":
                JobEventProperties jobProperties = (JobEventProperties) response.body();
                // loadInitialState runs again now that the file should exist, which moves on to
                // the signed-in or signed-out path.
                saveEventProperties(jobProperties);
                loadInitialState();
                break;
            case "driver_sign_in":
            case "driver_sign_out":
                SignInOutResponse signInOutResponse = (SignInOutResponse) response.body();
                // The server's sign-in flag, not the requested one, decides the new state.
                boolean isSignedIn = signInOutResponse.getUser().isSignIn();
                session.setSignedIn(isSignedIn);
                session.setCurrentUser(signInOutResponse.getUser());
                updateSignInIcon();
                if (isSignedIn) {
                    loadInitialState();
                } else {
                    hidePanel();
                    // The ARGB value is black with alpha 0x99, about 60 percent opaque, dimming
                    // the screen behind the sign-off overlay.
                    int semi_transparent = 0x99000000;
                    rlSignOff.setBackgroundColor(semi_transparent);
                    rlSignOff.setVisibility(View.VISIBLE);
                    AppUtils.cancelSyncJob(getApplicationContext());
                    clearJobState();
                }
                break;
            case "user_appointments":
                JobsResponse responseObject = (JobsResponse) response.body();
                jobList = responseObject.getJobList();
                // findInProgressJob sets selectedJob when it returns true. A running job is
                // resumed from its latest event; otherwise the pending list is shown.
                boolean isJobRunning = findInProgressJob();
                if (isJobRunning) {
                    session.setJobId(selectedJob.getId());
                    toggleLocationService(true);
                    List<JobEvents> eventList = selectedJob.getEvents();
                    if (eventList != null) {
                        if (eventList.size() > 0) {
                            String latestEventCode = eventList.get(eventList.size() - 1).getEventStatus();
                            processEvent(selectedJob.getJobType(), latestEventCode);
                            saveJobIdAndNotify();
                        }
                    }
                } else {
                    populateBottomJobs(true);
                }
                break;
            case "accept_appointment":
                // Any earlier job state is cleared before the accepted job from the server becomes
                // selectedJob and its current event is drawn.
                clearJobState();
                toggleLocationService(true);
                JobModel jobModel = (JobModel) response.body();
                selectedJob = jobModel.getJob();
                saveJobIdAndNotify();
                String eventStatus = getEventHelper().getLastEventStatus(selectedJob);
                processEvent(selectedJob.getJobType(), eventStatus);
                break;
            case "refresh_token":
                TokenModel tokenModel = (TokenModel) response.body();
                // The new token is stored, and then only appointments, accept and update_event are
                // replayed; other tags are not resent. The accept replay uses selectedJob and its
                // type's first start event.
                AppUtils.saveToken(tokenModel, this);
                if (pendingRequest.equals("user_appointments")) {
                    fetchAppointments();
                } else if (pendingRequest.equals("accept_appointment") && selectedJob != null) {
                    final String jobType = selectedJob.getJobType();
                    String eventArr[] = getEventHelper().getEventSequence(jobType);
                    String event = eventArr[0];
                    String jobId = selectedJob.getId();
                    String mAction = "accept_appointment";
                    submitEvent(jobId, event, mAction, 0);
                } else if (pendingRequest.equals("update_event")) {
                    if (selectedJob != null) {
                        List<JobEvents> events = selectedJob.getEvents();
                        // The update is replayed with the current event's code and the photoCount
                        // kept in the field.
                        String currentEventStatus = events.get(events.size() - 1).getEventStatus();
                        Event currentEvent = getEventHelper().getNextEvent(selectedJob.getJobType(), currentEventStatus);
                        submitEvent(selectedJob.getId(), currentEvent.getCode(), "update_event", photoCount);
                    }
                }
                break;
            case "update_event":
                JobModel jobResponse = (JobModel) response.body();
                // The server's copy of the job replaces the local one before onJobUpdated reads
                // its events.
                selectedJob = jobResponse.getJob();
                onJobUpdated(selectedJob);
                break;
        }
    }

    private void submitEvent(String jobId, String eventCode, String requestFor, int photoCount) {
        // The location check comes first because buildRequestParams reads mLocation's coordinates.
        if (mLocation != null) {
            JsonObject body = buildRequestParams(eventCode, photoCount, true);
            callApi(apiService.changeJobEvent(session.getAccessToken(), jobId, body), request, requestFor);
        } else {
            Toast.makeText(this, getResString(R.string.location_permission_msg), Toast.LENGTH_SHORT).show();
        }
    }



    private JsonObject buildRequestParams(String eventStatus, int photoCount, boolean isOnline) {
        // Latitude and longitude are sent as strings. With isOnline set, device status is added,
        // and network_status is left out when the type is empty.
        JsonObject jsonParams = new JsonObject();
        jsonParams.addProperty("driver_id", session.getUserId());
        jsonParams.addProperty("event_status", eventStatus);
        jsonParams.addProperty("pictures_count", photoCount);
        jsonParams.addProperty("latitude", String.valueOf(mLocation.getLatitude()));
        jsonParams.addProperty("longitude", String.valueOf(mLocation.getLongitude()));
        if (isOnline) {
            jsonParams.addProperty("location_enabled", String.valueOf(AppUtils.isLocationEnabled(this)));
            String networkType = AppUtils.getNetworkType(this);
            if (!TextUtils.isEmpty(networkType)) {
                jsonParams.addProperty("network_status", "" + networkType);
            }
            jsonParams.addProperty("permission_enabled", String.valueOf(hasLocationPermission()));
            jsonParams.addProperty("battery_status", String.valueOf(AppUtils.getBatteryLevel(this)));
        }
        return jsonParams;
    }

    private boolean hasLocationPermission() {
        // Below Android M there are no runtime permissions, so the install-time grant is counted
        // as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean findInProgressJob() {
        // The first job with status "InProgress" wins. When none matches, false is returned and
        // selectedJob keeps its earlier value.
        if (jobList != null) {
            for (Job job : jobList) {
                String status = job.getStatus();
                switch (status) {
                    case "InProgress":
                        selectedJob = job;
                        return true;
                }
            }
        }
        return false;
    }
}
