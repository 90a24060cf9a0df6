/*
 * Stand-in for Google Play services' GeofencingEvent: reads a geofence transition out of the
 * Intent that the geofencing stand-in delivered to the app's PendingIntent (fill-in extras put
 * there by GeofenceProximityReceiver). An Intent without them reads as an error event
 * (CommonStatusCodes.ERROR), so a caller that checks hasError() stops there.
 */
package com.google.android.gms.location;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeofencingEvent {

    // Fill-in extras of a delivered transition (stand-in names).
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.standin.GEOFENCE_TRANSITION";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.standin.GEOFENCE_REQUEST_IDS";
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.standin.GEOFENCE_ERROR_CODE";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** The event in the intent, or null for a null intent. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        int error = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        if (error != -1) {
            return new GeofencingEvent(error, -1, null);
        }
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (transition == -1 || ids == null || ids.length == 0) {
            return new GeofencingEvent(CommonStatusCodes.ERROR, -1, null);
        }
        List<Geofence> fences = new ArrayList<>();
        for (String id : ids) {
            fences.add(geofenceFor(id, transition));
        }
        return new GeofencingEvent(-1, transition, Collections.unmodifiableList(fences));
    }

    /** Fill-in extras for a transition of the given geofences (used by GeofenceProximityReceiver). */
    static Intent transitionIntent(int transition, String... requestIds) {
        return new Intent()
                .putExtra(EXTRA_TRANSITION, transition)
                .putExtra(EXTRA_REQUEST_IDS, requestIds);
    }

    // The registered geofence with this id, or (when it has been removed since) one that only
    // carries the id.
    private static Geofence geofenceFor(String id, int transition) {
        synchronized (GeofencingClient.REGISTRY) {
            GeofencingClient.Registration r = GeofencingClient.REGISTRY.get(id);
            if (r != null) {
                return r.geofence;
            }
        }
        return new CircularGeofence(id, 0d, 0d, 0f, Geofence.NEVER_EXPIRE, transition, 0);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** A GeofenceStatusCodes value when hasError(), else -1. */
    public int getErrorCode() {
        return errorCode;
    }

    /** One of Geofence.GEOFENCE_TRANSITION_*, or -1 for an error event. */
    public int getGeofenceTransition() {
        return transition;
    }

    /** The geofences the transition is about (never empty), or null for an error event. */
    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
