/*
 * Stand-in for Google Maps' GoogleMap: nothing is rendered; the map keeps what the app put on it
 * (markers, camera, map type, layers, my-location, control switches, marker click listener) so
 * runs can read it back. getMarkers and performMarkerClick are stand-in additions for runs.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    // Zoom limits of this stand-in's camera.
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    // Width in dp of the whole world at zoom 0 (one 256-dp tile, doubling at each level).
    private static final double WORLD_DP = 256d;

    public interface OnMarkerClickListener {
        /** True when the listener consumed the click. */
        boolean onMarkerClick(Marker marker);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0d, 0d), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("MarkerOptions has no position");
        }
        Marker marker = new Marker("m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = apply(update);
    }

    /** No animation here: the camera lands at once. */
    public void animateCamera(CameraUpdate update) {
        camera = apply(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** Needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION to turn on, else SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location layer needs location permission");
        }
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    /** Returns true: indoor maps are "available" (there is nothing to draw either way). */
    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Stand-in addition: the markers on the map, in the order added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * Stand-in addition: a tap on the marker. Calls the marker click listener and returns what it
     * returns (false without a listener or for a marker no longer on the map).
     */
    public boolean performMarkerClick(Marker marker) {
        if (markerClickListener == null || !markers.contains(marker)) {
            return false;
        }
        return markerClickListener.onMarkerClick(marker);
    }

    private CameraPosition apply(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, clampZoom(update.zoom));
        }
        // Fit the bounds into the view minus the padding, at the closest zoom that shows all.
        int usableWidth = update.width - 2 * update.padding;
        int usableHeight = update.height - 2 * update.padding;
        if (usableWidth <= 0 || usableHeight <= 0) {
            throw new IllegalStateException("View size " + update.width + "x" + update.height
                    + " is too small for padding " + update.padding);
        }
        LatLngBounds b = update.bounds;
        double lngSpan = b.northeast.longitude - b.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360d;
        }
        double lngFraction = lngSpan / 360d;
        double latFraction = (mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude)) / (2 * Math.PI);
        double worldPx = WORLD_DP * context.getResources().getDisplayMetrics().density;
        double zoom = MAX_ZOOM;
        if (lngFraction > 0) {
            zoom = Math.min(zoom, log2(usableWidth / (worldPx * lngFraction)));
        }
        if (latFraction > 0) {
            zoom = Math.min(zoom, log2(usableHeight / (worldPx * latFraction)));
        }
        return new CameraPosition(b.getCenter(), clampZoom((float) zoom));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85d, Math.min(85d, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2d);
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
