/*
 * Shows a Google map with the device's position and a marker for the next stop of the current job,
 * framing both on screen. onCreateView forwards the fragment lifecycle to the MapView, registers
 * with HomeActivity as its job listener and requests the map. onMapReady configures the map and
 * asks HomeActivity to deliver the job, which arrives in onJobReceived. Location fixes from
 * LocationTracker, which runs between onResume and onPause, are stored, passed to HomeActivity and
 * trigger a redraw, as each new job does. drawJobRoute always works from the latest job and fix,
 * so either one may arrive first.
 */
package com.lorrinex.autothink.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.activity.HomeActivity;
import com.lorrinex.autothink.data.JobEventManager;
import com.lorrinex.autothink.listener.JobListener;
import com.lorrinex.autothink.model.Event;
import com.lorrinex.autothink.model.Job;
import com.lorrinex.autothink.model.JobEvents;
import com.lorrinex.autothink.util.AppUtils;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.location.LocationListener;
import app.location.LocationPermissionHelper;
import app.location.LocationTracker;
import app.permission.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
    LocationListener, PermissionCallback, JobListener {
    private static final String logTag = MapFragment.class.getSimpleName();
    /**
     * Created in onCreateView and reused by startLocationUpdates, which only builds a new one when
     * this is null.
     */
    public LocationTracker locationTracker;
    public LocationPermissionHelper locationChecker;

    private MapView mapView;
    private GoogleMap googleMap;
    private Location lastLocation;
    /**
     * The minimum distance passed to LocationTracker. It is 0 until onCreateView copies
     * HomeActivity's value.
     */
    private long minDistance = 0;
    private Job job;
    /**
     * Set when a permission request finishes, so the next start does not ask again at once.
     * startLocationUpdates clears it after one use.
     */
    private boolean skipNextUpdate = false;

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    private void drawJobRoute() {
        // googleMap is null until onMapReady, so calls before then draw nothing. clear removes the
        // previous marker before a new one is added.
        if (googleMap != null && getActivity() != null) {
            googleMap.clear();
            // Example: on a 1080 x 2340 screen, the padding is (int)(1080 × 0.30) = 324 pixels on
            // each side; the shorter side counts, so in landscape the padding still fits.
            int padding = (int) (Math.min(((HomeActivity) getActivity()).screenWidth, ((HomeActivity) getActivity()).screenHeight) * 0.30); // padding from the map edges, 30% of the shorter screen side

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Without a fix yet, the bounds hold only the destination.
            if (lastLocation != null) {
                LatLng currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                builder.include(currentLatLng);// Include current location in the bounds
                if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                }
            }

            if (job != null) {

                // Mark the next destination of the job
                List<JobEvents> jobEvents = job.getEvents();
                // A job with no events leaves the map cleared and the camera where it was.
                if (jobEvents != null && job.getEvents().size() > 0) {
                    String jobType = job.getJobType();
                    JobEventManager eventManager = new JobEventManager(getActivity());
                    // The next stop follows from the job type and the status of the last recorded
                    // event. Its address type picks both the location taken from the job and the
                    // marker icon.
                    JobEvents lastJobEvent = jobEvents.get(jobEvents.size() - 1);
                    Event nextEvent = eventManager.getNextEvent(jobType, lastJobEvent.getEventStatus());
                    Location location = eventManager.getLocation(nextEvent.getAddressType(), job);
                    BitmapDescriptor icon = eventManager.getMarkerIcon(nextEvent.getAddressType());

                    if (location != null) {
                        LatLng destination = new LatLng(location.getLatitude(), location.getLongitude());

                        builder.include(destination); // Include next destination in the bounds

                        MarkerOptions options = new MarkerOptions();
                        options.position(destination);
                        options.icon(icon);

                        googleMap.addMarker(options);

                        // If building or applying the bounds update throws IllegalStateException,
                        // the exception is ignored. The camera stays where it was, but the marker
                        // is already added.
                        try {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), ((HomeActivity) getActivity()).screenWidth,
                                ((HomeActivity) getActivity()).screenHeight, padding);
                            googleMap.moveCamera(cameraUpdate);
                        } catch (IllegalStateException e) {
                        }
                    } else {
                        // When the next stop has no location, no marker is drawn and the camera
                        // centres on the device instead.
                        moveToCurrentLocation();
                    }
                }
            } else {
                moveToCurrentLocation();
            }
        }
    }

    private void moveToCurrentLocation() {
        if (lastLocation != null) {
            // Zooms to level 15 centred on the last fix; the camera does not move when no fix has
            // arrived.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                15);
            googleMap.moveCamera(cameraUpdate);
        }
    }

    private void startLocationUpdates() {
        // A new helper is made on each start, and the current permission state is saved every time
        // before it is acted on.
        locationChecker = new LocationPermissionHelper(getActivity(), this);
        AppUtils.saveLocationStatus(getActivity(), locationChecker.hasLocationPermission());
        if (locationChecker.hasLocationPermission()) {
            if (locationTracker == null) {
                locationTracker = new LocationTracker(getActivity(), 5000, 3000, minDistance,
                    LocationRequest.PRIORITY_HIGH_ACCURACY, false, this);
            }

            // With location services off, checkLocationSettings is called instead of starting
            // updates.
            if (locationTracker.isLocationEnabled()) {
                locationTracker.start();
            } else {
                locationTracker.checkLocationSettings();
            }
        } else if (!skipNextUpdate) {
            locationChecker.requestLocationPermission(getActivity());
        }
        skipNextUpdate = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if (locationTracker != null) {
            // Updates stop while the fragment is paused, and onResume restarts them through
            // startLocationUpdates.
            locationTracker.removeLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        startLocationUpdates();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        mapView = v.findViewById(R.id.mapView);
        // MapView needs the fragment's lifecycle calls forwarded to it; onDestroy, onPause,
        // onResume and onLowMemory below do the same.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        ((HomeActivity) getActivity()).setJobListener(this);

        // Read before the tracker is built, so the tracker gets the activity's value rather than
        // 0.
        minDistance = ((HomeActivity) getActivity()).minDistance;
        locationTracker = new LocationTracker(getActivity(), 5000, 3000, minDistance,
            LocationRequest.PRIORITY_HIGH_ACCURACY, false, this);

        try {
            // Initialisation errors are only printed; the map is still requested below.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(this);
        return v;
    }

    @Override
    public void onPermissionRequestFinished(int result) {
        // Records that a permission dialog has just ended, so the next startLocationUpdates does
        // not request permission again immediately.
        skipNextUpdate = true;
    }

    @Override
    public void onPermissionsDenied(int result, ArrayList<String> permissions) {
    }

    @Override
    public void onPermissionRationaleRequired(int result) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        this.googleMap.getUiSettings().setCompassEnabled(false);
        this.googleMap.getUiSettings().setMapToolbarEnabled(false);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        this.googleMap.setBuildingsEnabled(true);
        googleMap.setOnMarkerClickListener(this);

        // The my-location layer is turned on only when fine or coarse location permission is
        // already granted; drawJobRoute checks again each time it has a fix.
        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.googleMap.setMyLocationEnabled(true);
        }
        // Notify HomeActivity that map is ready
        ((HomeActivity) getActivity()).notifyJobListener();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (getActivity() != null) {
            ((HomeActivity) getActivity()).expandBottomSheet();
        }
        // Returning false keeps the map's default marker behaviour in addition to expanding the
        // bottom sheet.
        return false;
    }

    @Override
    public void onJobReceived(Job job) {
        this.job = job;
        drawJobRoute();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is stored, passed to HomeActivity and redraws the route, so the framing follows
        // the device as it moves.
        lastLocation = location;
        ((HomeActivity) getActivity()).setCurrentLocation(lastLocation);

        drawJobRoute();
    }

    @Override
    public void onLocationFailed() {

    }

    @Override
    public void onSettingsResolved() {

    }
}
