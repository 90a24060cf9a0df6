/*
 * The start and the sign-in jobs (1 register a number, 2 verify the code, 3 grant location, 29 session
 * expiry): the launcher's choice of first screen, the refusals on the way, the SMS auto-fill, and what
 * an expired session does, all through the app's own screens against the backend stand-in.
 */
package com.lorrinex.autothink;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.activity.HomeActivity;
import com.lorrinex.autothink.activity.LocationPermissionActivity;
import com.lorrinex.autothink.activity.PassCodeVerificationActivity;
import com.lorrinex.autothink.activity.RegisterActivity;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        // The session store is a process-wide singleton: start each case without a session.
        SessionManager.getInstance(context).clear();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the app from its launcher intent and returns the intent of the screen it goes on to. */
    private Intent launch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(type, launcher).setup().get();
        return shadowOf(first).getNextStartedActivity();
    }

    private static String className(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return !(dialog instanceof androidx.appcompat.app.AlertDialog) || !dialog.isShowing() ? null
                : String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
    }

    /** The statuses the stand-in answered requests to the path with, in order. */
    private List<Integer> statuses(String path) {
        List<Integer> out = new ArrayList<>();
        for (JsonObject r : server.state().requestLog()) {
            if (r.get("path").getAsString().endsWith(path)) {
                out.add(r.get("status").getAsInt());
            }
        }
        return out;
    }

    /** Launcher → RegisterActivity: enters the number, picks the last environment and sends; returns the code screen's intent. */
    private Intent requestCode(String phone) throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, launch()).setup().get();
        ((EditText) register.findViewById(R.id.et_mobile_number)).setText(phone);
        Spinner environments = register.findViewById(R.id.sp_environment);
        environments.setSelection(environments.getCount() - 1);
        register.findViewById(R.id.btn_send_code).performClick();
        TestSupport.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        return shadowOf(register).getNextStartedActivity();
    }

    @Test
    public void freshInstallLandsOnRegisterWhichRefusesEmptyAndUnknownNumbers() throws Exception {
        Intent next = launch();
        assertEquals(RegisterActivity.class.getName(), className(next));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();

        register.findViewById(R.id.btn_send_code).performClick();
        assertEquals(context.getString(R.string.mobile_number_error), ShadowToast.getTextOfLatestToast());
        assertTrue(statuses("send_verification_code").isEmpty());

        ((EditText) register.findViewById(R.id.et_mobile_number)).setText("5550199999");
        register.findViewById(R.id.btn_send_code).performClick();
        TestSupport.waitFor(() -> dialogMessage() != null);
        assertEquals("No driver is registered with this mobile number", dialogMessage());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }

    @Test
    public void newDriverSignsInWithTheTextedCodeGrantsLocationAndReachesHome() throws Exception {
        Intent codeScreen = requestCode(TestSupport.DRIVER_PHONE);
        assertEquals(PassCodeVerificationActivity.class.getName(), className(codeScreen));
        PassCodeVerificationActivity verify = Robolectric.buildActivity(PassCodeVerificationActivity.class, codeScreen).setup().get();
        ((EditText) verify.findViewById(R.id.et_otp)).setText(server.lastCodeSentTo(TestSupport.DRIVER_PHONE));
        TestSupport.waitFor(verify::isFinishing);

        SessionManager session = SessionManager.getInstance(context);
        assertEquals(TestSupport.DRIVER_ID, server.state().authenticate(session.getAccessToken()));
        assertTrue(session.getAccessToken().startsWith("Bearer "));
        assertEquals(TestSupport.DRIVER_ID, session.getUserId());
        assertEquals("autothink-driver", session.getClientId());
        assertTrue(new PrefsStore(context, context.getPackageName()).getBoolean("key_pref_is_registered"));
        Intent permissionScreen = shadowOf(verify).getNextStartedActivity();
        assertEquals(LocationPermissionActivity.class.getName(), className(permissionScreen));
        // A registered driver's next launch skips registration.
        assertEquals(LocationPermissionActivity.class.getName(), className(launch()));

        ActivityController<LocationPermissionActivity> controller =
                Robolectric.buildActivity(LocationPermissionActivity.class, permissionScreen).setup();
        LocationPermissionActivity permission = controller.get();
        assertNull(shadowOf(permission).getNextStartedActivity());
        permission.findViewById(R.id.btn_location_permission).performClick();
        assertTrue(Arrays.asList(shadowOf(permission).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        controller.pause().resume();
        Intent home = shadowOf(permission).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), className(home));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void wrongCodeIsRefusedAndTheRetrievedSmsFillsAndVerifiesTheCode() throws Exception {
        PassCodeVerificationActivity verify = Robolectric.buildActivity(PassCodeVerificationActivity.class,
                requestCode(TestSupport.DRIVER_PHONE)).setup().get();
        String code = server.lastCodeSentTo(TestSupport.DRIVER_PHONE);
        EditText otp = verify.findViewById(R.id.et_otp);
        otp.setText(code.equals("000000") ? "111111" : "000000");
        TestSupport.waitFor(() -> dialogMessage() != null);
        assertEquals("Invalid verification code", dialogMessage());
        assertFalse(verify.isFinishing());
        assertNull(SessionManager.getInstance(context).getAccessToken());

        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.lastTextTo(TestSupport.DRIVER_PHONE));
        context.sendBroadcast(sms);
        TestSupport.waitFor(verify::isFinishing);
        assertEquals(code, otp.getText().toString());
        assertEquals(LocationPermissionActivity.class.getName(), className(shadowOf(verify).getNextStartedActivity()));
        assertTrue(SessionManager.getInstance(context).getAccessToken().startsWith("Bearer "));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallReplayed() {
        SessionManager session = TestSupport.signIn(server, TestSupport.DRIVER_ID);
        String before = session.getAccessToken();
        server.state().expireAccessTokensOf(TestSupport.DRIVER_ID);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitFor(() -> statuses("/api/v1/jobs").contains(200));
        assertEquals(Arrays.asList(401, 200), statuses("/api/v1/jobs"));
        assertNotEquals(before, session.getAccessToken());
        assertTrue(session.getAccessToken().startsWith("Bearer "));
        assertEquals(TestSupport.DRIVER_ID, server.state().authenticate(session.getAccessToken()));
        assertFalse(home.isFinishing());
    }

    @Test
    public void sessionWhoseRefreshIsRefusedEndsOnRegisterWithTheTaskClearedAndSessionWiped() throws Exception {
        SessionManager session = TestSupport.signIn(server, TestSupport.DRIVER_ID);
        server.state().revokeRefreshTokensOf(TestSupport.DRIVER_ID);
        server.state().expireAccessTokensOf(TestSupport.DRIVER_ID);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.waitFor(home::isFinishing);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), className(next));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        assertNull(session.getAccessToken());
        assertNull(session.getRefreshToken());
        assertFalse(new PrefsStore(context, context.getPackageName()).getBoolean("key_pref_is_registered"));
        assertEquals(RegisterActivity.class.getName(), className(launch()));
    }
}
