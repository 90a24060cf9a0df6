/*
 * What the tests share: the backend stand-in started in-process on the address the settings asset
 * names, with the process-wide state a test must not inherit reset first; a signed-in driver's
 * session as PassCodeVerificationActivity stores it; the permissions, fixes and upload rows the
 * tests hand the app; a look at what the screen shows; and a wait that runs the main looper until
 * the app's asynchronous work (Retrofit callbacks, tasks) has landed.
 */
package com.lorrinex.autothink;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.model.User;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.RetrofitClients;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.OkHttpClient;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public final class TestSupport {

    public static final String DRIVER_PHONE = "5550100001";
    public static final String DRIVER_ID = "101";
    public static final String BASE_URL = "http://localhost:8080/";

    static {
        // Retrofit hands its callbacks to the main looper only when it sees the Android VM.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private TestSupport() {
    }

    private static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /**
     * Resets what outlives a test in the process, then starts the stand-in and points the fixed
     * hosts (event properties, error reports) at it.
     */
    public static BackendServer startBackend() throws Exception {
        resetProcessState();
        AppUrls.eventPropertiesUrl = BASE_URL;
        AppUrls.reportUrl = BASE_URL;
        return BackendServer.start(8080, Paths.get("src/test/resources/backend/seed.json"));
    }

    /**
     * The database, the session store and the verify client are process-wide, and FileProvider
     * keeps the roots it read under the first test's files directory: each test starts with an
     * empty database, no session or verify client, and roots read afresh.
     */
    public static void resetProcessState() throws Exception {
        resetDatabase();
        SessionManager.getInstance(context()).clear();
        AppUrls.StagingConfig.clientId = "";
        AppUrls.StagingConfig.clientSecret = "";
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Closes the shared database and deletes data.db, so the next getInstance opens it afresh. */
    public static void resetDatabase() throws Exception {
        Field instance = AppDataBase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDataBase open = (AppDataBase) instance.get(null);
        if (open != null) {
            open.close();
        }
        instance.set(null, null);
        context().deleteDatabase("data.db");
    }

    /** Stores a session for the driver as the code-verification screen does after verify_otp. */
    public static SessionManager signIn(BackendServer server, String userId) {
        Context context = context();
        JsonObject token = server.state().issueTokensFor(userId);
        SessionManager session = SessionManager.getInstance(context);
        session.setAccessToken(token.get("token_type").getAsString() + " " + token.get("access_token").getAsString());
        session.setRefreshToken(token.get("refresh_token").getAsString());
        session.setUserId(userId);
        session.setCurrentUser(new Gson().fromJson(server.state().user(userId), User.class));
        session.setSignedIn(true);
        session.setBaseUrl(BASE_URL);
        session.setClientId("autothink-driver");
        session.setClientSecret("local-secret");
        AppUrls.apiBaseUrl = BASE_URL;
        AppUrls.Credentials.clientId = "autothink-driver";
        AppUrls.Credentials.clientSecret = "local-secret";
        new PrefsStore(context, context.getPackageName()).putBoolean("key_pref_is_registered", true);
        return session;
    }

    /** The device-level flag the launcher reads to skip registration. */
    public static boolean isRegistered() {
        return new PrefsStore(context(), context().getPackageName()).getBoolean("key_pref_is_registered");
    }

    /** Grants the location permissions the app asks for, and any others given. */
    public static void grantLocation(String... others) {
        Application application = ApplicationProvider.getApplicationContext();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        if (others.length > 0) {
            shadowOf(application).grantPermissions(others);
        }
    }

    public static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
    }

    /** An accurate GPS fix taken now. */
    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Hands the fix to the platform LocationManager's listeners and runs what they post. */
    public static void deliver(Location location) {
        locationManager().simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    /** Creates and starts the service as the system does for startService. */
    public static <T extends Service> T startService(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** An upload row for the job's event in the given status, not yet stored. */
    public static FilesUploadInfo uploadRow(String jobId, String event, int status) {
        FilesUploadInfo row = new FilesUploadInfo();
        row.setJobId(jobId);
        row.setEventStatus(event);
        row.setFilesUploadStatus(status);
        return row;
    }

    /** How many requests the stand-in has served with this method and path. */
    public static long requests(BackendServer server, String method, String path) {
        return server.state().requestLog().stream()
                .filter(r -> r.get("method").getAsString().equals(method) && r.get("path").getAsString().equals(path))
                .count();
    }

    /** Starts the app from its launcher intent and returns the intent of the screen it goes on to. */
    public static Intent launch() throws Exception {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(type, launcher).setup().get();
        return shadowOf(first).getNextStartedActivity();
    }

    public static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in time");
    }

    /** Waits until the API client has no call in flight, then runs the callbacks they posted. */
    public static void settleCalls() {
        OkHttpClient client = (OkHttpClient) RetrofitClients.getInstance(BASE_URL).callFactory();
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for an alert dialog on screen and returns the newest (progress dialogs are not alert dialogs). */
    public static AlertDialog alertDialog() {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                    found[0] = (AlertDialog) shown.get(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The visible, non-empty texts under a view, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collectTexts(view, out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
