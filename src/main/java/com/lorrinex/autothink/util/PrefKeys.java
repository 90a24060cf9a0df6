/*
 * Holds the string keys for tracking, location and geofence settings.
 */
package com.lorrinex.autothink.util;

public class PrefKeys {

    /**
     * These five are public non-final statics, so any code can reassign them; GEO_FENCE_RADIUS
     * copies geoFenceRadius's value once, when the class is initialised.
     */
    public static String jobTracksUpdateInterval = "job_tracks_update_interval";
    public static String jobTracksFetchingDistance = "job_tracks_fetching_distance";
    public static String driverTracksFetchingInterval = "driver_tracks_fetching_interval";
    public static String currentLocUpdateDist = "current_loc_update_dist";
    public static String geoFenceRadius = "geo_fence_radius";

    /**
     * Remote-config keys read by HomeActivity (see res/xml/remote_config_defaults.xml).
     */
    public static final String GEO_FENCE_RADIUS = geoFenceRadius;
    public static final String GEO_FENCE_WAIT_TIME = "geo_fence_wait_time";
    public static final String JOB_FETCH_INTERVAL = "job_fetch_interval";
}
