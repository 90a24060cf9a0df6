/*
 * The location branches of the job-request screen (job 21) as the app joins the Play services
 * stand-ins: a fix from the platform LocationManager that arrives after the screen opened reaches
 * its LocationTracker listener (the cached last fix is the path of the job-21 test in
 * BackgroundTest), and switched-off location sends the screen to the system settings. The
 * geofence path is covered end to end by BackgroundTest's arrival notice (job 26).
 */
package com.lorrinex.autothink;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonObject;
import com.lorrinex.autothink.activity.JobRequestNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        TestSupport.signIn(server, TestSupport.DRIVER_ID);
        TestSupport.grantLocation();
    }

    @After
    public void tearDown() {
        server.stop();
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

        TestSupport.deliver(TestSupport.fix(39.81, -89.67));
        screen.findViewById(R.id.btn_accept).performClick();

        TestSupport.waitFor(() -> "accepted".equals(server.state().jobRequest("9001").get("status").getAsString()));
        JsonObject acceptance = server.state().jobRequest("9001").getAsJsonObject("acceptance");
        assertEquals("39.81", acceptance.get("latitude").getAsString());
        assertEquals("-89.67", acceptance.get("longitude").getAsString());
        controller.pause();
        assertTrue(TestSupport.locationManager().getLocationUpdateListeners().isEmpty());
    }

    /** With every provider off the screen opens the system location settings for a result. */
    @Test
    public void locationOffSendsTheScreenToTheLocationSettings() {
        TestSupport.locationManager().setLocationEnabled(false);

        JobRequestNotification screen = openJobRequest().get();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(5, started.requestCode);
    }
}
