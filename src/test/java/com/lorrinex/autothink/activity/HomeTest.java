/*
 * The home screen of a signed-in driver against the backend stand-in: the pending work orders (7),
 * the remote-config kill switch and forced update (5), the duty switch (6) and its refusal while
 * a job is active, and a job accepted (8) and worked step by step to completion (9) through the
 * screens each step opens (10 vehicle details, 11 photos taken through the camera, 12 signature,
 * 13 upload details), with the proof rows left queued for upload, the geofences of the arrival
 * steps and the minimum-photo rule; and a saved signature redone from its preview (14).
 */
package com.lorrinex.autothink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.location.GeofenceProximityReceiver;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.TestSupport;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.fragment.MapFragment;
import com.lorrinex.autothink.service.UploadFilesService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.location.LocationListener;
import app.location.LocationTracker;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs HomeActivity and each screen it starts under Robolectric against a BackendServer that setUp
 * starts afresh and signs the driver into. Robolectric does not launch the screens an activity
 * starts, so `next` takes the intent the parent started for a result and builds that activity from
 * it, and `returnResult` hands the finished child's result back. Each hop of a job's flow is
 * therefore one next/returnResult pair. Outcomes are checked in three places: the views, the
 * server's recorded state and request log, and the app database's DAOs. Because these change only
 * after the app's work is done, every wait polls a condition through `TestSupport.waitFor`.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Request id of the one geofence the arrival steps register; the job tests compare the whole
     * list of registered ids with this single id.
     */
    private static final String FENCE = "pick_up_vehicle_from_customer";

    private BackendServer server;
    private Context context;
    private AppDataBase database;
    /**
     * Wall-clock second of the latest `takePhoto` call, so the next call can wait for a new
     * second; JUnit builds a new instance for each test, so this starts at 0 and the first capture
     * never waits.
     */
    private long lastCaptureSecond;

    @Before
    public void setUp() throws Exception {
        // The server must be running before `signIn`, which is given it; tearDown stops it again.
        server = TestSupport.startBackend();
        context = ApplicationProvider.getApplicationContext();
        database = AppDataBase.getInstance(context);
        TestSupport.signIn(server, TestSupport.DRIVER_ID);
        TestSupport.grantLocation(Manifest.permission.CAMERA);
        TestSupport.locationManager().setLocationEnabled(true);
        // A camera app to answer ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Robolectric's package manager resolves no activity for an intent unless one is
        // registered, so without this an image-capture intent would find no handler.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------------------------------------------------------------------------------- jobs

    @Test
    public void homeListsThePendingWorkOrders() {
        HomeActivity home = openHome();

        // The exact title text, with its leading space and double space, is matched against the
        // two jobs the server holds.
        assertEquals(" 2  Pending Work Orders", text(home, R.id.tv_title));
        RecyclerView list = home.findViewById(R.id.rv_bottom_services);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Lee Morgan", ((TextView) row(list, 0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("400 Oak Avenue, Springfield", ((TextView) row(list, 0).findViewById(R.id.tv_address)).getText().toString());
        assertEquals("Ana Silva", ((TextView) row(list, 1).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void killSwitchClosesTheAppAndForcedUpdateOpensTheStore() {
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // `FirebaseRemoteConfig.getInstance()` returns one shared instance, so values set here
        // stay set for the second `openHome` below.
        config.setValue("is_app_enable", "false");
        HomeActivity home = openHome();
        AlertDialog disabled = TestSupport.alertDialog();
        assertEquals(context.getString(R.string.dialog_app_disable_message), TestSupport.message(disabled));
        disabled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative button of the disabled dialog is expected to close the home screen; the
        // wait ends once it is finishing.
        TestSupport.waitFor(home::isFinishing);

        // The kill switch is turned back on first; otherwise the second home would show the
        // disabled dialog again and never reach the update check.
        config.setValue("is_app_enable", "true");
        config.setValue("force_update_required", "true");
        config.setValue("android_version_name", "99.0");
        home = openHome();
        AlertDialog update = TestSupport.alertDialog();
        assertEquals(context.getString(R.string.dialog_force_update_message), TestSupport.message(update));
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(home::isFinishing);
        // The positive button must both finish home and start a store intent whose data names this
        // app's package; `getNextStartedActivity` reads that intent back.
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()),
                shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void dutySwitchTakesTheDriverOffDutyAndBackOn() {
        HomeActivity home = openHome();
        SessionManager session = SessionManager.getInstance(context);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.peekNextScheduledAlarm());   // the sync job of a driver on duty

        // The `sign_in` menu item works as the duty toggle: while on duty, pressing it signs the
        // driver off on the server and in the session.
        shadowOf(home).clickMenuItem(R.id.sign_in);
        TestSupport.waitFor(() -> !session.isSignedIn());
        assertFalse(server.state().user(TestSupport.DRIVER_ID).get("sign_in").getAsBoolean());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rel_sign_off).getVisibility());
        assertNull(alarms.peekNextScheduledAlarm());

        // The off-duty panel's own sign-in view puts the driver back on duty.
        home.findViewById(R.id.tv_sign_in).performClick();
        TestSupport.waitFor(session::isSignedIn);
        assertTrue(server.state().user(TestSupport.DRIVER_ID).get("sign_in").getAsBoolean());
        TestSupport.waitFor(() -> TestSupport.requests(server, "GET", "/api/v1/jobs") == 2);   // the list fetched again
        assertEquals(View.GONE, home.findViewById(R.id.rel_sign_off).getVisibility());
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void goingOffDutyIsRefusedWhileAJobIsActive() {
        HomeActivity home = openHome();
        accept(home, 0, "5001", "Arrived at customer");

        shadowOf(home).clickMenuItem(R.id.sign_in);
        // A refusal sends no request and changes no state, so there is nothing to poll; the test
        // waits half a second of wall-clock time and then checks that nothing moved.
        long settled = System.currentTimeMillis() + 500;
        TestSupport.waitFor(() -> System.currentTimeMillis() > settled);

        assertEquals(context.getString(R.string.signout_error_message), ShadowToast.getTextOfLatestToast());
        // A request path containing `sign_in_off` in the log would mean the app asked the server
        // to take the driver off duty anyway.
        assertTrue(server.state().requestLog().stream()
                .noneMatch(r -> r.get("path").getAsString().contains("sign_in_off")));
        assertTrue(server.state().user(TestSupport.DRIVER_ID).get("sign_in").getAsBoolean());
        assertTrue(SessionManager.getInstance(context).isSignedIn());
    }

    @Test
    public void pickUpJobIsWorkedToCompletionWithPhotosAndSignatures() throws Exception {
        HomeActivity home = openHome();
        accept(home, 0, "5001", "Arrived at customer");
        // The arrival step watches the customer's address.
        assertEquals(Collections.singletonList(FENCE), GeofenceProximityReceiver.registeredRequestIds(context));

        // Pressing the action on the arrival step moves on to "Pick up vehicle", and the assertion
        // below shows the arrival fence is removed.
        step(home, "Pick up vehicle");
        assertTrue(GeofenceProximityReceiver.registeredRequestIds(context).isEmpty());

        // PKUP: photos and signature through the upload-details screen.
        pressAction(home);
        // The PKUP action opens the upload-details screen, which in turn starts the photo list and
        // the signature pad for its own results.
        UploadDetailsActivity details = next(home, UploadDetailsActivity.class);
        details.findViewById(R.id.rl_photo).performClick();
        PhotosListActivity photos = next(details, PhotosListActivity.class);
        takePhoto(photos, 0);
        takePhoto(photos, 1);
        done(photos);
        // Both photos must already be saved before the photo screen hands back, because PKUP's
        // rule, checked in the last test, refuses a single photo.
        returnResult(details, photos);
        details.findViewById(R.id.rl_signature).performClick();
        sign(next(details, SignatureActivity.class), details);
        ((EditText) details.findViewById(R.id.et_comments)).setText("Scratch on the rear bumper");
        done(details);
        returnResult(home, details);
        // Handing the details back to home is what sends PKUP; its panel then moves on to the next
        // step.
        awaitAction(home, "Arrived at service center");

        step(home, "Hand over vehicle");

        // DLSC: a signature alone, the last step.
        pressAction(home);
        sign(next(home, SignatureActivity.class), home);
        awaitList(home, " 1  Pending Work Order");

        assertEquals("Completed", server.state().jobStatus("5001"));
        // Index 2 is the third event logged for 5001, the one after ACPT and ARPU, which is the
        // PKUP carrying the two photos.
        assertEquals(2, server.state().jobEventLog("5001").get(2).get("pictures_count").getAsInt());
        assertQueued("5001", "PKUP", 2, 1);
        assertEquals("Scratch on the rear bumper", database.filesDao().getByKeys("5001", "PKUP").get(0).getComments());
        assertQueued("5001", "DLSC", 0, 1);
        // `startedServices` drains Robolectric's queue of started services, so this check sees
        // every service the flow has started so far.
        assertTrue(startedServices().contains(UploadFilesService.class.getName()));
        // The session forgets the job id once the last step is sent.
        assertNull(SessionManager.getInstance(context).getJobId());
    }

    @Test
    public void dropJobIsWorkedToCompletionThroughVehicleDetailsAndPhotos() throws Exception {
        HomeActivity home = openHome();
        // Row 1 holds the second job; its first step needs no arrival, so no fence is registered
        // yet.
        accept(home, 1, "5002", "Collect vehicle");
        assertTrue(GeofenceProximityReceiver.registeredRequestIds(context).isEmpty());

        // DCOL: the vehicle details are sent before the step.
        pressAction(home);
        UpdateVehicleInfoActivity vehicle = next(home, UpdateVehicleInfoActivity.class);
        ((EditText) vehicle.findViewById(R.id.et_vehicle_mileage)).setText("18850");
        vehicle.findViewById(R.id.btn_update_vehicle).performClick();
        // The update button is expected to send the mileage and finish the screen, and the server
        // assertion below confirms the value was stored.
        TestSupport.waitFor(vehicle::isFinishing);
        returnResult(home, vehicle);
        awaitAction(home, "Arrived at customer");
        // The server keeps the mileage as text, so the comparison is made as a string.
        assertEquals("18850", server.state().job("5002").get("vehicle_mileage").getAsString());
        assertEquals(Collections.singletonList(FENCE), GeofenceProximityReceiver.registeredRequestIds(context));

        step(home, "Deliver vehicle");
        assertTrue(GeofenceProximityReceiver.registeredRequestIds(context).isEmpty());

        // DDLV: photos alone, the last step; a second title beyond its minimum of one, both filled.
        File properties = new File(context.getFilesDir(), "event_properties.json");
        // The app's event properties are read from the files directory as JSON, then DDLV's
        // `photo_titles` array gains "Fuel gauge".
        JsonObject config = new Gson().fromJson(new String(Files.readAllBytes(properties.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement event : config.getAsJsonArray("job_events")) {
            if (event.getAsJsonObject().get("event_code").getAsString().equals("DDLV")) event.getAsJsonObject().getAsJsonArray("photo_titles").add("Fuel gauge");
        }
        // The file is rewritten before the action is pressed, so the change is in place before the
        // photo screen is started.
        Files.write(properties.toPath(), config.toString().getBytes(StandardCharsets.UTF_8));
        pressAction(home);
        PhotosListActivity photos = next(home, PhotosListActivity.class);
        takePhoto(photos, 0);
        takePhoto(photos, 1);
        done(photos);
        returnResult(home, photos);
        // With both titles filled the last step completes the job, and the list drops to one
        // pending order.
        awaitList(home, " 1  Pending Work Order");

        assertEquals("Completed", server.state().jobStatus("5002"));
        // DDLV is queued with two photos and no signature row.
        assertQueued("5002", "DDLV", 2, 0);
    }

    /** The location settings answer, granted or declined, reaches the map's tracker. */
    @Test
    public void locationSettingsAnswerReachesTheMapsTracker() {
        HomeActivity home = openHome();
        List<String> heard = new ArrayList<>();
        // Each MapFragment's tracker is replaced with one whose listener records the callbacks, so
        // the order in which they arrive can be checked.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapFragment) {
                ((MapFragment) fragment).locationTracker = new LocationTracker(home, false, new LocationListener() {
                    @Override public void onLocationChanged(Location location) { }
                    @Override public void onLocationFailed() { heard.add("failed"); }
                    @Override public void onSettingsResolved() { heard.add("resolved"); }
                });
            }
        }
        // An OK result under request code 5 is expected to give "resolved", and a canceled one
        // with a null intent to give "failed", in that order.
        home.onActivityResult(5, Activity.RESULT_OK, new Intent());
        home.onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("resolved", "failed"), heard);
    }

    @Test
    public void aStepWithTooFewPhotosIsRefused() throws Exception {
        HomeActivity home = openHome();
        accept(home, 0, "5001", "Arrived at customer");
        step(home, "Pick up vehicle");
        pressAction(home);
        UploadDetailsActivity details = next(home, UploadDetailsActivity.class);

        // With no photos at all, pressing done only shows a toast, and the screen stays open.
        done(details);
        assertEquals("Please upload photos", ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing());

        details.findViewById(R.id.rl_photo).performClick();
        PhotosListActivity photos = next(details, PhotosListActivity.class);
        takePhoto(photos, 0);
        // One photo is below PKUP's minimum, so the photo screen shows its error dialog and sets
        // no result.
        done(photos);
        assertEquals(context.getString(R.string.default_photos_error_msg), TestSupport.message(TestSupport.alertDialog()));
        assertFalse(photos.isFinishing());
        assertNull(shadowOf(photos).getResultIntent());
        // Only the accept and arrival events reached the server; the refused PKUP was never sent.
        assertEquals(List.of("ACPT", "ARPU"), server.state().jobEventCodes("5001"));
    }

    /** As the upload-details screen opens a saved signature: "clear" redraws it and back hands its path on. */
    @Test
    public void signaturePreviewRedoesTheSignatureAndReturnsItsPath() throws Exception {
        File signature = new File(context.getFilesDir(), "5001/PKUP/signature.png");
        // `mkdirs` returns false when the folders already exist, so this assertion also shows that
        // no earlier state is left in the files directory.
        assertTrue(signature.getParentFile().mkdirs());
        writeImage(signature, Bitmap.CompressFormat.PNG);
        byte[] before = Files.readAllBytes(signature.toPath());
        Intent opened = new Intent(context, PhotoPreviewActivity.class)
                .putExtra("path", signature.getAbsolutePath())
                .putExtra("is_enable_edit", true).putExtra("is_signature_edit", true)
                .putExtra("key_pref_job_id", "5001").putExtra("key_pref_event_code", "PKUP");
        // The extras are those the upload-details screen passes when it opens a saved signature,
        // with editing enabled and the job and event keys for the path.
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class, opened).setup().get();

        // Clear starts the signature pad for a result instead of just blanking the preview, so the
        // redrawn signature comes back through `sign`.
        shadowOf(preview).clickMenuItem(R.id.action_clear);
        sign(next(preview, SignatureActivity.class), preview);
        // The bytes differ from the blank 40×30 PNG written above, which shows the new stroke was
        // saved over the same path.
        assertFalse(Arrays.equals(before, Files.readAllBytes(signature.toPath())));

        // Back finishes the preview with RESULT_OK and the signature path, so the opener gets the
        // redone file.
        preview.onBackPressed();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertEquals(signature.getAbsolutePath(), shadowOf(preview).getResultIntent().getStringExtra("key_pref_signature_path"));
    }

    // ------------------------------------------------------------------------------- helpers

    /** Home as the launcher opens it, once its job list has been drawn. */
    private HomeActivity openHome() {
        // `setup()` takes the activity through create, start, resume and visible; the wait then
        // needs only "Pending Work Order", which the singular and plural titles both contain.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        awaitList(home, "Pending Work Order");
        return home;
    }

    /** Gives the map a fix, taps the row and confirms; waits for the panel of the next step. */
    private void accept(HomeActivity home, int row, String jobId, String nextAction) {
        // A location fix is delivered before the tap, ahead of accepting the job.
        TestSupport.deliver(TestSupport.fix(39.7817, 89.6501));
        RecyclerView list = home.findViewById(R.id.rv_bottom_services);
        View child = row(list, row);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down and up events, 50 ms apart at the row's centre, go to the list rather than the
        // row, so the tap passes through the RecyclerView's own touch handling as a finger's
        // would.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AlertDialog confirm = TestSupport.alertDialog();
        assertEquals(context.getString(R.string.confirmation_msg), TestSupport.message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting is proven three ways: the next panel's button text, the server's InProgress
        // status and the job id held in the session.
        awaitAction(home, nextAction);
        assertEquals("InProgress", server.state().jobStatus(jobId));
        assertEquals(jobId, SessionManager.getInstance(context).getJobId());
    }

    /** The laid-out view of a list row, scrolled into sight as a driver would. */
    private static View row(RecyclerView list, int position) {
        // `findViewHolderForAdapterPosition` returns null for a row not laid out; idling the main
        // looper 50 ms after scrolling lets layout place it before the lookup.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void pressAction(HomeActivity home) {
        home.findViewById(R.id.btn_action).performClick();
    }

    /** Presses the current job's action button for a step that needs no screen, and waits for the next step's panel. */
    private void step(HomeActivity home, String nextAction) {
        pressAction(home);
        awaitAction(home, nextAction);
    }

    /** The capture screen's "done" menu item. */
    private static void done(Activity screen) {
        shadowOf(screen).clickMenuItem(R.id.action_done_all);
    }

    private void awaitAction(HomeActivity home, String action) {
        TestSupport.waitFor(() -> {
            Button button = home.findViewById(R.id.btn_action);
            // While the panel is rebuilt the button can be missing, so a null counts as not yet;
            // `contentEquals` compares the CharSequence text without converting it first.
            return button != null && action.contentEquals(button.getText());
        });
    }

    private void awaitList(HomeActivity home, String title) {
        // The list view must exist as well as the title, since `text` returns "" for a missing
        // title and the list is read right after the wait.
        TestSupport.waitFor(() -> home.findViewById(R.id.rv_bottom_services) != null
                && text(home, R.id.tv_title).contains(title));
    }

    /** Builds the screen the parent started for a result, from the parent's intent. */
    private <T extends Activity> T next(Activity parent, Class<T> type) {
        // `getNextStartedActivityForResult` takes the earliest unread start, so each `next` call
        // matches the screens in the order the parent started them.
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The child is built from the very intent the parent started, so its extras reach it
        // unchanged.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the finished child's result to the parent that started it. */
    private void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        ShadowActivity shadow = shadowOf(child);
        // `receiveResult` matches the result to the parent's pending request by the child's
        // intent, then delivers the code and data to `onActivityResult`.
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        TestSupport.waitFor(() -> true);
    }

    /** Taps the photo row, plays the camera writing a JPEG to the offered uri, and returns OK. */
    private void takePhoto(PhotosListActivity photos, int row) throws Exception {
        // The app names a capture to the second: a camera takes longer than that.
        while (System.currentTimeMillis() / 1000 == lastCaptureSecond) {
            // For example, if the last capture was at second 100 and the clock reads 100.4 s, the
            // loop sleeps until 101 so the new capture gets its own second.
            Thread.sleep(50);
        }
        lastCaptureSecond = System.currentTimeMillis() / 1000;
        RecyclerView list = photos.findViewById(R.id.rv_photos_list);
        row(list, row).findViewById(R.id.rl_no_content).performClick();
        Intent capture = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's "files" root is the files directory.
        writeImage(new File(context.getFilesDir(), output.getPath().substring("/files/".length())), Bitmap.CompressFormat.JPEG);
        // An empty OK intent is what a camera returns when it wrote to EXTRA_OUTPUT, so the app
        // has to read the photo from the file.
        shadowOf(photos).receiveResult(capture, Activity.RESULT_OK, new Intent());
        TestSupport.waitFor(() -> true);
    }

    private static void writeImage(File file, Bitmap.CompressFormat format) throws Exception {
        // A blank 40×30 bitmap is enough for a readable image; quality 80 affects JPEG only, since
        // PNG is lossless.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(format, 80, out);
        }
    }

    /** Draws a stroke on the pad, saves, and hands the result to the parent. */
    private void sign(SignatureActivity signature, Activity parent) {
        // The pad is the first child of the signature frame, and touches go to it directly.
        View pad = ((ViewGroup) signature.findViewById(R.id.fl_signature_pad)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // One stroke from (10,10) through (60,40) to (90,20) over 40 ms gives the pad something to
        // save.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 90, 20, 0));
        signature.findViewById(R.id.btn_save_signature).performClick();
        returnResult(parent, signature);
    }

    /** The event's upload row is queued (status 1003) with its photo and signature rows. */
    private void assertQueued(String jobId, String event, int photoCount, int signatureCount) {
        // Exactly one upload row must exist for the job and event, and status 1003 is the value
        // the tests expect for a row left queued.
        List<FilesUploadInfo> rows = database.filesDao().getByKeys(jobId, event);
        assertEquals(1, rows.size());
        assertEquals(1003, rows.get(0).getFilesUploadStatus());
        assertEquals(photoCount, database.photoDao().getPhotoList(jobId, event, "image").size());
        assertEquals(signatureCount, database.photoDao().getPhotoList(jobId, event, "signature").size());
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Each `getNextStartedService` call removes the intent it returns, so the loop ends at
        // null and a second call of this method lists only services started since.
        for (Intent i = shadowOf((Application) context).getNextStartedService(); i != null;
                i = shadowOf((Application) context).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view yields "" rather than null so polling code can call `contains` before the
        // view exists.
        return view == null ? "" : view.getText().toString();
    }
}
