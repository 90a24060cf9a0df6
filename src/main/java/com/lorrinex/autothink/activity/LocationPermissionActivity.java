/*
 * Asks the driver for location permission and sends them to HomeActivity once hasLocationPermission
 * returns true. That check runs on every resume and on every tap of the permission button. A
 * shared-preferences listener forwards changes to the "permission" and "is_location_enable" keys
 * to EventLogger until the screen is destroyed.
 */
package com.lorrinex.autothink.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.EventLogger;

import app.location.LocationPermissionHelper;

import java.util.ArrayList;

public class LocationPermissionActivity extends AppCompatActivity implements View.OnClickListener, app.permission.PermissionCallback {

    private EventLogger eventLogger;
    private SessionManager sessionManager;
    private LocationPermissionHelper permissionHelper;
    /**
     * SharedPreferences holds its change listeners weakly, so this field keeps the listener alive
     * while the activity exists.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> {
        // Clearing the file (logout) is reported with a null key on newer Android versions.
        if (key == null) return;
        if (key.equals("permission")) {
            eventLogger.logPermissionStatus(sharedPreferences.getString(key, ""));
        } else if (key.equals("is_location_enable")) {
            eventLogger.logGpsStatus(sharedPreferences.getBoolean(key, false));
        }
    };

    /**
     * Builds three lines of text: the permission, the GPS provider state and the network state.
     */
    private String buildDebugInfo() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Location permission::  %s\n", permissionHelper.hasLocationPermission()));
        builder.append(String.format("GPS Enable::  %s\n", isGpsEnabled()));
        builder.append(String.format("Network Enable::  %s", AppUtils.isNetworkEnabled(this)));
        return builder.toString();
    }

    private void setupViews() {
        // The dialog style passed here is the one this helper is given for its dialogs.
        permissionHelper = new LocationPermissionHelper(this, this, R.style.AlertDialogTheme);
        findViewById(R.id.btn_location_permission).setOnClickListener(this);
        eventLogger = new EventLogger(this);
        sessionManager = SessionManager.getInstance(this);
        sessionManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network-based location is not taken into account here.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

    }

    private void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        // Clearing the task means pressing back from HomeActivity cannot return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_location_permission) {
            // If the permission is already held, a tap goes straight home; otherwise it
            // asks again through requestLocationPermission(this).
            if (permissionHelper.hasLocationPermission()) {
                goToHome();
            } else {
                permissionHelper.requestLocationPermission(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_permission);
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for the helper's request code are handed to it; all other codes are ignored.
        if (requestCode == LocationPermissionHelper.PERMISSION_REQUEST_CODE) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        buildDebugInfo();
        AppUtils.saveLocationStatus(this, permissionHelper.hasLocationPermission());
        // Checking on every resume handles a return from the system settings or the permission
        // dialog with access now granted.
        if (permissionHelper.hasLocationPermission()) {
            goToHome();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sessionManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    @Override
    public void onPermissionsDenied(int requestCode,ArrayList<String> deniedPermissions) {
    }

    @Override
    public void onPermissionRequestFinished(int requestCode) {
    }

    @Override
    public void onPermissionRationaleRequired(int requestCode) {
    }
}
