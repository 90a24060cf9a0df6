package com.lorrinex.autothink.util;

/**
 * Shared preference key names for tracking and geofence settings.
 */
public class PrefKeys {

    public static String jobTracksUpdateInterval = "job_tracks_update_interval";
    public static String jobTracksFetchingDistance = "job_tracks_fetching_distance";
    public static String driverTracksFetchingInterval = "driver_tracks_fetching_interval";
    public static String currentLocUpdateDist = "current_loc_update_dist";
    public static String geoFenceRadius = "geo_fence_radius";
}
