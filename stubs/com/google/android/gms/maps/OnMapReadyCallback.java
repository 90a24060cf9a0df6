/*
 * Stand-in for Google Maps' OnMapReadyCallback: handed the GoogleMap by MapView.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
