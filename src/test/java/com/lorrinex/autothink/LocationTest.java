/*
 * The location and geofence paths through the Play services stand-ins as the app joins them: a
 * fix from the platform LocationManager reaches the job-request screen's LocationTracker listener,
 * switched-off location sends that screen to the system settings, and a geofence registered
 * through GeofenceManager fires the geofence service's PendingIntent with an ENTER event.
 */
package com.lorrinex.autothink;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceProximityReceiver;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.activity.JobRequestNotification;
import com.lorrinex.autothink.service.GeofenceTransitionsIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import app.geofence.GeofenceManager;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        server = TestSupport.startBackend();
        TestSupport.signIn(server, TestSupport.DRIVER_ID);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private ActivityController<JobRequestNotification> openJobRequest() {
        Intent intent = new Intent(context, JobRequestNotification.class).putExtra("job_request_id", "9001");
        return Robolectric.buildActivity(JobRequestNotification.class, intent).setup();
    }

    /**
     * A fix that arrives after the screen opened (none cached before) is what its Accept sends,
     * and leaving the screen stops the updates.
     */
    @Test
    public void fixReachesTheTrackerListenerOfTheJobRequestScreen() {
        ActivityController<JobRequestNotification> controller = openJobRequest();
        JobRequestNotification screen = controller.get();
        TestSupport.waitFor(() -> "Mazda".contentEquals(((TextView) screen.findViewById(R.id.tv_vehicle_make)).getText()));

        locationManager().simulateLocation(fix(39.81, -89.67));
        ShadowLooper.idleMainLooper();
        screen.findViewById(R.id.btn_accept).performClick();

        TestSupport.waitFor(() -> "accepted".equals(server.state().jobRequest("9001").get("status").getAsString()));
        JsonObject acceptance = server.state().jobRequest("9001").getAsJsonObject("acceptance");
        assertEquals("39.81", acceptance.get("latitude").getAsString());
        assertEquals("-89.67", acceptance.get("longitude").getAsString());
        controller.pause();
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    /** With every provider off the screen opens the system location settings for a result. */
    @Test
    public void locationOffSendsTheScreenToTheLocationSettings() {
        locationManager().setLocationEnabled(false);

        JobRequestNotification screen = openJobRequest().get();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(5, started.requestCode);
    }

    /** Entering the fence sends the geofence service's intent, read as ENTER of that fence. */
    @Test
    public void enteringARegisteredFenceFiresTheAppsIntentAsEnter() {
        Intent serviceIntent = new Intent(context, GeofenceTransitionsIntentService.class)
                .putExtra("key_pref_job_id", "5001").putExtra("key_pref_event_code", "ARPU");
        new GeofenceManager(context).addGeofence(serviceIntent, "pick_up_vehicle_from_customer",
                39.8010, -89.6440, 1000f, 1011);
        ShadowLooper.idleMainLooper();

        GeofenceProximityReceiver.deliverLocation(context, fix(39.8020, -89.6445));
        ShadowLooper.idleMainLooper();

        Intent delivered = shadowOf((Application) context).getNextStartedService();
        assertNotNull(delivered);
        assertEquals(GeofenceTransitionsIntentService.class.getName(), delivered.getComponent().getClassName());
        assertEquals("5001", delivered.getStringExtra("key_pref_job_id"));
        GeofencingEvent event = GeofencingEvent.fromIntent(delivered);
        assertFalse(event.hasError());
        assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, event.getGeofenceTransition());
        assertEquals("pick_up_vehicle_from_customer", event.getTriggeringGeofences().get(0).getRequestId());
    }
}
