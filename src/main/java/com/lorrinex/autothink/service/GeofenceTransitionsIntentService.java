/*
 * Handles geofence transition intents for a job. It reads the job id, event code and optional
 * start coordinates from the extras. On an enter or dwell transition it asks SyncDataToServer,
 * with call type 3, to send an alert. The distance sent is the straight-line distance from the
 * start point to the LocationTracker's current position, or 0 when either one is unknown. Once the
 * flag key_pref_is_sent_pick_up_alert is set, later transitions start nothing, and geofence errors
 * are only logged.
 */
package com.lorrinex.autothink.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.util.LocationTracker;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG =
            GeofenceTransitionsIntentService.class.getSimpleName();

    /**
     * IntentService runs onHandleIntent on a worker thread, and TAG is the name given to that
     * thread.
     */
    public GeofenceTransitionsIntentService() {
        super(TAG);
    }

    private LocationTracker locationTracker;
    private SessionManager prefs;

    @Override
    protected void onHandleIntent(Intent intent) {
        prefs = SessionManager.getInstance(getApplicationContext());
        locationTracker = new LocationTracker(getApplicationContext());
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        String jobId = intent.getStringExtra("key_pref_job_id");
        String eventCode = intent.getStringExtra("key_pref_event_code");
        double startLat = intent.getDoubleExtra("latitude", 0);
        double startLong = intent.getDoubleExtra("longitude", 0);
        Location startLocation = null;
        // A start point is built only when both coordinates are set (not 0). Otherwise distance
        // stays 0.
        if (startLat != 0 && startLong != 0) {
            startLocation = new Location("");
            startLocation.setLatitude(startLat);
            startLocation.setLongitude(startLong);
        }

        // On error nothing is sent; the error is logged.
        if (geofencingEvent.hasError()) {
            String errorMessage = "" + getErrorMessage(geofencingEvent.getErrorCode());
            Log.e(TAG, errorMessage);
            return;
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            // Exit transitions fall through and send nothing.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                Location lastLocation = null;
                // A latitude of exactly 0 is taken to mean no position yet, so no current location
                // is read.
                if (locationTracker != null && locationTracker.getLatitude() != 0d) {
                    lastLocation = locationTracker.getLocation();
                }
                int distance = 0;
                if (lastLocation != null && startLocation != null) {
                    // distanceTo gives metres as a float and the cast truncates, so 1523.8 becomes
                    // 1523. The value is then sent as a String.
                    distance = (int) startLocation.distanceTo(lastLocation);
                }

                // Get the geofences that were triggered. A single event can trigger
                // multiple geofences.
                Geofence geo = geofencingEvent.getTriggeringGeofences().get(0);

                Intent serviceIntent = new Intent(this, SyncDataToServer.class);
                serviceIntent.putExtra("key_api_call_type", 3);
                serviceIntent.putExtra("key_pref_job_id", jobId);
                serviceIntent.putExtra("distance", String.valueOf(distance));
                serviceIntent.putExtra("notification_type", eventCode);
                // The flag is set before the service starts, so any later transition sees it and
                // does not start a second alert. Nothing in this class clears the flag.
                boolean isSentForPickup = prefs.getBooleanValue("key_pref_is_sent_pick_up_alert");
                if (!isSentForPickup) {
                    prefs.setBoolean("key_pref_is_sent_pick_up_alert", true);
                    startService(serviceIntent);
                }
            }

        }

    }


    /**
     * Maps the three listed GeofenceStatusCodes to short text; any other code becomes geofence
     * error.
     */
    private String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "geofence too many_geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "geofence too many pending_intents";
            default:
                return "geofence error";
        }


    }

}
