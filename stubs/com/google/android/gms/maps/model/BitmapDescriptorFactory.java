/*
 * Stand-in for Google Maps' BitmapDescriptorFactory: marker images. Nothing is rendered, so no
 * map initialisation is needed before use.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
