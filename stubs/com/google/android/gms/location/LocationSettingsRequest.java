/*
 * Stand-in for Google Play services' LocationSettingsRequest: the location requests whose
 * settings SettingsClient.checkLocationSettings checks. The settings stand-in only checks that
 * location is on at all, so the request keeps nothing.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        /** Whether location is required (the settings screen is offered without a "never" choice). */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
