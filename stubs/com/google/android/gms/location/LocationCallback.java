/*
 * Stand-in for Google Play services' LocationCallback: receives the fixes requested through
 * FusedLocationProviderClient.requestLocationUpdates, on the Looper given there.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
