/*
 * Stand-in for Google Play services' GeofencingClient: geofences through
 * LocationManager.addProximityAlert. A platform proximity alert only says "entering" or not, so
 * each geofence gets its own alert PendingIntent aimed at GeofenceProximityReceiver, carrying the
 * geofence's request id and the caller's PendingIntent; the receiver forwards an entering alert
 * to the caller's PendingIntent with a fill-in extra that GeofencingEvent.fromIntent reads.
 * As in Play services a request id is unique: adding it again replaces the earlier geofence.
 * The registered geofences are also kept in memory for GeofenceProximityReceiver's run hooks.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {

    /** One registered geofence: what it is, whom to tell, and the platform alert behind it. */
    static final class Registration {
        final Geofence geofence;
        final PendingIntent target;
        final PendingIntent alert;
        boolean inside; // last state seen by GeofenceProximityReceiver.deliverLocation

        Registration(Geofence geofence, PendingIntent target, PendingIntent alert) {
            this.geofence = geofence;
            this.target = target;
            this.alert = alert;
        }
    }

    // Process-wide, keyed by request id, in the order added; guarded by itself.
    static final Map<String, Registration> REGISTRY = new LinkedHashMap<>();
    // The application the registry belongs to. A host that runs several applications one after
    // another in one JVM (Robolectric, one per test) starts each with an empty registry, as a
    // new process would.
    private static Context registryOwner;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
        claimRegistry(this.context);
    }

    /** Empties the registry when it belongs to an earlier application than the context's. */
    static void claimRegistry(Context context) {
        Context app = context.getApplicationContext();
        synchronized (REGISTRY) {
            if (registryOwner != app) {
                REGISTRY.clear();
                registryOwner = app;
            }
        }
    }

    /**
     * Adds each geofence of the request as a proximity alert that ends at the caller's
     * PendingIntent. Fails with a SecurityException without ACCESS_FINE_LOCATION.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return Tasks.forException(new SecurityException(
                    "Geofencing needs " + Manifest.permission.ACCESS_FINE_LOCATION));
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (Geofence fence : request.geofences) {
            PendingIntent alert = alertIntent(fence, pendingIntent);
            // the same alert PendingIntent may be registered from an earlier add of this id
            manager.removeProximityAlert(alert);
            // expiration -1: the geofence stays until removed
            manager.addProximityAlert(fence.latitude, fence.longitude, fence.radius, -1, alert);
            synchronized (REGISTRY) {
                REGISTRY.put(fence.requestId, new Registration(fence, pendingIntent, alert));
            }
        }
        return Tasks.forResult(null);
    }

    /** Removes every geofence that was added with this PendingIntent (an equal one). */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<Registration> removed = new ArrayList<>();
        synchronized (REGISTRY) {
            Iterator<Registration> it = REGISTRY.values().iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.target.equals(pendingIntent)) {
                    removed.add(r);
                    it.remove();
                }
            }
        }
        for (Registration r : removed) {
            manager.removeProximityAlert(r.alert);
            r.alert.cancel();
        }
        return Tasks.forResult(null);
    }

    /**
     * The proximity-alert PendingIntent of one geofence: an explicit broadcast to
     * GeofenceProximityReceiver. Its request code is the request id's hash, so one id has one
     * alert PendingIntent, updated in place when the id is added again. It is mutable, since the
     * platform fills in LocationManager.KEY_PROXIMITY_ENTERING.
     */
    private PendingIntent alertIntent(Geofence fence, PendingIntent target) {
        Intent intent = new Intent(GeofenceProximityReceiver.ACTION_PROXIMITY_ALERT)
                .setClass(context, GeofenceProximityReceiver.class)
                .putExtra(GeofenceProximityReceiver.EXTRA_TARGET, target)
                .putExtra(GeofenceProximityReceiver.EXTRA_REQUEST_ID, fence.requestId);
        return PendingIntent.getBroadcast(context, fence.requestId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
