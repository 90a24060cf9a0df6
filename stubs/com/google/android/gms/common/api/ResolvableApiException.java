/*
 * Stand-in for Google Play services' ResolvableApiException: a failure the user can fix on a
 * screen. Here the fix is an Intent to a system screen (for location settings,
 * Settings.ACTION_LOCATION_SOURCE_SETTINGS), started for a result so the caller's
 * onActivityResult hears back with its request code. (In Play services it is an ApiException
 * carrying status RESOLUTION_REQUIRED; nothing reads that status, so only the screen is kept.)
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends Exception {

    private final Intent resolution;

    /** Stand-in constructor: fixed by starting the given screen. */
    public ResolvableApiException(Intent resolution) {
        this.resolution = resolution;
    }

    /**
     * Opens the resolution screen with activity.startActivityForResult(intent, requestCode).
     * SendIntentException is declared as in Play services, for callers that catch it.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        activity.startActivityForResult(resolution, requestCode);
    }
}
