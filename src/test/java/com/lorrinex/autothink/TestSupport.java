/*
 * What the tests share: the backend stand-in started in-process on the address the settings asset
 * names, a signed-in driver's session as PassCodeVerificationActivity stores it, and a wait that
 * runs the main looper until the app's asynchronous work (Retrofit callbacks, tasks) has landed.
 */
package com.lorrinex.autothink;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.model.User;
import com.lorrinex.autothink.network.AppUrls;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.fail;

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

    /** Starts the stand-in and points the fixed hosts (event properties, error reports) at it. */
    public static BackendServer startBackend() throws IOException {
        AppUrls.eventPropertiesUrl = BASE_URL;
        AppUrls.reportUrl = BASE_URL;
        return BackendServer.start(8080, Paths.get("src/test/resources/backend/seed.json"));
    }

    /** How many requests the stand-in has served with this method and path. */
    public static long requests(BackendServer server, String method, String path) {
        return server.state().requestLog().stream()
                .filter(r -> r.get("method").getAsString().equals(method) && r.get("path").getAsString().equals(path))
                .count();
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

    /** Stores a session for the driver as the code-verification screen does after verify_otp. */
    public static SessionManager signIn(BackendServer server, String userId) {
        Context context = ApplicationProvider.getApplicationContext();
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
        AppUrls.defaultValue = BASE_URL;
        AppUrls.Credentials.clientId = "autothink-driver";
        AppUrls.Credentials.clientSecret = "local-secret";
        new PrefsStore(context, context.getPackageName()).putBoolean("key_pref_is_registered", true);
        return session;
    }
}
