/*
 * Stand-in for Google Play services' FusedLocationProviderClient: last known location and
 * location updates through android.location.LocationManager, listening to the GPS and network
 * providers (the app asks for high accuracy only). Each fix reaches the LocationCallback as a
 * one-fix LocationResult on the requested Looper. Missing location permission fails the
 * returned Task with the SecurityException.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    // The Android listener behind each registered callback.
    private final Map<LocationCallback, LocationListener> listeners = Collections.synchronizedMap(new HashMap<>());

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Succeeds with the freshest last known fix of the location providers, or null. */
    public Task<Location> getLastLocation() {
        LocationManager manager = locationManager();
        try {
            Location best = null;
            for (String provider : manager.getAllProviders()) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Registers the callback for fixes. Fixes come no more often than the request's interval and
     * only after the request's smallest displacement.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
            Looper looper) {
        LocationManager manager = locationManager();
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(location));
        try {
            for (String provider : PROVIDERS) {
                manager.requestLocationUpdates(provider, request.getInterval(),
                        request.getSmallestDisplacement(), listener, looper);
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, listener);
        return Tasks.forResult(null);
    }

    /** Stops the fixes for the callback; does nothing for a callback that is not registered. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager().removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
