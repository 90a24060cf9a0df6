/*
 * Stand-in for Google Play services' LocationRequest: how often and how precisely fixes are
 * wanted. The fused-location stand-in maps it onto LocationManager (interval -> minTime,
 * smallest displacement -> minDistance). The fastest interval has no LocationManager
 * equivalent, and the priority picks nothing (the stand-in always listens to GPS and network),
 * so neither is kept.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private float smallestDisplacement;

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
