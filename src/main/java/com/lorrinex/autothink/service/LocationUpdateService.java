/*
 * Runs as a sticky started service that listens for location fixes and either records them as job
 * tracks or reports the driver's latest position. Fixes arrive in onLocationChanged: with a job in
 * the session, accurate fixes at least minDistanceMeters from the last saved point become track
 * rows with status 1000; with no job, the fix is posted at once. Two handler loops run alongside:
 * gpsRunnable logs status and moves rows from 1000 to 1001 before uploading them, and
 * trackingRunnable resends the last fix. Replies return through onResponse and onFailure, keyed by
 * an action string, which delete sent rows, retry after a token refresh, or put rows back to 1000.
 */
package com.lorrinex.autothink.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.lorrinex.autothink.App;
import com.lorrinex.autothink.dao.TrackDao;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.TrackEntity;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.network.ApiService;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.RetrofitClients;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.DateUtils;
import com.lorrinex.autothink.util.EventLogger;
import com.lorrinex.autothink.util.PrefKeys;
import com.google.android.gms.location.LocationRequest;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonObject;

import app.location.LocationListener;
import app.location.LocationPermissionHelper;
import app.location.LocationTracker;
import app.permission.PermissionCallback;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Foreground service that captures GPS fixes, stores job tracks locally and uploads them. Track
 * status codes: 1000 not yet sent (or failed, to be sent again), 1001 being sent. While a job is
 * set, fixes go to the local track table; without a job, only the latest fix is sent and the
 * service stops itself.
 */
public class LocationUpdateService extends Service implements PermissionCallback, LocationListener, ApiCallback {
    private final String logTag = LocationUpdateService.class.getName();
    /**
     * pendingAction holds the action whose call got a 401, so a successful refresh_token can
     * repeat it; jobId is the job whose tracks are being synced, set by gpsRunnable from the
     * session's update job id and cleared once no rows remain.
     */
    private String pendingAction, driverId, jobId;
    private SessionManager preferences;
    /**
     * Read from remote config in onCreate, with fallbacks of 3 minutes, 300 metres and 5 minutes
     * when the config value is 0.
     */
    private long gpsIntervalMs, minDistanceMeters, trackingIntervalMs;
    /**
     * Most recent fix with non-zero coordinates; sendLastKnownLocation reads it, so
     * trackingRunnable checks it for null first.
     */
    private Location lastLocation;
    private AppDataBase database;
    private EventLogger eventLogger;
    private Handler gpsHandler, trackingHandler;
    private LocationTracker locationTracker;
    private TrackDao trackDao;
    private ApiService apiService;
    private TimedCallback apiHelper;
    /**
     * Periodic job pass: logs GPS and permission state, syncs tracks for the job that last stored
     * one, and re-posts itself only while the session has a job, so the loop ends once the job is
     * cleared.
     */
    private final Runnable gpsRunnable = new Runnable() {
        @Override
        public void run() {
            String updateJobId = preferences.getUpdateJobId();
            String jobId = preferences.getJobId();
            boolean isGps = LocationUpdateService.isGpsEnabled(getApplicationContext());
            boolean isPermission = LocationUpdateService.this.hasLocationPermission();
            LocationUpdateService.this.logStatus(updateJobId, isGps, isPermission);
            // The update job id is written by updateUserLocation when a track is stored; while it
            // is non-null each pass syncs that job's rows, even if the session's job is already
            // empty.
            if (updateJobId != null) {
                LocationUpdateService.this.jobId = updateJobId;
                LocationUpdateService.this.syncLocalTracks();
            }
            if (!TextUtils.isEmpty(jobId)) {
                // Removing before posting keeps at most one pending copy of this runnable on the
                // handler.
                LocationUpdateService.this.gpsHandler.removeCallbacks(this);
                LocationUpdateService.this.gpsHandler.postDelayed(this, LocationUpdateService.this.gpsIntervalMs);
            }
        }

    };
    /**
     * Resends the last fix every trackingIntervalMs whatever the job state; it always re-posts
     * itself and stops only when onDestroy removes it.
     */
    private final Runnable trackingRunnable = new Runnable() {
        @Override
        public void run() {
            if (lastLocation != null) {
                LocationUpdateService.this.sendLastKnownLocation();
            }
            LocationUpdateService.this.trackingHandler.removeCallbacks(this);
            LocationUpdateService.this.trackingHandler.postDelayed(this, LocationUpdateService.this.trackingIntervalMs);
        }
    };

    /**
     * Checks only the GPS provider, not network location, and its result feeds the status log
     * only.
     */
    private static boolean isGpsEnabled(Context context) {
        return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = SessionManager.getInstance(getApplicationContext());
        // On Android O and later the service is promoted to the foreground with notification id 1,
        // whose text shows whether a job is in progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (TextUtils.isEmpty(preferences.getJobId())) {
                startForeground(1, AppUtils.buildForegroundNotification(LocationUpdateService.this, ""));
            } else {
                startForeground(1, AppUtils.buildForegroundNotification(LocationUpdateService.this, "Job is in progress."));
            }
        }
        eventLogger = new EventLogger(getApplicationContext());
        apiService = RetrofitClients.getInstance(AppUrls.apiBaseUrl).create(ApiService.class);
        apiHelper = new TimedCallback(this, eventLogger);
        database = AppDataBase.getInstance(getApplicationContext());
        FirebaseRemoteConfig remoteConfig = ((App) getApplicationContext()).remoteConfig;
        // The driver tracks interval feeds trackingIntervalMs, the job tracks distance feeds
        // minDistanceMeters and the job tracks update interval feeds gpsIntervalMs.
        trackingIntervalMs = remoteConfig.getLong(PrefKeys.driverTracksFetchingInterval);
        minDistanceMeters = (int) remoteConfig.getLong(PrefKeys.jobTracksFetchingDistance);
        gpsIntervalMs = remoteConfig.getLong(PrefKeys.jobTracksUpdateInterval);
        // A 0 from remote config falls back to 300000 ms here, 300 m and 180000 ms below.
        if (trackingIntervalMs == 0L) {
            trackingIntervalMs = 5 * 60 * 1000; // 5 min
        }
        if (minDistanceMeters == 0L) {
            minDistanceMeters = 300;
        }

        if (gpsIntervalMs == 0L) {
            gpsIntervalMs = 3 * 60 * 1000; // 3 min
        }
        trackDao = database.trackDao();
        driverId = preferences.getUserId();
        // Both Handlers use the looper of the thread running onCreate, the main thread, so the
        // runnables and the DAO calls they trigger run there.
        gpsHandler = new Handler();
        // The first passes of both loops run one interval after creation, not immediately.
        gpsHandler.postDelayed(gpsRunnable, gpsIntervalMs);
        trackingHandler = new Handler();
        trackingHandler.postDelayed(trackingRunnable, trackingIntervalMs);
        if (!TextUtils.isEmpty(preferences.getJobId())) {
            eventLogger.logServiceStatus(preferences.getJobId(), true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        boolean hasPermission = new LocationPermissionHelper(this, this).hasLocationPermission();
        // A new tracker is built on every start command; an earlier one stops its updates first.
        if (locationTracker != null) {
            locationTracker.removeLocationUpdates();
        }
        // This service is passed as the LocationListener, so fixes arrive in onLocationChanged.
        locationTracker = new LocationTracker(getApplicationContext(), 5000L, 5000L, minDistanceMeters, LocationRequest.PRIORITY_HIGH_ACCURACY, false, this);
        // Without fine location permission or with location turned off, the service stops and the
        // tracker built above is never started.
        if (!hasPermission || !locationTracker.isLocationEnabled()) {
            stopSelf();
            return Service.START_STICKY;
        }

        // A signed-out user is sent to the login screen after the service stops.
        if (!preferences.isSignedIn()) {
            stopSelf();
            AppUtils.redirectToLogin(getApplicationContext());
            return Service.START_STICKY;
        }

        locationTracker.start(); // Start tracking
        return Service.START_STICKY;
    }

    @Override
    public void onPermissionsDenied(int requestCode, ArrayList<String> permissions) {
    }

    @Override
    public void onPermissionRequestFinished(int requestCode) {
    }

    @Override
    public void onPermissionRationaleRequired(int requestCode) {
    }

    @Override
    public void onLocationChanged(Location loc) {
        String jobId = preferences.getJobId();
        // A zero latitude or longitude marks a fix as invalid. With no job the fix is sent at
        // once; with a job only fixes reporting accuracy under 100 m go on to the distance check,
        // so a 45 m fix is checked while a 150 m fix, or one without accuracy, is only logged as
        // track_non_accurate.
        if (loc != null && loc.getLatitude() != 0 && loc.getLongitude() != 0) {
            lastLocation = loc;
            if (TextUtils.isEmpty(jobId)) {
                LocationUpdateService.this.sendLastKnownLocation();
            } else if (loc.hasAccuracy() && loc.getAccuracy() < 100) {
                LocationUpdateService.this.updateUserLocation(jobId, loc);
            } else {
                eventLogger.logTracking(loc.getAccuracy(), loc.getSpeed(), "track_non_accurate", loc.getProvider());
            }
        } else {
            // An invalid fix with no job ends the service; with a job it keeps waiting for the
            // next fix.
            if (TextUtils.isEmpty(jobId)) {
                stopSelf();
            }
        }
    }

    @Override
    public void onLocationFailed() {
    }

    @Override
    public void onSettingsResolved() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both loops are cancelled here; otherwise they would keep firing on the main thread's
        // handler after the service is gone.
        gpsHandler.removeCallbacks(gpsRunnable);
        trackingHandler.removeCallbacks(trackingRunnable);
        if (locationTracker != null) {
            locationTracker.removeLocationUpdates();
        }

        if (!TextUtils.isEmpty(preferences.getJobId())) {
            eventLogger.logServiceStatus(preferences.getJobId(), false);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stores a row only when isNewLocation accepts the fix; the saved point then moves to this
     * fix, so distance is measured from the last stored track, not the last fix. Setting the
     * update job id lets gpsRunnable pick this job up for syncing.
     */
    private void updateUserLocation(String jobId, Location loc) {
        if (this.isNewLocation(loc)) {
            eventLogger.logTracking(loc.getAccuracy(), loc.getSpeed(), "track_captured", loc.getProvider());
            saveLastLocation(loc);
            preferences.setUpdateJobId(jobId);
            TrackEntity track = buildTrackEntity(this.driverId, jobId, String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()));
            trackDao.insert(track);
            if (eventLogger != null) {
                eventLogger.logSavedTrack(loc, track.getLocationID());
            }
        } else {
            eventLogger.logTracking(loc.getAccuracy(), loc.getSpeed(), "track_same_location", loc.getProvider());
        }
    }

    /**
     * Builds a row with a fresh id, the current time formatted as UTC and status 1000; coordinates
     * are kept as the decimal strings from String.valueOf.
     */
    private static TrackEntity buildTrackEntity(String driverId, String jobId, String latitude, String longitude) {
        TrackEntity track = new TrackEntity();
        track.setLocationID(AppUtils.generateId());
        track.setDate_time(DateUtils.formatUtcTimestamp(Calendar.getInstance().getTime()));
        track.setDriverId(driverId);
        track.setJobId(jobId);
        track.setLatitude(latitude);
        track.setLongitude(longitude);
        track.setLocationUpdateStatus(1000); // not yet sent
        return track;
    }

    /**
     * With no saved point (either coordinate 0) every fix counts as new. Otherwise it must be at
     * least minDistanceMeters away: with the default 300, a fix 299 m from the saved point is
     * logged as track_same_location and one 300 m away is stored.
     */
    private boolean isNewLocation(Location loc) {
        double prevLat = preferences.getDouble("key_updated_latitude");
        double prevLon = preferences.getDouble("key_updated_longitude");
        if (prevLat == 0 || prevLon == 0) {
            return true;
        }
        Location prevLocation = new Location("");
        prevLocation.setLatitude(prevLat);
        prevLocation.setLongitude(prevLon);
        return LocationUpdateService.this.isFarEnough(prevLocation, loc);
    }

    /**
     * Sends every row of jobId already at 1001 in one request, so rows must be moved to 1001
     * first, as syncLocalTracks does. Offline or with no such rows, no call is made and the rows
     * keep status 1001.
     */
    private void uploadPendingTracks() {
        List<TrackEntity> tracks = this.trackDao.getByAppointmentAndStatus(jobId, 1001);
        if (AppUtils.isNetworkAvailable(getApplicationContext()) && tracks != null && tracks.size() > 0) {
            JsonObject requestBody = TrackEntity.toRequestBody(tracks, driverId);
            this.dispatchCall(apiService.sendLocationTracking(preferences.getAccessToken(), jobId, requestBody), "update_current_running_job_location");
        }
    }

    private void saveLastLocation(Location loc) {
        if (loc != null) {
            preferences.setDouble("key_updated_latitude", loc.getLatitude());
            preferences.setDouble("key_updated_longitude", loc.getLongitude());
        }
    }

    /**
     * Runtime permissions begin at API 23 (M); below it hasLocationPermission returns true without
     * checking.
     */
    private boolean needsRuntimePermission() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
    }

    private boolean hasLocationPermission() {
        return !this.needsRuntimePermission() || androidx.core.content.ContextCompat.checkSelfPermission(this.getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Moves every 1000 row of jobId to 1001, then uploadPendingTracks sends all 1001 rows of the
     * job, including any left from an earlier pass. Rows stored later stay at 1000 for the next
     * pass; offline, nothing changes.
     */
    private void syncLocalTracks() {
        List<TrackEntity> tracks = this.trackDao.getByAppointmentAndStatus(jobId, 1000);
        if (tracks != null && tracks.size() > 0 && AppUtils.isNetworkAvailable(getApplicationContext())) {
            // mark as being sent
            this.trackDao.updateStatusByLocationIds(AppUtils.toLocationIds(tracks), 1001);
            this.uploadPendingTracks();
        }
    }

    /**
     * Posts lastLocation, which must be non-null here, as a list with longitude first and latitude
     * second, plus the driver id. With no job, location updates are removed first, since this
     * single send is the service's remaining work and its success reply stops the service.
     */
    private void sendLastKnownLocation() {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            if (TextUtils.isEmpty(preferences.getJobId())) {
                locationTracker.removeLocationUpdates();
            }
            List<Double> latlng = new ArrayList<>();
            latlng.add(lastLocation.getLongitude());
            latlng.add(lastLocation.getLatitude());
            Map<String, Object> params = new HashMap<>();
            params.put("location", latlng);
            params.put("driver_id", driverId);
            dispatchCall(apiService.sendDriverLatestLocations(preferences.getAccessToken(), params), "user_last_known_location");
        } else if (TextUtils.isEmpty(preferences.getJobId())) {
            // Offline with only a last-known send to make and no job, the service gives up and
            // stops; a running job keeps it tracking.
            stopSelf();
        }
    }

    /**
     * Trades the stored refresh token for new tokens using the client credentials; the reply comes
     * back under action refresh_token.
     */
    private void refreshToken() {
        this.dispatchCall(this.apiService.refreshToken(AppUrls.Credentials.clientId, AppUrls.Credentials.clientSecret, this.preferences.getRefreshToken(), "refresh_token"), "refresh_token");
    }

    /**
     * Offline, the call is dropped with no callback; otherwise TimedCallback, built in onCreate
     * with this service as its ApiCallback, gets the call and its action string.
     */
    private void dispatchCall(Call call, String action) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            this.apiHelper.enqueue(call, action);
        }
    }

    /**
     * True when the distance is at least minDistanceMeters, so a distance exactly at the threshold
     * counts as far enough.
     */
    private boolean isFarEnough(Location loc, Location newloc) {
        return !(loc.distanceTo(newloc) < minDistanceMeters);
    }

    /**
     * Builds a one-line summary of job id, GPS flag, permission flag and a local yyyyMMdd_HHmmss
     * stamp; a null job id appears as the text null.
     */
    private void logStatus(String jobId, boolean isGps, boolean isPermission) {
        String trackInfo = "";
        trackInfo += jobId;
        trackInfo += (" GPS: " + isGps);
        trackInfo += (" Perm: " + isPermission);
        trackInfo += (" " + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
        eventLogger.logBackgroundLocation(jobId, isGps, isPermission, trackInfo);
    }

    /**
     * A network-level failure is logged, then handled like an error response, so in-flight track
     * rows go back to 1000.
     */
    @Override
    public void onFailure(Call call, Throwable t, String action) {
        this.eventLogger.logApiError(call, 0, t, null, true);
        this.handleActionFailure(action);
    }

    /**
     * Routes by action. A successful track upload deletes the 1001 rows and syncs again if new
     * 1000 rows appeared meanwhile, else clears jobId. A 401 on any other call stores the action
     * and refreshes the token, and the refresh success repeats a track upload or last-location
     * send; a 401 or 400 on the refresh itself ends the session and opens login.
     */
    @Override
    public void onResponse(Call call, Response response, String action) {
        if (response.isSuccessful()) {
            if (action.equalsIgnoreCase("update_current_running_job_location")) {
                List<TrackEntity> tracks = this.trackDao.getByAppointmentAndStatus(this.jobId, 1001);
                if (tracks != null && tracks.size() > 0) {
                    this.trackDao.deleteByAppointmentAndStatus(this.jobId, 1001);
                    // Rows stored while the request was in flight are still at 1000; they start
                    // another pass at once instead of waiting for gpsRunnable.
                    List<TrackEntity> pendingTrack = this.trackDao.getByAppointmentAndStatus(this.jobId, 1000);
                    if (pendingTrack != null && pendingTrack.size() > 0) {
                        this.syncLocalTracks();
                    } else {
                        // Clearing jobId leaves the next sync to gpsRunnable, which sets it again
                        // from the update job id.
                        jobId = null;
                    }
                } else {
                    jobId = null;
                }
            } else if (action.equalsIgnoreCase("user_last_known_location")) {
                // With no job, the delivered fix becomes the saved point and the service's work is
                // done.
                if (TextUtils.isEmpty(preferences.getJobId())) {
                    saveLastLocation(lastLocation);
                    stopSelf();
                }
            } else if (action.equalsIgnoreCase("refresh_token")) {
                AppUtils.saveToken((TokenModel) response.body(), this);
                if (this.pendingAction.equals("update_current_running_job_location")) {
                    this.uploadPendingTracks();
                } else if (this.pendingAction.equals("user_last_known_location")) {
                    sendLastKnownLocation();
                }
            }
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (action.equalsIgnoreCase("refresh_token")) {
                AppUtils.clearSession(this);
                stopSelf();
                AppUtils.redirectToLogin(getApplicationContext());
            } else {
                this.pendingAction = action;
                this.refreshToken();
            }
        } else {
            // Besides the session reset on a 400 refresh, every other error goes through the same
            // handling as onFailure.
            if (action.equalsIgnoreCase("refresh_token") && response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
                AppUtils.clearSession(this);
                stopSelf();
                AppUtils.redirectToLogin(getApplicationContext());
            }
            this.handleActionFailure(action);
            // The error body is read only for the log; any failure reading it is ignored.
            try {
                this.eventLogger.logApiError(call, response.code(), null, response.errorBody().string(), false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Failures of other actions, refresh_token among them, change nothing here; any exception from
     * the DAO or a null action is caught and printed.
     */
    private void handleActionFailure(String action) {
        try {
            if (action.equalsIgnoreCase("user_last_known_location")) {
                // A running job keeps the service tracking.
                if (TextUtils.isEmpty(preferences.getJobId())) {
                    stopSelf();
                }
            } else if (action.equalsIgnoreCase("update_current_running_job_location")) {
                // In-flight rows go back to 1000, so the next sync pass sends them again.
                List<TrackEntity> tracks = this.trackDao.getByAppointmentAndStatus(this.jobId, 1001);
                // mark as not yet sent
                this.trackDao.updateStatusByLocationIds(AppUtils.toLocationIds(tracks), 1000);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
