/*
 * Stand-in for Google Play services' LocationResult: the fixes delivered in one callback. The
 * fused-location stand-in delivers each fix on its own, so a result holds one.
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {

    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    /** The newest fix. */
    public Location getLastLocation() {
        return location;
    }
}
