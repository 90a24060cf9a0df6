/*
 * Stand-in for Google Play services' FusedLocationProviderClient: last known location and
 * location updates through android.location.LocationManager. High accuracy listens to the GPS
 * and network providers, other priorities to the network provider (GPS when there is none).
 * Each fix reaches the LocationCallback as a one-fix LocationResult on the requested Looper.
 * Missing location permission fails the returned Task with the SecurityException.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {

    // One Android listener per callback, shared by every client in the process, so a callback
    // can be removed through another client than the one that registered it.
    private static final Map<LocationCallback, LocationListener> LISTENERS = new WeakHashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Succeeds with the freshest last known fix of the GPS, network and passive providers, or null. */
    public Task<Location> getLastLocation() {
        LocationManager manager = locationManager();
        if (manager == null) {
            return Tasks.forResult(null);
        }
        try {
            Location best = null;
            List<String> providers = manager.getAllProviders();
            for (String provider : new String[] {LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                if (!providers.contains(provider)) {
                    continue;
                }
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
     * Registers the callback for fixes (replacing an earlier registration of the same callback).
     * Fixes come no more often than the request's interval and only after the request's smallest
     * displacement; the fastest interval has no LocationManager equivalent.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback,
            Looper looper) {
        LocationManager manager = locationManager();
        if (manager == null) {
            return Tasks.forException(new IllegalStateException("No location service"));
        }
        List<String> providers = providersFor(manager, request.getPriority());
        if (providers.isEmpty()) {
            return Tasks.forException(new IllegalStateException("No location provider"));
        }
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        LocationListener listener = new CallbackListener(callback);
        try {
            removeListener(manager, callback);
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, request.getInterval(),
                        request.getSmallestDisplacement(), listener, looper);
            }
        } catch (SecurityException e) {
            manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        synchronized (LISTENERS) {
            LISTENERS.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    /** Stops the fixes for the callback; does nothing for a callback that is not registered. */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationManager manager = locationManager();
        if (manager != null) {
            removeListener(manager, callback);
        }
        return Tasks.forResult(null);
    }

    private static void removeListener(LocationManager manager, LocationCallback callback) {
        LocationListener old;
        synchronized (LISTENERS) {
            old = LISTENERS.remove(callback);
        }
        if (old != null) {
            manager.removeUpdates(old);
        }
    }

    private static List<String> providersFor(LocationManager manager, int priority) {
        List<String> all = manager.getAllProviders();
        List<String> chosen = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            if (all.contains(LocationManager.GPS_PROVIDER)) {
                chosen.add(LocationManager.GPS_PROVIDER);
            }
            if (all.contains(LocationManager.NETWORK_PROVIDER)) {
                chosen.add(LocationManager.NETWORK_PROVIDER);
            }
        } else if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            chosen.add(LocationManager.NETWORK_PROVIDER);
        } else if (all.contains(LocationManager.GPS_PROVIDER)) {
            chosen.add(LocationManager.GPS_PROVIDER);
        }
        return chosen;
    }

    /**
     * Wraps each fix into a LocationResult for the callback. The provider methods are spelt out
     * because they are abstract in LocationListener before API 30.
     */
    private static final class CallbackListener implements LocationListener {
        private final LocationCallback callback;

        CallbackListener(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
