/*
 * The network layer as the app's callers meet it against the backend stand-in: a 401 is mended
 * by one oauth/token refresh with the stored client credentials and the call replayed; a refused
 * refresh ends the session; the event-properties file comes from the host AppUrls.eventPropertiesUrl
 * names and is cached in filesDir; a reply the app cannot read lands in API_ERROR_LOGS.
 */
package com.lorrinex.autothink;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.activity.HomeActivity;
import com.lorrinex.autothink.activity.RegisterActivity;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.APILogsEntity;
import com.lorrinex.autothink.service.SyncDataToServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private BackendServer server;
    private Context context;
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        context = ApplicationProvider.getApplicationContext();
        // The session and the database are process-wide singletons that outlive a test.
        SessionManager.getInstance(context).clear();
        session = TestSupport.signIn(server, TestSupport.DRIVER_ID);
        AppDataBase.getInstance(context).clearAllTables();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheCallReplayed() {
        new PrefsStore(context, context.getPackageName()).putString("fire_base_id", "fcm-token-7");
        String expired = session.getAccessToken();
        server.state().expireAccessToken(expired);

        Intent register = new Intent(context, SyncDataToServer.class).putExtra("key_api_call_type", 1);
        Robolectric.buildService(SyncDataToServer.class, register).create().startCommand(0, 1);

        TestSupport.waitFor(() -> "fcm-token-7".equals(session.getFcmToken()));   // stored from the replayed call's reply
        assertEquals("fcm-token-7", pushIdentity());
        assertEquals(1, TestSupport.requests(server, "POST", "/oauth/token"));
        assertNotEquals(expired, session.getAccessToken());
        assertEquals(TestSupport.DRIVER_ID, server.state().authenticate(session.getAccessToken()));
    }

    private String pushIdentity() {
        JsonObject user = server.state().user(TestSupport.DRIVER_ID);
        return user.get("push_notification_identity").isJsonNull() ? null : user.get("push_notification_identity").getAsString();
    }

    @Test
    public void refusedRefreshInTheBackgroundEndsTheSession() {
        new PrefsStore(context, context.getPackageName()).putString("fire_base_id", "fcm-token-7");
        server.state().expireAccessTokensOf(TestSupport.DRIVER_ID);
        server.state().revokeRefreshTokensOf(TestSupport.DRIVER_ID);

        Intent register = new Intent(context, SyncDataToServer.class).putExtra("key_api_call_type", 1);
        Robolectric.buildService(SyncDataToServer.class, register).create().startCommand(0, 1);

        TestSupport.waitFor(() -> session.getAccessToken() == null);
        assertNull(session.getRefreshToken());
        assertFalse(new PrefsStore(context, context.getPackageName()).getBoolean("key_pref_is_registered"));
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        assertNull(pushIdentity());
    }

    @Test
    public void eventPropertiesAreFetchedFromTheirHostAndCached() throws Exception {
        File cached = new File(context.getFilesDir(), "event_properties.json");
        assertFalse(cached.exists());

        Robolectric.buildActivity(HomeActivity.class).setup();

        TestSupport.waitFor(cached::exists);
        JsonObject saved = new Gson().fromJson(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        assertEquals(server.state().eventProperties().get("job_types"), saved.get("job_types"));
        assertEquals(1, TestSupport.requests(server, "GET", "/mobile/job_event_properties_prod.json"));
    }

    @Test
    public void unreadableReplyIsLoggedAsApiError() {
        JsonObject job = server.state().job("5002");
        job.addProperty("id", "5009");
        job.addProperty("pickup_address", "77 Birch Lane");   // an address object is expected
        server.state().addJob(job);

        Robolectric.buildActivity(HomeActivity.class).setup();

        TestSupport.waitFor(() -> !AppDataBase.getInstance(context).trackDao().getLogs().isEmpty());
        List<APILogsEntity> logs = AppDataBase.getInstance(context).trackDao().getLogs();
        assertEquals(1, logs.size());
        assertEquals("/api/v1/jobs", logs.get(0).getApiEndPoint());
        assertEquals("0", logs.get(0).getResponseCode());
        assertTrue(logs.get(0).getErrorBody().contains("BEGIN_OBJECT"));
    }
}
