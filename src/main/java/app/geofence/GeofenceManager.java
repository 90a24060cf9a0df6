package app.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;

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
        this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * Removes first so that a geofence already tied to the same request code and intent is dropped
     * before the new one is registered.
     */
    public void addGeofence(Intent intent, String requestId, double latitude, double longitude, float radius, int requestCode) {
        removeGeofences(requestCode, intent);
        registerGeofence(intent, requestId, latitude, longitude, radius, requestCode);
    }

    public void registerGeofence(Intent intent, String requestId, double latitude, double longitude, float radius, int requestCode) {
        // Only the last radius passed is kept; earlier registrations do not update it.
        this.radius = radius;
        this.geofencingClient.addGeofences(buildGeofencingRequest(buildGeofence(latitude, longitude, radius, requestId)), createGeofencePendingIntent(intent, latitude, longitude, requestCode)).addOnCompleteListener((OnCompleteListener<Void>) task -> {
            // the completion result is read but not acted on
            task.isSuccessful();
        });
    }

    public void removeGeofences(int requestCode, Intent intent) {
        this.geofencingClient.removeGeofences(createPendingIntent(intent, requestCode)).addOnCompleteListener((OnCompleteListener<Void>) task -> {
            // the completion result is read but not acted on
            task.isSuccessful();
        });
    }

    public PendingIntent createPendingIntent(Intent intent, int requestCode) {
        // Flag 134217728 is PendingIntent.FLAG_UPDATE_CURRENT, so a matching intent and request
        // code reuses the existing PendingIntent and replaces its extras; that match lets
        // removeGeofences find what registerGeofence used.
        return PendingIntent.getService(this.context, requestCode, intent, 134217728);
    }

    /**
     * The latitude and longitude are not used, so the result equals createPendingIntent for the
     * same intent and request code.
     */
    private PendingIntent createGeofencePendingIntent(Intent intent, double latitude, double longitude, int requestCode) {
        return PendingIntent.getService(this.context, requestCode, intent, 134217728);
    }

    private GeofencingRequest buildGeofencingRequest(Geofence geofence) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(4);
        builder.addGeofence(geofence);
        return builder.build();
    }

    private Geofence buildGeofence(double latitude, double longitude, float radius, String requestId) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(requestId);
        builder.setCircularRegion(latitude, longitude, radius);
        // -1 passed as the duration keeps the geofence with no expiry.
        builder.setExpirationDuration(-1L);
        builder.setTransitionTypes(5);
        // 10000 is passed here, which reads as milliseconds, for example 10 seconds.
        builder.setLoiteringDelay(10000);
        return builder.build();
    }
}
