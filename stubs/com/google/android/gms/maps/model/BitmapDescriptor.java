/*
 * Stand-in for Google Maps' BitmapDescriptor: a marker image, here the drawable resource it comes
 * from (readable through getResourceId, a stand-in addition for runs).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in addition: the drawable resource id of this image. */
    public int getResourceId() {
        return resourceId;
    }
}
