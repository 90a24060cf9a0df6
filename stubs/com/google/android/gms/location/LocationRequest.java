/*
 * Stand-in for Google Play services' LocationRequest: how often and how precisely fixes are
 * wanted. The fused-location stand-in maps it onto LocationManager (interval -> minTime,
 * smallest displacement -> minDistance, priority -> providers).
 */
package com.google.android.gms.location;

public final class LocationRequest {

    /** Precise fixes; the stand-in listens to the GPS and network providers. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // Defaults of this stand-in (callers set all four): a fix a minute, no displacement filter,
    // high accuracy.
    private long interval = 60000L;
    private long fastestInterval = 60000L;
    private float smallestDisplacement = 0f;
    private int priority = PRIORITY_HIGH_ACCURACY;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("invalid interval: " + millis);
        }
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("invalid displacement: " + meters);
        }
        this.smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public int getPriority() {
        return priority;
    }
}
