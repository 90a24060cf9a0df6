/*
 * Stand-in for Google Play services' GeofenceStatusCodes: the geofencing error codes, with their
 * published values (compile-time constants, since callers switch on them).
 */
package com.google.android.gms.location;

public final class GeofenceStatusCodes {

    /** Geofencing is not available now (e.g. location is off). */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    /** The app has registered too many geofences. */
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    /** The app has given too many PendingIntents to addGeofences. */
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceStatusCodes() {
    }
}
