/*
 * The location-off branch of the job-request screen (job 21) as the app joins the Play services
 * stand-ins: switched-off location sends the screen to the system settings. A fix reaching the
 * screen's tracker and the geofence path are covered end to end in BackgroundTest (jobs 21, 26).
 */
package com.lorrinex.autothink;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.lorrinex.autothink.activity.JobRequestNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

    private JobRequestNotification openJobRequest() {
        Intent intent = new Intent(context, JobRequestNotification.class).putExtra("job_request_id", "9001");
        return Robolectric.buildActivity(JobRequestNotification.class, intent).setup().get();
    }

    /** With every provider off the screen opens the system location settings for a result. */
    @Test
    public void locationOffSendsTheScreenToTheLocationSettings() {
        TestSupport.locationManager().setLocationEnabled(false);

        JobRequestNotification screen = openJobRequest();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(5, started.requestCode);
    }
}
