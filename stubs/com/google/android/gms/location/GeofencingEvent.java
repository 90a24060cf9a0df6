/*
 * Stand-in for Google Play services' GeofencingEvent: reads a geofence transition out of the
 * Intent that the geofencing stand-in delivered to the app's PendingIntent (the geofence's
 * request id, a fill-in extra put there by GeofenceProximityReceiver). The stand-in reports
 * entering only, so every delivered transition is GEOFENCE_TRANSITION_ENTER. An Intent without
 * the extra reads as an error event (CommonStatusCodes.ERROR), so a caller that checks
 * hasError() stops there.
 */
package com.google.android.gms.location;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.Collections;
import java.util.List;

public class GeofencingEvent {

    // Fill-in extra of a delivered transition (stand-in name).
    private static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.standin.GEOFENCE_REQUEST_ID";

    private final String requestId; // null for an error event

    private GeofencingEvent(String requestId) {
        this.requestId = requestId;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return new GeofencingEvent(intent.getStringExtra(EXTRA_REQUEST_ID));
    }

    /** Fill-in extras for entering the geofence with the request id (used by GeofenceProximityReceiver). */
    static Intent transitionIntent(String requestId) {
        return new Intent().putExtra(EXTRA_REQUEST_ID, requestId);
    }

    public boolean hasError() {
        return requestId == null;
    }

    /** CommonStatusCodes.ERROR when hasError(), else -1. */
    public int getErrorCode() {
        return hasError() ? CommonStatusCodes.ERROR : -1;
    }

    /** Geofence.GEOFENCE_TRANSITION_ENTER, or -1 for an error event. */
    public int getGeofenceTransition() {
        return hasError() ? -1 : Geofence.GEOFENCE_TRANSITION_ENTER;
    }

    /**
     * The geofence the transition is about, or null for an error event. It carries the request id
     * only; the region does not travel in the Intent.
     */
    public List<Geofence> getTriggeringGeofences() {
        return hasError() ? null : Collections.singletonList(new Geofence(requestId, 0d, 0d, 0f));
    }
}
