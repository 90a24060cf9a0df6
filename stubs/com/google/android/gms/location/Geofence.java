/*
 * Stand-in for Google Play services' Geofence: a circular region to watch, named by a request
 * id, with the transitions to report. The transition values are the published ones.
 */
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    /** Expiration duration for a geofence that stays until removed. */
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private boolean hasRegion;
        private double latitude;
        private double longitude;
        private float radius;
        private long expirationDuration = NEVER_EXPIRE;
        private int transitionTypes;
        private int loiteringDelay;

        public Builder() {
        }

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** Centre in degrees, radius in metres. */
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.hasRegion = true;
            return this;
        }

        /** Milliseconds until the geofence is dropped, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /** A bit mask of GEOFENCE_TRANSITION_* values. */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Milliseconds inside the region before a DWELL transition. */
        public Builder setLoiteringDelay(int loiteringDelayMillis) {
            this.loiteringDelay = loiteringDelayMillis;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("setRequestId was not called");
            }
            if (!hasRegion) {
                throw new IllegalArgumentException("setCircularRegion was not called");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("setTransitionTypes was not called");
            }
            if ((transitionTypes & GEOFENCE_TRANSITION_DWELL) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("negative loitering delay: " + loiteringDelay);
            }
            if (radius <= 0) {
                throw new IllegalArgumentException("radius must be positive: " + radius);
            }
            return new CircularGeofence(requestId, latitude, longitude, radius, expirationDuration,
                    transitionTypes, loiteringDelay);
        }
    }
}
