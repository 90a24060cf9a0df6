/*
 * Part of the stand-in for Google Play services' geofencing (no class of this name in Play
 * services): receives the platform proximity alert of one geofence (an explicit broadcast with
 * action ACTION_PROXIMITY_ALERT and LocationManager.KEY_PROXIMITY_ENTERING filled in) and sends
 * the app's PendingIntent with the transition and the geofence's request id as fill-in extras,
 * for GeofencingEvent.fromIntent. Entering reports ENTER (or DWELL when only DWELL was asked
 * for); leaving reports EXIT when asked for. DWELL after the loitering delay has no platform
 * equivalent and is not sent separately.
 *
 * Manifest: <receiver android:name="com.google.android.gms.location.GeofenceProximityReceiver"
 * android:exported="false"> with an intent-filter for ACTION_PROXIMITY_ALERT.
 *
 * Runs whose host fires no proximity alerts (Robolectric's LocationManager does not) play the
 * location system with deliverLocation or fireAlert; both send the same alert PendingIntent the
 * platform would.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public class GeofenceProximityReceiver extends BroadcastReceiver {

    public static final String ACTION_PROXIMITY_ALERT = "com.google.android.gms.location.standin.PROXIMITY_ALERT";

    static final String EXTRA_TARGET = "com.google.android.gms.location.standin.TARGET";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.standin.REQUEST_ID";
    static final String EXTRA_TRANSITION_TYPES = "com.google.android.gms.location.standin.TRANSITION_TYPES";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_PROXIMITY_ALERT.equals(intent.getAction())
                || !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            return;
        }
        PendingIntent target = intent.getParcelableExtra(EXTRA_TARGET);
        String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        if (target == null || requestId == null) {
            return;
        }
        int types = intent.getIntExtra(EXTRA_TRANSITION_TYPES, 0);
        boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
        int transition;
        if (entering) {
            if ((types & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                transition = Geofence.GEOFENCE_TRANSITION_ENTER;
            } else if ((types & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
                transition = Geofence.GEOFENCE_TRANSITION_DWELL;
            } else {
                return;
            }
        } else if ((types & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
            transition = Geofence.GEOFENCE_TRANSITION_EXIT;
        } else {
            return;
        }
        try {
            target.send(context, 0, GeofencingEvent.transitionIntent(transition, requestId));
        } catch (PendingIntent.CanceledException e) {
            // the app dropped its PendingIntent: the geofence has no one left to tell
            synchronized (GeofencingClient.REGISTRY) {
                GeofencingClient.REGISTRY.remove(requestId);
            }
        }
    }

    /**
     * Run hook: plays the platform's proximity check for a new fix. For every registered,
     * unexpired geofence whose inside/outside state changes with this fix, sends its alert
     * (entering or leaving). The first fix inside a geofence counts as entering; the first fix
     * outside sends nothing. Under Robolectric the alert broadcast, and so the app's
     * PendingIntent, is handled when the main looper runs.
     */
    public static void deliverLocation(Context context, Location location) {
        GeofencingClient.claimRegistry(GeofencingClient.appContext(context));
        List<Object[]> toSend = new ArrayList<>();
        synchronized (GeofencingClient.REGISTRY) {
            for (GeofencingClient.Registration r : GeofencingClient.REGISTRY.values()) {
                if (r.expired()) {
                    continue;
                }
                float[] distance = new float[1];
                Location.distanceBetween(r.geofence.latitude, r.geofence.longitude,
                        location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= r.geofence.radius;
                Boolean before = r.inside;
                r.inside = inside;
                if (inside ? !Boolean.TRUE.equals(before) : Boolean.TRUE.equals(before)) {
                    toSend.add(new Object[] {r.alert, inside});
                }
            }
        }
        for (Object[] s : toSend) {
            send(context, (PendingIntent) s[0], (Boolean) s[1]);
        }
    }

    /** Run hook: sends the alert of the registered geofence with this id; false if there is none. */
    public static boolean fireAlert(Context context, String requestId, boolean entering) {
        GeofencingClient.claimRegistry(GeofencingClient.appContext(context));
        PendingIntent alert;
        synchronized (GeofencingClient.REGISTRY) {
            GeofencingClient.Registration r = GeofencingClient.REGISTRY.get(requestId);
            if (r == null || r.expired()) {
                return false;
            }
            r.inside = entering;
            alert = r.alert;
        }
        return send(context, alert, entering);
    }

    /** Run hook: the request ids of the registered, unexpired geofences, in the order added. */
    public static List<String> registeredRequestIds(Context context) {
        GeofencingClient.claimRegistry(GeofencingClient.appContext(context));
        List<String> ids = new ArrayList<>();
        synchronized (GeofencingClient.REGISTRY) {
            for (GeofencingClient.Registration r : GeofencingClient.REGISTRY.values()) {
                if (!r.expired()) {
                    ids.add(r.geofence.requestId);
                }
            }
        }
        return ids;
    }

    private static boolean send(Context context, PendingIntent alert, boolean entering) {
        try {
            alert.send(context, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
