/*
 * Delivers fused location fixes to a LocationListener. The constructor builds one LocationRequest
 * and, when asked, fetches the cached last location at once. start() registers periodic updates on
 * the main looper if device location is on; otherwise, from an Activity, it asks Play services to
 * check the settings, which can show a resolution dialog. The activity has to forward
 * onActivityResult so the listener hears onSettingsResolved or onLocationFailed, and nothing here
 * restarts updates afterwards. removeLocationUpdates removes the callback stored last.
 */
package app.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationTracker {
    private Context context;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient locationClient;
    private LocationListener listener;
    private LocationRequest locationRequest;
    private boolean fetchLastLocation;

    public LocationTracker(Context context, boolean fetchLastLocation, LocationListener listener) {
        // The defaults are a 120000 ms (2 minute) interval, a 60000 ms (1 minute) fastest
        // interval, a 10 metre smallest displacement and high-accuracy priority.
        this(context, 120000, 60000, 10, LocationRequest.PRIORITY_HIGH_ACCURACY, fetchLastLocation, listener);
    }

    /**
     * Each call builds a new callback and stores it over the old one, so removeLocationUpdates can
     * only remove the most recent registration.
     */
    private void requestLocationUpdates() {
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result is reported as a failure. Otherwise only the newest location in
                // the batch is passed on.
                if (locationResult == null) {
                    LocationTracker.this.listener.onLocationFailed();
                } else {
                    LocationTracker.this.listener.onLocationChanged(locationResult.getLastLocation());
                }
            }
        };
        // Callbacks run on the main thread, so listener methods must not block.
        this.locationClient.requestLocationUpdates(this.locationRequest, this.locationCallback, Looper.getMainLooper());
    }

    /**
     * The caller must already hold location permission. No failure listener is attached, so a
     * failed lookup delivers nothing to the listener.
     */
    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        this.locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // With no cached location nothing is delivered here; fixes come from the
                // updates that start() registers.
                if (location != null) {
                    LocationTracker.this.listener.onLocationChanged(location);
                }
            }
        });
    }

    /**
     * Any exception, including a missing LOCATION_MODE setting, makes this return false, so an
     * unreadable setting counts as location off.
     */
    public boolean isLocationEnabled() {
        try {
            boolean enabled = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // From KitKat the location mode setting decides: every mode except off counts
                    // as enabled.
                    if (Settings.Secure.getInt(this.context.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF) {
                        enabled = false;
                    }
                    return enabled;
                } catch (Settings.SettingNotFoundException ex) {
                    ex.printStackTrace();
                    return false;
                }
            } else {
                // Before KitKat, a non-empty list of allowed providers means location is on.
                return !TextUtils.isEmpty(Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public void start() {
        // With location off and a context that is not an Activity, nothing happens and the
        // listener gets no callback.
        if (!isLocationEnabled()) {
            if (this.context instanceof Activity) {
                checkLocationSettings();
            }
        } else if (this.fetchLastLocation) {
            // When fetchLastLocation is true the constructor has already asked for the last
            // location; the updates registered here run until removeLocationUpdates.
            requestLocationUpdates();
        } else {
            requestLocationUpdates();
        }
    }

    /**
     * When fetchLastLocation is true the constructor asks for the last known location at once.
     */
    public LocationTracker(Context context, long interval, long fastestInterval, long smallestDisplacement, int priority, boolean fetchLastLocation, LocationListener listener) {
        this.context = context;
        this.listener = listener;
        this.locationClient = LocationServices.getFusedLocationProviderClient(context);
        // The same request drives both the updates and the settings check, so both use the same
        // priority and intervals.
        this.locationRequest = createLocationRequest(interval, fastestInterval, smallestDisplacement, priority);
        this.fetchLastLocation = fetchLastLocation;
        if (fetchLastLocation) {
            requestLastLocation();
        }
    }

    /**
     * smallestDisplacement is in metres and is narrowed to float; the default 10 becomes 10.0f.
     */
    private LocationRequest createLocationRequest(long interval, long fastestInterval, long smallestDisplacement, int priority) {
        LocationRequest request = new LocationRequest();
        request.setInterval(interval);
        request.setFastestInterval(fastestInterval);
        request.setSmallestDisplacement((float) smallestDisplacement);
        request.setPriority(priority);
        return request;
    }

    /**
     * Does nothing if start() never registered updates.
     */
    public void removeLocationUpdates() {
        LocationCallback callback = this.locationCallback;
        if (callback != null) {
            this.locationClient.removeLocationUpdates(callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 5 from checkLocationSettings is handled.
        if (resultCode == Activity.RESULT_OK) {
            // Any result code other than RESULT_OK for request 5, such as the user cancelling the
            // dialog, is reported as a failure.
            if (requestCode == 5 && this.listener != null) {
                this.listener.onSettingsResolved();
            }
        } else if (requestCode == 5) {
            if (this.listener != null) {
                this.listener.onLocationFailed();
            }
        }
    }

    /**
     * The settings check runs asynchronously. When the settings already meet the request, the
     * success listener does nothing and the listener gets no callback.
     */
    public void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.setAlwaysShow(true);
        builder.addLocationRequest(this.locationRequest);
        com.google.android.gms.tasks.Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this.context).checkLocationSettings(builder.build());
        task.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse response) {
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exc) {
                if (exc instanceof ResolvableApiException) {
                    try {
                        // the outcome arrives in onActivityResult with request code 5
                        ((ResolvableApiException) exc).startResolutionForResult((Activity) LocationTracker.this.context, 5);
                        return;
                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                    }
                }
                // Not resolvable here, or the resolution could not start: the listener is told.
                if (LocationTracker.this.listener != null) {
                    LocationTracker.this.listener.onLocationFailed();
                }
            }
        });
    }
}
