/*
 * Part of the stand-in for Google Play services' geofencing (no class of this name in Play
 * services): receives the platform proximity alert of one geofence (an explicit broadcast with
 * action ACTION_PROXIMITY_ALERT and LocationManager.KEY_PROXIMITY_ENTERING filled in) and, when
 * it says entering, sends the app's PendingIntent with the geofence's request id as a fill-in
 * extra, for GeofencingEvent.fromIntent, which reads it as an ENTER transition. Leaving reports
 * nothing, and DWELL after the loitering delay has no platform equivalent and is not sent.
 *
 * Manifest: <receiver android:name="com.google.android.gms.location.GeofenceProximityReceiver"
 * android:exported="false"> with an intent-filter for ACTION_PROXIMITY_ALERT.
 *
 * Runs whose host fires no proximity alerts (Robolectric's LocationManager does not) play the
 * location system with deliverLocation, which sends the same alert PendingIntent the platform
 * would, and read the registered geofences with registeredRequestIds.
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

    static final String ACTION_PROXIMITY_ALERT = "com.google.android.gms.location.standin.PROXIMITY_ALERT";
    static final String EXTRA_TARGET = "com.google.android.gms.location.standin.TARGET";
    static final String EXTRA_REQUEST_ID = "com.google.android.gms.location.standin.REQUEST_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
            return;
        }
        PendingIntent target = intent.getParcelableExtra(EXTRA_TARGET);
        send(context, target, GeofencingEvent.transitionIntent(intent.getStringExtra(EXTRA_REQUEST_ID)));
    }

    /**
     * Run hook: plays the platform's proximity check for a new fix. Every registered geofence
     * the fix moves into gets its entering alert (the first fix inside counts as moving in);
     * leaving only updates the geofence's state. Under Robolectric the alert broadcast, and so
     * the app's PendingIntent, is handled when the main looper runs.
     */
    public static void deliverLocation(Context context, Location location) {
        GeofencingClient.claimRegistry(context);
        List<PendingIntent> entered = new ArrayList<>();
        synchronized (GeofencingClient.REGISTRY) {
            for (GeofencingClient.Registration r : GeofencingClient.REGISTRY.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(r.geofence.latitude, r.geofence.longitude,
                        location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= r.geofence.radius;
                if (inside && !r.inside) {
                    entered.add(r.alert);
                }
                r.inside = inside;
            }
        }
        for (PendingIntent alert : entered) {
            send(context, alert, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
        }
    }

    /** Run hook: the request ids of the registered geofences, in the order added. */
    public static List<String> registeredRequestIds(Context context) {
        GeofencingClient.claimRegistry(context);
        synchronized (GeofencingClient.REGISTRY) {
            return new ArrayList<>(GeofencingClient.REGISTRY.keySet());
        }
    }

    private static void send(Context context, PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            // dropped meanwhile (geofence removed, or the app cancelled its PendingIntent)
        }
    }
}
