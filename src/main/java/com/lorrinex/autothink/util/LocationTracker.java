package com.lorrinex.autothink.util;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import app.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One-shot current location for background workers such as GeofenceTransitionsIntentService,
 * which need a position synchronously, inside onHandleIntent, to work out how far the driver is
 * from the geofence's start point. app.location.LocationTracker only delivers fixes to a listener
 * on the main thread, so this class wraps it: the constructor asks at once for the last known fix
 * and for live updates; the first usable fix is kept and the updates are stopped.
 * getLatitude and getLocation block the calling worker thread until that fix arrives or
 * WAIT_SECONDS pass. On the main thread they do not wait (the fix is delivered on that very
 * thread, so waiting could only time out) and return whatever has arrived. Without location
 * permission, with location switched off or with no fix in time, getLocation gives null and
 * getLatitude 0.
 */
public class LocationTracker {

    /**
     * Longest a caller is blocked waiting for the first fix.
     */
    private static final long WAIT_SECONDS = 10;

    /**
     * Live-update settings: a fix every second at high accuracy, no minimum
     * distance, since only the first fix is used.
     */
    private static final long UPDATE_INTERVAL_MS = 1000;
    private static final long FASTEST_INTERVAL_MS = 500;

    private final CountDownLatch firstFix = new CountDownLatch(1);
    private volatile Location location;
    private volatile app.location.LocationTracker updatesTracker;

    public LocationTracker(Context context) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location fix) {
                onFix(fix);
            }

            @Override
            public void onLocationFailed() {
                // keeps waiting for a later fix or the timeout
            }

            @Override
            public void onSettingsResolved() {
            }
        };
        try {
            // fetchLastLocation = true makes the tracker ask for the last known fix right away. It
            // may be missing, so start() requests live updates as well; start() does nothing when
            // location is switched off, since context is not an Activity.
            updatesTracker = new app.location.LocationTracker(context, UPDATE_INTERVAL_MS,
                    FASTEST_INTERVAL_MS, 0L, LocationRequest.PRIORITY_HIGH_ACCURACY, true, listener);
            updatesTracker.start();
            // A last known fix may already have come in on the main thread before updatesTracker
            // was set, in which case onFix could not stop the updates.
            if (location != null) {
                stopUpdates();
            }
        } catch (RuntimeException e) {
            // Missing permission or Play services: no fix will come, and the getters time out.
            stopUpdates();
            firstFix.countDown();
        }
    }

    /**
     * Latitude of the current fix, or 0 when there is none.
     */
    public double getLatitude() {
        Location current = getLocation();
        return current != null ? current.getLatitude() : 0d;
    }

    /**
     * The first fix received, waiting for it if needed; null when none arrived in time.
     */
    public Location getLocation() {
        if (location == null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                if (!firstFix.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                    stopUpdates();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stopUpdates();
            }
        }
        return location;
    }

    /**
     * Keeps the first non-null fix; later fixes are ignored. Runs on the main thread.
     */
    private void onFix(Location fix) {
        if (fix == null || location != null) {
            return;
        }
        location = fix;
        stopUpdates();
        firstFix.countDown();
    }

    private void stopUpdates() {
        if (updatesTracker != null) {
            try {
                updatesTracker.removeLocationUpdates();
            } catch (RuntimeException e) {
                // already gone
            }
        }
    }
}
