/*
 * The network layer as the app's callers meet it against the backend stand-in, with the seeded
 * driver signed in: a 401 is mended by one oauth/token refresh with the stored client credentials
 * and the call replayed, from a screen (Home) and from a service (SyncDataToServer, job 25 type 1);
 * a refused refresh ends the session (job 29) from a screen and from a service; Home's bootstrap
 * fetches the event-properties file from the host AppUrls.eventPropertiesUrl names and caches it
 * in filesDir (job 4); a reply the app cannot read lands in API_ERROR_LOGS (job 28).
 */
package com.lorrinex.autothink;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.activity.HistoryActivity;
import com.lorrinex.autothink.activity.HomeActivity;
import com.lorrinex.autothink.activity.RegisterActivity;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.APILogsEntity;
import com.lorrinex.autothink.fragment.UpcomingJobsFragment;
import com.lorrinex.autothink.network.ApiCallback;
import com.lorrinex.autothink.service.SyncDataToServer;
import com.lorrinex.autothink.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts a BackendServer on port 8080 and, in setUp, stores a signed-in session for the
 * seeded driver. It then drives HomeActivity, HistoryActivity or the SyncDataToServer service and
 * checks the result through the server's request log and token state, the SessionManager and the
 * Room API log table. statuses reads the log in order for one path, so a refresh-and-replay shows
 * as 401 then 200. syncPushIdentity writes a push token before starting the type-1 sync, and
 * pushIdentity reads back what the server recorded for the driver. tearDown stops the server so
 * the next test's startBackend can bind the same port.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;
    /**
     * The SessionManager singleton that signIn returns; the tests read the app's token writes back
     * through it, such as a changed access token after a refresh or null after the session ends.
     */
    private SessionManager session;

    @Before
    public void setUp() throws Exception {
        // startBackend first clears the database, the session and FileProvider's roots, so signIn
        // on the next line writes into an empty session.
        server = TestSupport.startBackend();
        session = TestSupport.signIn(server, TestSupport.DRIVER_ID);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The statuses the stand-in answered requests to the path with, in order. */
    private List<Integer> statuses(String path) {
        List<Integer> out = new ArrayList<>();
        // The log keeps requests in arrival order; filtering only on path counts every HTTP method
        // to it together.
        for (JsonObject r : server.state().requestLog()) {
            if (r.get("path").getAsString().equals(path)) {
                out.add(r.get("status").getAsInt());
            }
        }
        return out;
    }

    /** Starts the one-shot sync that registers the device's push identity (type 1). */
    private void syncPushIdentity() {
        // The token has to be stored under fire_base_id before the service starts, because the
        // type-1 sync sends it and the tests then look for fcm-token-7 on the server and in the
        // session.
        new PrefsStore(context, context.getPackageName()).putString("fire_base_id", "fcm-token-7");
        TestSupport.startService(SyncDataToServer.class,
                new Intent(context, SyncDataToServer.class).putExtra("key_api_call_type", 1));
    }

    private String pushIdentity() {
        JsonObject user = server.state().user(TestSupport.DRIVER_ID);
        // A JSON null means the server holds no identity for the driver; it becomes Java null so a
        // test can assertNull after the session ends.
        return user.get("push_notification_identity").isJsonNull() ? null : user.get("push_notification_identity").getAsString();
    }

    // ------------------------------------------------------------------ refresh and replay

    @Test
    public void expiredTokenOfAScreenIsRefreshedAndTheCallReplayed() {
        String before = session.getAccessToken();
        // Only access tokens are expired and the refresh token stays valid, so Home's first jobs
        // call gets a 401 and its refresh is accepted.
        server.state().expireAccessTokensOf(TestSupport.DRIVER_ID);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waiting for a 200, not just any request, lets the refresh and the replay both finish
        // before the log is compared; waitFor fails the test after ten seconds.
        TestSupport.waitFor(() -> statuses("/api/v1/jobs").contains(200));
        // Exactly two entries show the call was replayed once after the refresh, with no further
        // retry.
        assertEquals(Arrays.asList(401, 200), statuses("/api/v1/jobs"));
        assertNotEquals(before, session.getAccessToken());
        assertTrue(session.getAccessToken().startsWith("Bearer "));
        // authenticate maps a stored Bearer header back to a user id, so this shows the new token
        // is one the server issued for this driver, not merely a different string.
        assertEquals(TestSupport.DRIVER_ID, server.state().authenticate(session.getAccessToken()));
        // Home stays open, which tells a recovered 401 apart from the session-ending path tested
        // further down.
        assertFalse(home.isFinishing());
    }

    /** Job-list answers that land after the history screen is gone, a 401 or a failed call, are dropped quietly. */
    @Test
    public void jobListAnswersAfterTheScreenIsGoneAreDropped() {
        // setup runs the activity through create, start and resume; settleCalls then waits for the
        // fragments' first job-list calls and runs their callbacks, so none of those are still
        // pending later.
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
        TestSupport.settleCalls();
        List<Fragment> lists = history.get().getSupportFragmentManager().getFragments();
        // One fragment lists upcoming jobs and one completed jobs; the loop tells them apart with
        // instanceof UpcomingJobsFragment to pass each its own request tag.
        assertEquals(2, lists.size());
        // The activity is destroyed first, so every callback below reaches a fragment whose screen
        // is gone.
        history.pause().stop().destroy();
        for (Fragment list : lists) {
            ((ApiCallback) list).onResponse(null, Response.error(401, ResponseBody.create("{\"errors\":[\"Unauthorized\"]}",
                    MediaType.get("application/json"))), list instanceof UpcomingJobsFragment ? "user_appointments" : "user_completed_appointments");
            ((ApiCallback) list).onFailure(null, new IOException("offline"), "user_appointments");
        }
        // No token request shows that a late 401 starts no refresh, and no toast shows that
        // nothing is reported to the driver.
        assertEquals(0, TestSupport.requests(server, "POST", "/oauth/token"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void expiredTokenOfAServiceIsRefreshedOnceAndTheCallReplayed() {
        String expired = session.getAccessToken();
        // Only this one token is expired, unlike expireAccessTokensOf, so the single refresh
        // counted below belongs to the service's call.
        server.state().expireAccessToken(expired);

        syncPushIdentity();

        TestSupport.waitFor(() -> "fcm-token-7".equals(session.getFcmToken()));   // stored from the replayed call's reply
        assertEquals("fcm-token-7", pushIdentity());
        // One token request shows the service refreshed once and replayed its call, instead of
        // refreshing again on a retry.
        assertEquals(1, TestSupport.requests(server, "POST", "/oauth/token"));
        assertNotEquals(expired, session.getAccessToken());
        assertEquals(TestSupport.DRIVER_ID, server.state().authenticate(session.getAccessToken()));
    }

    // ------------------------------------------------------------------ 29 session expiry

    @Test
    public void sessionWhoseRefreshIsRefusedEndsOnRegisterWithTheTaskClearedAndSessionWiped() throws Exception {
        // With refresh tokens revoked and access tokens expired, the jobs call gets a 401 and the
        // refresh that follows is refused, which is what ends the session.
        server.state().revokeRefreshTokensOf(TestSupport.DRIVER_ID);
        server.state().expireAccessTokensOf(TestSupport.DRIVER_ID);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home finishing is the sign that it gave up; waiting on it also runs the looper until the
        // Register intent is queued.
        TestSupport.waitFor(home::isFinishing);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), TestSupport.className(next));
        // Masking with the two flags requires both while allowing others; the background test
        // below requires exactly these two.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNull(session.getAccessToken());
        assertNull(session.getRefreshToken());
        assertFalse(TestSupport.isRegistered());
        // launch runs the launcher activity anew, showing that the cleared registration flag also
        // sends the next app start to Register.
        assertEquals(RegisterActivity.class.getName(), TestSupport.className(TestSupport.launch()));
    }

    /** In the background the session ends the same way, and the sync alarm of an on-duty driver stops. */
    @Test
    public void refusedRefreshInTheBackgroundEndsTheSession() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is armed first so that ending the session has something to cancel; the empty
        // alarm list checked below shows it was cancelled.
        AppUtils.scheduleSyncJob(context, 300000);   // as Home arms it for a driver on duty
        server.state().expireAccessTokensOf(TestSupport.DRIVER_ID);
        server.state().revokeRefreshTokensOf(TestSupport.DRIVER_ID);

        syncPushIdentity();

        // A service has no screen that could finish, so the wiped access token is the signal that
        // the session has ended.
        TestSupport.waitFor(() -> session.getAccessToken() == null);
        assertNull(session.getRefreshToken());
        assertFalse(TestSupport.isRegistered());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // With no activity involved, the Register intent is started from the application context
        // and read from the application's shadow.
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), TestSupport.className(next));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
        // A null identity shows that ending the session also cleared the driver's push identity on
        // the server.
        assertNull(pushIdentity());
    }

    // ------------------------------------------------------------------ 4 home bootstrap

    @Test
    public void eventPropertiesAreFetchedFromTheirHostAndCached() throws Exception {
        File cached = new File(context.getFilesDir(), "event_properties.json");
        // Checking that the file is absent first ensures the file found below was written by this
        // Home start.
        assertFalse(cached.exists());

        Robolectric.buildActivity(HomeActivity.class).setup();

        TestSupport.waitFor(cached::exists);
        JsonObject saved = new Gson().fromJson(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        // The job_types values are compared as JSON, so whitespace and key order in the saved file
        // do not matter.
        assertEquals(server.state().eventProperties().get("job_types"), saved.get("job_types"));
        // Exactly one GET to this path on the local server shows that the download went to the
        // host startBackend set and was not repeated.
        assertEquals(1, TestSupport.requests(server, "GET", "/mobile/job_event_properties_prod.json"));
    }

    // ------------------------------------------------------------------ 28 API error log

    @Test
    public void unreadableReplyIsLoggedAsApiError() {
        JsonObject job = server.state().job("5002");
        // Copying job 5002 under a new id keeps every other field readable, so the address given
        // as a plain string is the only bad value in the reply.
        job.addProperty("id", "5009");
        job.addProperty("pickup_address", "77 Birch Lane");   // an address object is expected
        server.state().addJob(job);

        Robolectric.buildActivity(HomeActivity.class).setup();

        TestSupport.waitFor(() -> !AppDataBase.getInstance(context).apiLogsDao().getLogs().isEmpty());
        List<APILogsEntity> logs = AppDataBase.getInstance(context).apiLogsDao().getLogs();
        // Exactly one row: the failed read is logged once for the jobs call.
        assertEquals(1, logs.size());
        assertEquals("/api/v1/jobs", logs.get(0).getApiEndPoint());
        // For this parse failure the stored code is "0", not the reply's HTTP status.
        assertEquals("0", logs.get(0).getResponseCode());
        // Gson reports a string found where an object was expected with BEGIN_OBJECT in its
        // message, so the stored error body holds that parse error.
        assertTrue(logs.get(0).getErrorBody().contains("BEGIN_OBJECT"));
    }
}
