/*
 * Registers one circular geofence per request code with the Play services GeofencingClient and
 * sends its transitions to a service PendingIntent. addGeofence first asks the client to remove
 * whatever is registered under the PendingIntent for the same intent and request code, then
 * registers the new fence. createPendingIntent and createGeofencePendingIntent build that
 * PendingIntent from the same context, request code, intent and flag, so removal matches the
 * earlier registration. Both client calls are asynchronous, and their outcome never reaches the
 * caller.
 */
package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

/**
 * Registers and removes geofences through a GeofencingClient, keyed by the PendingIntent
 * built from an intent and request code.
 */
public class GeofenceManager {
    private Context context;
    private GeofencingClient geofencingClient;
    private float radius;

    public GeofenceManager(Context context) {
        this.context = context;
        // The client is taken once from the constructor's context and is used for every add and
        // remove call.
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    public void addGeofence(Intent intent, String requestId, double latitude, double longitude, float radius, int requestCode) {
        // Removing first makes a second addGeofence with the same request code and intent replace
        // the earlier fence rather than add beside it.
        removeGeofences(requestCode, intent);
        registerGeofence(intent, requestId, latitude, longitude, radius, requestCode);
    }

    public void registerGeofence(Intent intent, String requestId, double latitude, double longitude, float radius, int requestCode) {
        this.radius = radius;
        this.geofencingClient.addGeofences(buildGeofencingRequest(buildGeofence(latitude, longitude, radius, requestId)), createGeofencePendingIntent(intent, latitude, longitude, requestCode)).addOnCompleteListener(task -> {
            // the completion result is read but not acted on
            task.isSuccessful();
        });
    }

    public void removeGeofences(int requestCode, Intent intent) {
        this.geofencingClient.removeGeofences(createPendingIntent(intent, requestCode)).addOnCompleteListener(task -> {
            // the completion result is read but not acted on
            task.isSuccessful();
        });
    }

    public PendingIntent createPendingIntent(Intent intent, int requestCode) {
        // A matching intent and request
        // code reuses the existing PendingIntent and replaces its extras; that match lets
        // removeGeofences find what registerGeofence used.
        return PendingIntent.getService(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The coordinates do not enter the PendingIntent; it is identical to the one
     * createPendingIntent returns for the same intent and request code, which is what lets
     * removeGeofences match it.
     */
    private PendingIntent createGeofencePendingIntent(Intent intent, double latitude, double longitude, int requestCode) {
        return PendingIntent.getService(this.context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With a dwell initial trigger, a device already inside the circle when the fence is added
        // gets a DWELL transition once the loitering delay has passed, not an immediate ENTER.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);
        builder.addGeofence(geofence);
        return builder.build();
    }

    private Geofence buildGeofence(double latitude, double longitude, float radius, String requestId) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(requestId);
        // The radius is in metres around the given latitude and longitude.
        builder.setCircularRegion(latitude, longitude, radius);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        // Only entering and dwelling are reported; leaving the circle produces no transition.
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL);
        // 10000 ms, so DWELL fires after the device has stayed inside for 10 seconds.
        builder.setLoiteringDelay(10000);
        return builder.build();
    }
}
