/*
 * Stand-in for Google Play services' ResolvableApiException: a failure the user can fix on a
 * screen. Here the fix is an Intent to a system screen (for location settings,
 * Settings.ACTION_LOCATION_SOURCE_SETTINGS), started for a result so the caller's
 * onActivityResult hears back with its request code.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {

    private final Intent resolution;

    /** Stand-in constructor: status RESOLUTION_REQUIRED, fixed by starting the given screen. */
    public ResolvableApiException(Status status, Intent resolution) {
        super(status);
        this.resolution = resolution;
    }

    /**
     * Opens the resolution screen with activity.startActivityForResult(intent, requestCode).
     * Throws SendIntentException when no activity handles it, as the real one does when its
     * resolution cannot be sent.
     */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        try {
            activity.startActivityForResult(new Intent(resolution), requestCode);
        } catch (ActivityNotFoundException e) {
            IntentSender.SendIntentException ex = new IntentSender.SendIntentException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }
}
