/*
 * Stand-in for Google Play services' LocationSettingsResponse: the answer of a successful
 * settings check (location is on).
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
