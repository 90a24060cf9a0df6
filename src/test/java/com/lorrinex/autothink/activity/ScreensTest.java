/*
 * The driver's own screens, jobs 15 to 20: appointment history and a job's timeline, the
 * notifications inbox, profile and error reports, the offline gallery and the terms page. Each
 * test opens the screen from its intent against the backend stand-in with the seeded driver
 * signed in, acts on the views and reads the screen, the database, the disk or the stand-in. Days
 * are picked as a device in the seeded drivers' own time zone (Springfield, Illinois) picks them.
 */
package com.lorrinex.autothink.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.TestSupport;
import com.lorrinex.autothink.dao.ApiLogsDao;
import com.lorrinex.autothink.data.DateRangeValidator;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.APILogsEntity;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.fragment.HistoryFragment;
import com.lorrinex.autothink.model.EventStatus;
import com.lorrinex.autothink.model.TimeLineModel;
import com.lorrinex.autothink.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test runs under Robolectric with the default zone switched to America/Chicago, a backend
 * started through TestSupport and the seeded driver signed in. Every screen opened here reads that
 * backend through the driver's session.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private BackendServer server;
    private Context context;
    private SessionManager session;
    /**
     * Holds the JVM's zone from before the test, so tearDown can put it back and later test
     * classes see the default they started with.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        // Saved before the default is replaced, because every test here runs with the zone
        // changed.
        deviceZone = TimeZone.getDefault();
        // A device where the seeded drivers work (west of UTC, so a picked day's UTC midnight is
        // the evening before there).
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        context = ApplicationProvider.getApplicationContext();
        // signIn takes the server, so the backend must be running first. Tests later set the
        // running job directly on the returned session.
        server = TestSupport.startBackend();
        session = TestSupport.signIn(server, TestSupport.DRIVER_ID);
    }

    @After
    public void tearDown() {
        // Each setUp starts a server, so each tearDown stops it. The default zone then goes back
        // to the one saved in setUp.
        server.stop();
        TimeZone.setDefault(deviceZone);
    }

    // ------------------------------------------------------------------ history (15, 16)

    @Test
    public void historyListsTheJobCompletedOnThePickedDayAndOpensItsTimeline() throws Exception {
        // The timeline reads the event definitions Home keeps on disk.
        Files.write(new File(context.getFilesDir(), "event_properties.json").toPath(),
                server.state().eventProperties().toString().getBytes(StandardCharsets.UTF_8));
        // setup() drives the activity through create, start and resume, so its fragments are
        // attached when the completed tab is looked up.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        View completedTab = fragment(history, HistoryFragment.class).requireView();
        RecyclerView list = completedTab.findViewById(R.id.rv_recycler_view);
        View noJobs = completedTab.findViewById(R.id.tv_no_data_found);
        // The jobs arrive from the backend after setup returns, so the test waits for the empty
        // notice before checking that the list is hidden.
        TestSupport.waitFor(() -> noJobs.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // The picker holds Jan 14 as its UTC midnight, which in Chicago in January (UTC-6) is
        // 18:00 on Jan 13. The screen must still list the job done on the 14th, which Chris Park's
        // row carries.
        pickDay(history, completedTab.findViewById(R.id.rl_calendar), 2025, Calendar.JANUARY, 14);
        TestSupport.waitFor(() -> TestSupport.texts(list).contains("Chris Park"));
        // Tapping the first row starts the next screen. The started intent is then read from the
        // history activity's shadow instead of being launched by Robolectric.
        tap(list, 0);

        Intent opened = shadowOf(history).getNextStartedActivity();
        // The tracking screen is built from the very intent the tap started, so whatever the list
        // put into it decides what the screen shows.
        JobTrackingActivity tracking = Robolectric.buildActivity(JobTrackingActivity.class, opened).setup().get();
        // No dialog may still be showing once the tracking screen has been set up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // rowTexts binds every position, so events below the visible part of the timeline are
        // checked too.
        String timeline = rowTexts(tracking.findViewById(R.id.recyclerView));
        // Every event message the backend holds for job 5003 must appear, and the day must be
        // shown as "Jan 14, 2025".
        for (JsonElement event : server.state().job("5003").getAsJsonArray("job_events")) {
            assertTrue(timeline, timeline.contains(event.getAsJsonObject().get("event_message").getAsString()));
        }
        assertTrue(timeline, timeline.contains("Jan 14, 2025"));

        // A step's photos, as the timeline opens them, close when that job is deleted while another runs.
        session.setJobId("5001");
        // The photos screen is opened for job 5003's PKUP step while 5001 is the running job. The
        // broadcast then reports 5003 deleted with 5001 still running.
        Intent photosOfStep = new Intent(context, PhotosListActivity.class).putExtra("key_pref_is_pick_up", false)
                .putExtra("is_from_upload_details", false).putExtra("key_pref_job_id", "5003").putExtra("key_pref_event_code", "PKUP");
        PhotosListActivity photos = Robolectric.buildActivity(PhotosListActivity.class, photosOfStep).setup().get();
        // sendBroadcast only queues delivery, so the main looper is idled before checking that the
        // screen called finish.
        context.sendBroadcast(new Intent("com.job_deleted").putExtra("key_pref_job_id", "5003").putExtra("running_job_id", "5001"));
        ShadowLooper.idleMainLooper();
        assertTrue(photos.isFinishing());
    }

    /** A timeline entry keeps its status through a parcel; a timestamp off the pattern gives no date. */
    @Test
    public void timelineEntryKeepsItsStatusAndAnUnreadableTimeGivesNoDate() {
        // After writing, the read position is rewound to zero so createFromParcel starts from the
        // first field written.
        Parcel parcel = Parcel.obtain();
        new TimeLineModel("Vehicle picked up", "Jan 14, 2025", "PKUP", EventStatus.COMPLETED, true).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TimeLineModel restored = TimeLineModel.CREATOR.createFromParcel(parcel);
        assertEquals(EventStatus.COMPLETED, restored.getStatus());
        assertTrue(restored.isPicsAvailable());

        // An ISO timestamp with a Z suffix does not fit the pattern parseUtcToLocal expects, so it
        // yields null instead of a date.
        assertNull(DateUtils.parseUtcToLocal("2025-01-14T14:00:00Z"));
    }

    @Test
    public void onlyPastDaysCanBePicked() {
        // Exactly one day on either side of the current time is used, so the result does not
        // depend on the hour the test runs, and today itself is never tested.
        DateRangeValidator validator = new DateRangeValidator();
        long day = TimeUnit.DAYS.toMillis(1);
        assertFalse(validator.isValid(System.currentTimeMillis() + day));
        assertTrue(validator.isValid(System.currentTimeMillis() - day));
    }

    // ------------------------------------------------------------------ notifications (17)

    @Test
    public void notificationsShowThePickedDayAndADeleteConfirmedRemovesItOnTheServer() {
        // The first wait makes sure the initial load has arrived before any day is picked.
        // Otherwise the later empty result could simply be a list that had not loaded yet.
        NotificationsListActivity inbox = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
        RecyclerView list = inbox.findViewById(R.id.rv_notifications_list);
        TestSupport.waitFor(() -> TestSupport.texts(list).contains("Schedule change"));
        // A day without notifications leaves none of the earlier ones behind.
        pickDay(inbox, inbox.findViewById(R.id.cv_calendar), 2025, Calendar.JANUARY, 10);
        // The notice is matched with startsWith, so any text that follows "No notifications found"
        // is allowed. The adapter count then shows that no earlier rows remain.
        TestSupport.waitFor(() -> TestSupport.texts(inbox.findViewById(R.id.tv_no_data_found)).startsWith("No notifications found"));
        assertEquals(0, list.getAdapter().getItemCount());

        // Jan 14 holds the assignment notice for job 5001 but not "Schedule change", so waiting
        // for that text to vanish shows the list was replaced by the new day's rows.
        pickDay(inbox, inbox.findViewById(R.id.cv_calendar), 2025, Calendar.JANUARY, 14);
        TestSupport.waitFor(() -> !TestSupport.texts(list).contains("Schedule change"));
        assertTrue(TestSupport.texts(list).contains("Job 5001 is assigned to you"));

        // findViewById on the list returns the first iv_delete in view order, which belongs to the
        // top row. Pressing the AlertDialog's positive button confirms the delete.
        list.findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The backend must drop to one notification for the driver, and the screen must then show
        // a non-empty notice. The remaining id, n-2, shows which notification was kept.
        TestSupport.waitFor(() -> server.state().notifications(TestSupport.DRIVER_ID).size() == 1);
        TestSupport.waitFor(() -> TestSupport.texts(inbox.findViewById(R.id.tv_no_data_found)).length() > 0);
        assertEquals("n-2", server.state().notifications(TestSupport.DRIVER_ID).get(0).get("id").getAsString());
    }

    // ------------------------------------------------------------------ profile (18)

    @Test
    public void profileNameSavedReachesTheServerAndShows() {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        EditText firstName = profile.findViewById(R.id.first_name);
        // The form is filled from the backend, so the test waits for the stored name Dana before
        // editing. Typing earlier could be overwritten when the load lands.
        TestSupport.waitFor(() -> "Dana".equals(firstName.getText().toString()));

        firstName.setText("Danielle");
        profile.findViewById(R.id.save_profile_details_btn).performClick();
        // One save is checked in three places: the backend user record, the dialog showing the
        // updated message, and the first name cached in the session.
        TestSupport.waitFor(() -> "Danielle".equals(server.state().user(TestSupport.DRIVER_ID).get("first_name").getAsString()));
        TestSupport.waitFor(() -> TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(context.getString(R.string.user_details_updated_msg)));
        assertEquals("Danielle", session.getCurrentUser().getFirstName());
    }

    @Test
    public void errorLogsSentFromProfileReachTheServerAndAreCleared() {
        // The log row is inserted before the profile opens, so it already exists when the errors
        // row is tapped.
        ApiLogsDao logs = AppDataBase.getInstance(context).apiLogsDao();
        APILogsEntity log = new APILogsEntity();
        log.setApiEndPoint("api/v1/jobs");
        log.setResponseCode("500");
        log.setErrorBody("{\"message\":\"Internal error\"}");
        log.setCapturedAt(new Date());
        logs.insert(log);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        profile.findViewById(R.id.rl_update_errors).performClick();
        // Sending empties the local log table. The backend then holds exactly one report, whose
        // end_point and response_code come from the row's fields.
        TestSupport.waitFor(() -> logs.getLogs().isEmpty());
        assertEquals(1, server.state().errorReports().size());
        assertEquals("api/v1/jobs", server.state().errorReports().get(0).get("end_point").getAsString());
        assertEquals("500", server.state().errorReports().get(0).get("response_code").getAsString());
    }

    // ------------------------------------------------------------------ gallery (19)

    @Test
    public void galleryShowsAPendingProofAndExportsTheSelectedJobsPhotos() throws Exception {
        // The upload row for job 5001's PKUP step gets a customer name and a picture count of one.
        // A photo is then written under filesDir at 5001/PKUP.
        FilesUploadInfo pending = TestSupport.uploadRow("5001", "PKUP", 1001);
        pending.setCustomerName("Lee Morgan");
        pending.setPicsCount(1);
        AppDataBase.getInstance(context).filesDao().insert(pending);
        File photo = new File(context.getFilesDir(), "5001/PKUP/pic20250114_101500.jpg");
        photo.getParentFile().mkdirs();
        byte[] bytes = "jpeg bytes".getBytes(StandardCharsets.UTF_8);
        Files.write(photo.toPath(), bytes);
        // The export target mirrors the internal relative path under the public Pictures directory
        // and a folder named after the app.
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name) + "/5001/PKUP/" + photo.getName());
        // Only the folder above PKUP is created, which lets the next line put a regular file
        // exactly where the PKUP folder belongs.
        exported.getParentFile().getParentFile().mkdirs();
        Files.write(exported.getParentFile().toPath(), bytes);   // a file where the folder goes: the copy fails

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        // The adapter is set once the gallery has loaded. settle then lets a layout pass create
        // the children counted below.
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        settle();
        // getChildCount counts laid-out children, not adapter items, so this check relies on the
        // settle above.
        assertEquals(2, grid.getChildCount());
        assertTrue(TestSupport.texts(grid).contains("Lee Morgan"));

        // Without the storage permission the checked photo waits for the grant.
        longPress(grid, 1);
        gallery.findViewById(R.id.action_download).performClick();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Granting on the shadow application and then calling onRequestPermissionsResult replays
        // what the system does after the user allows it. With a file blocking the PKUP path, the
        // copy fails and a toast reports it.
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(() -> "Some photos could not be copied.".equals(ShadowToast.getTextOfLatestToast()));

        // Deleting the blocking file frees the path. Selecting and downloading again now writes
        // the export with the same bytes as the source.
        exported.getParentFile().delete();
        longPress(grid, 1);
        gallery.findViewById(R.id.action_download).performClick();
        TestSupport.waitFor(exported::isFile);
        assertArrayEquals(bytes, Files.readAllBytes(exported.toPath()));
    }

    // ------------------------------------------------------------------ terms (20)

    @Test
    public void termsLinkOnRegistrationOpensThePageInTheWebView() {
        // Tapping the terms link records a start of WebPageActivity. The page is built from that
        // recorded intent, so whatever the link put in it decides what loads.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.tv_terms).performClick();

        Intent opened = shadowOf(register).getNextStartedActivity();
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class, opened).setup().get();
        WebView webView = page.findViewById(R.id.web_view);
        // The shadow records the last URL passed to loadUrl, and the match is exact, scheme
        // included.
        assertEquals("https://fc.example/tnc.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void termsPageWithoutNetworkLoadsNothingAndSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, the page is opened from a default intent. It must load no URL
        // and show a dialog carrying the no_network text.
        WebPageActivity page = Robolectric.buildActivity(WebPageActivity.class).setup().get();

        assertNull(shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertTrue(TestSupport.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(context.getString(R.string.no_network)));
    }

    // ------------------------------------------------------------------ screen helpers

    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the type in the support manager's list. If none is found,
        // the test fails with an AssertionError that names the type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Opens the screen's date picker from its calendar row, switches it to typing, types the day
     * as the picker reads it in this locale and confirms.
     */
    private static void pickDay(FragmentActivity activity, View calendarRow, int year, int month, int day) {
        // The picker is shown as a dialog fragment, which is attached only after the main looper
        // runs, hence the settle after the click.
        calendarRow.performClick();
        settle();
        Dialog picker = fragment(activity, MaterialDatePicker.class).requireDialog();
        // The header toggle switches from the calendar grid to text entry. That needs another
        // looper pass before the input field exists.
        picker.findViewById(R.id.mtrl_picker_header_toggle).performClick();
        settle();
        // The picker keeps days as UTC midnight, so the text is formatted in UTC. Jan 14, 2025
        // becomes 00:00 UTC, and formatting that instant in Chicago's zone would give Jan 13.
        // clear() drops the time of day the instance took from now.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, month, day);
        // The typed text uses the default locale's short style, formatted in UTC like the value
        // above.
        DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        format.setTimeZone(utc.getTimeZone());
        ((TextInputLayout) picker.findViewById(R.id.mtrl_picker_text_input_date)).getEditText().setText(format.format(utc.getTime()));
        // Confirming hands the selection to the screen, and settle lets the reload it triggers
        // begin.
        picker.findViewById(R.id.confirm_button).performClick();
        settle();
    }

    /** Runs the main looper a little ahead so layout passes and short delays have run. */
    private static void settle() {
        // ShadowLooper runs every task due within these 100 ms of virtual time, not only the ones
        // due now.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds an event at the centre of the row, in the list's coordinates. The row must already be
     * laid out, because findViewByPosition returns null otherwise.
     */
    private static MotionEvent touch(RecyclerView list, int position, int action, long downTime) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
    }

    private static void tap(RecyclerView list, int position) {
        settle();
        // Down and up share one downTime and are sent with no delay between them, so the list sees
        // a tap rather than a long press.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(touch(list, position, MotionEvent.ACTION_DOWN, down));
        list.dispatchTouchEvent(touch(list, position, MotionEvent.ACTION_UP, down));
        settle();
    }

    private static void longPress(RecyclerView list, int position) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(touch(list, position, MotionEvent.ACTION_DOWN, down));
        // The looper is advanced past the long-press timeout with 200 ms to spare, so the
        // long-press callback posted on the down event runs before the up arrives.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
        list.dispatchTouchEvent(touch(list, position, MotionEvent.ACTION_UP, down));
        settle();
    }

    /** The texts of every row of a list as its adapter draws them, on screen or not. */
    @SuppressWarnings("unchecked")
    private static String rowTexts(RecyclerView list) {
        // Each position gets a new holder from createViewHolder and is bound with bindViewHolder,
        // whatever the list has on screen. These holders are never attached to the list.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            out.append(TestSupport.texts(row.itemView));
        }
        return out.toString();
    }
}
