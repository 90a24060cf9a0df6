/*
 * Callbacks through which LocationTracker reports new fixes, failures and resolved location
 * settings.
 */
package app.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);

    void onLocationFailed();

    void onSettingsResolved();
}
