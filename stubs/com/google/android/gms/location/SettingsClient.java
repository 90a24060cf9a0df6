/*
 * Stand-in for Google Play services' SettingsClient: checks that location is on through
 * LocationManager.isProviderEnabled (GPS or network). When both are off the task fails with a
 * ResolvableApiException whose resolution opens the system location settings
 * (Settings.ACTION_LOCATION_SOURCE_SETTINGS).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ResolvableApiException(
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
    }
}
