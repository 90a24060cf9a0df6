/*
 * The sign-in jobs, through the app's own screens against the backend stand-in from a fresh
 * install: 1 register a number (and the launcher's choice of first screen), 2 verify the code
 * (typed, or filled from the retrieved SMS), 3 grant location; with the refusals on the way.
 * What an expired session does (job 29) is in NetworkTest with the other token-refresh cases.
 */
package com.lorrinex.autothink;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.lorrinex.autothink.activity.HomeActivity;
import com.lorrinex.autothink.activity.LocationPermissionActivity;
import com.lorrinex.autothink.activity.PassCodeVerificationActivity;
import com.lorrinex.autothink.activity.RegisterActivity;
import com.lorrinex.autothink.data.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.location.LocationPermissionHelper;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts a BackendServer with no stored session. It drives RegisterActivity,
 * PassCodeVerificationActivity and LocationPermissionActivity by clicking their views and typing
 * into their fields, then reads the intents they start from Robolectric shadows. requestCode goes
 * from the launcher to Register, fills in the number, picks the last spinner entry and sends,
 * waiting until the next screen's intent is queued. codeScreen builds the code screen from that
 * intent, so each verification test first makes a real send_verification_code call. The server
 * keeps the code and the text it sent, which the tests use as the right answer; tearDown stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // No signIn here, so each test starts with no stored session, as a fresh install would.
        server = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The number of stand-in requests to send_verification_code. */
    private long codeRequests() {
        // Counting these requests lets a test show that refused input never reached the server.
        return TestSupport.requests(server, "POST", "/api/authentication/send_verification_code");
    }

    /** Launcher → RegisterActivity: enters the number, picks the last environment and sends; returns the code screen's intent. */
    private Intent requestCode(String phone) throws Exception {
        // launch returns the intent the launcher activity goes on to; building Register from that
        // intent keeps whatever extras the launcher put in it.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, TestSupport.launch()).setup().get();
        ((EditText) register.findViewById(R.id.et_mobile_number)).setText(phone);
        Spinner environments = register.findViewById(R.id.sp_environment);
        // Selecting by getCount() - 1 picks the last entry whatever the number of entries before
        // it.
        environments.setSelection(environments.getCount() - 1);
        register.findViewById(R.id.btn_send_code).performClick();
        // Sending is asynchronous; peek leaves the intent queued, so getNextStartedActivity on the
        // next line still returns it.
        TestSupport.waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
        return shadowOf(register).getNextStartedActivity();
    }

    /** The code screen the driver's registration opens. */
    private PassCodeVerificationActivity codeScreen() throws Exception {
        return Robolectric.buildActivity(PassCodeVerificationActivity.class, requestCode(TestSupport.DRIVER_PHONE)).setup().get();
    }

    // ------------------------------------------------------------------ 1 register a number

    @Test
    public void registeredNumberIsTextedACodeAndOpensTheCodeScreen() throws Exception {
        Intent codeScreen = requestCode(TestSupport.DRIVER_PHONE);

        assertEquals(PassCodeVerificationActivity.class.getName(), TestSupport.className(codeScreen));
        assertEquals(TestSupport.DRIVER_PHONE, codeScreen.getStringExtra("key_pref_mobile_number"));
        // Only the presence of the dealer_ship extra is checked, not its value.
        assertNotNull(codeScreen.getExtras().get("dealer_ship"));
        // A count of one shows that the click sent the request once.
        assertEquals(1, codeRequests());
        assertNotNull(server.lastCodeSentTo(TestSupport.DRIVER_PHONE));
    }

    @Test
    public void freshInstallLandsOnRegisterWhichRefusesEmptyAndUnknownNumbers() throws Exception {
        // On a fresh install the launcher goes on to Register; the verification test below shows
        // that the same launch skips Register once the driver is registered.
        Intent next = TestSupport.launch();
        assertEquals(RegisterActivity.class.getName(), TestSupport.className(next));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();

        // With the field empty, the number is refused locally with a toast, and the zero count
        // shows no request was sent.
        register.findViewById(R.id.btn_send_code).performClick();
        assertEquals(context.getString(R.string.mobile_number_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, codeRequests());

        ((EditText) register.findViewById(R.id.et_mobile_number)).setText("5550199999");
        // An unknown number does reach the server; the refusal comes back as an alert with the
        // server's message, and Register stays open without starting another screen.
        register.findViewById(R.id.btn_send_code).performClick();
        assertEquals("No driver is registered with this mobile number", TestSupport.message(TestSupport.alertDialog()));
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }

    // ------------------------------------------------------------------ 2 verify the code

    @Test
    public void typedCodeStoresTheSessionAndOpensTheLocationPermissionScreen() throws Exception {
        PassCodeVerificationActivity verify = codeScreen();
        // Resend is disabled right after a code has been sent.
        assertFalse(verify.findViewById(R.id.btn_resend_code).isEnabled());
        ((EditText) verify.findViewById(R.id.et_otp)).setText(server.lastCodeSentTo(TestSupport.DRIVER_PHONE));
        // Typing the code is enough to submit it, with no button click; waiting for the screen to
        // finish lets the verify call return.
        TestSupport.waitFor(verify::isFinishing);

        SessionManager session = SessionManager.getInstance(context);
        assertEquals(TestSupport.DRIVER_ID, server.state().authenticate(session.getAccessToken()));
        assertTrue(session.getAccessToken().startsWith("Bearer "));
        assertEquals(TestSupport.DRIVER_ID, session.getUserId());
        assertEquals("autothink-driver", session.getClientId());
        // isRegistered reads the device flag the launcher uses to skip Register, which the last
        // line of this test checks.
        assertTrue(TestSupport.isRegistered());
        assertEquals(LocationPermissionActivity.class.getName(), TestSupport.className(shadowOf(verify).getNextStartedActivity()));
        // A registered driver's next launch skips registration.
        assertEquals(LocationPermissionActivity.class.getName(), TestSupport.className(TestSupport.launch()));
    }

    @Test
    public void wrongCodeIsRefusedAndTheRetrievedSmsFillsAndVerifiesTheCode() throws Exception {
        PassCodeVerificationActivity verify = codeScreen();
        String code = server.lastCodeSentTo(TestSupport.DRIVER_PHONE);
        EditText otp = verify.findViewById(R.id.et_otp);
        // Chooses a six-digit code that always differs from the real one: 000000, or 111111 when
        // the real code is 000000.
        otp.setText(code.equals("000000") ? "111111" : "000000");
        // The refusal is shown as an alert, the screen stays open for another try, and no access
        // token is stored.
        assertEquals("Invalid verification code", TestSupport.message(TestSupport.alertDialog()));
        assertFalse(verify.isFinishing());
        assertNull(SessionManager.getInstance(context).getAccessToken());

        // The broadcast imitates a successful SMS Retriever result carrying the full text the
        // server sent, so the screen has to take the code out of the message itself.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.lastTextTo(TestSupport.DRIVER_PHONE));
        context.sendBroadcast(sms);
        TestSupport.waitFor(verify::isFinishing);
        // The field holds exactly the code that was sent, showing the message was read into the
        // digits and then verified as a typed code would be.
        assertEquals(code, otp.getText().toString());
        assertEquals(LocationPermissionActivity.class.getName(), TestSupport.className(shadowOf(verify).getNextStartedActivity()));
        assertTrue(SessionManager.getInstance(context).getAccessToken().startsWith("Bearer "));
    }

    // ------------------------------------------------------------------ 3 grant location

    @Test
    public void grantedLocationPermissionOpensHomeInAFreshTask() {
        // signIn stores the session a verified code would leave, so this test starts on the
        // permission screen.
        TestSupport.signIn(server, TestSupport.DRIVER_ID);
        // As the code screen opens it after verify_otp.
        Intent opened = new Intent(context, LocationPermissionActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityController<LocationPermissionActivity> controller =
                Robolectric.buildActivity(LocationPermissionActivity.class, opened).setup();
        LocationPermissionActivity permission = controller.get();
        // Without the permission, the screen starts nothing by itself.
        assertNull(shadowOf(permission).getNextStartedActivity());

        permission.findViewById(R.id.btn_location_permission).performClick();
        // From SDK 30 fine location is asked alone; background comes with the next tap.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(permission).getLastRequestedPermission().requestedPermissions));
        // Both denied in a combined request, with fine location's rationale to show: the dialog asks again.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The task list and the rationale flag are set before the result is delivered, so the
        // screen sees them when it handles the denial.
        task.baseActivity = permission.getComponentName();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // Both entries are -1, which is PackageManager.PERMISSION_DENIED.
        permission.onRequestPermissionsResult(LocationPermissionHelper.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{-1, -1});
        // The Ok button identifies the dialog that the denial opened.
        assertEquals("Ok", TestSupport.alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        TestSupport.grantLocation();
        // After the grant, pausing and resuming makes the screen check again; finding the
        // permissions granted, it opens Home.
        controller.pause().resume();

        Intent home = shadowOf(permission).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), TestSupport.className(home));
        // With CLEAR_TASK set, going back from Home cannot return to the sign-in screens.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
