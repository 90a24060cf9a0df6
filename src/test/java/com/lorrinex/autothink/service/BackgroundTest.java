/*
 * Background work and pushes against the backend stand-in: job tracking (23), proof uploads (24)
 * and the pending/finished rule of their rows, the one-shot sync of a finished job's tracks (25),
 * the push types (22) with the job request they open answered (21), the geofence arrival notice
 * (26) and the restore after a reboot (27). Services are built with Robolectric and driven as the
 * system would drive them: a service the app starts is recorded, so the test starts it with the
 * recorded intent, and an IntentService's work runs on its own worker.
 */
package com.lorrinex.autothink.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.location.GeofenceProximityReceiver;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.TestSupport;
import com.lorrinex.autothink.activity.HomeActivity;
import com.lorrinex.autothink.activity.JobRequestNotification;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.dao.FilesUploadDao;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.PhotoDetailsEntity;
import com.lorrinex.autothink.entity.TrackEntity;
import com.lorrinex.autothink.model.FileInfo;
import com.lorrinex.autothink.receiver.DevicePowerOnReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts a backend through TestSupport, signs the seeded driver in, grants location
 * permission and sets high-accuracy location mode. Only the server is stopped in tearDown.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The start point: recordEvents sends it with each event, and fix moves only the latitude away
     * from it, so every built location lies on the same meridian.
     */
    private static final double LAT = 39.7817;
    private static final double LNG = 89.6501;

    private BackendServer server;
    private Application context;
    private SessionManager session;
    private AppDataBase database;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startBackend();
        context = ApplicationProvider.getApplicationContext();
        session = TestSupport.signIn(server, TestSupport.DRIVER_ID);
        database = AppDataBase.getInstance(context);
        // Permission and location mode are set for every test, so the location and geofence code
        // here always sees location granted and switched on.
        TestSupport.grantLocation();
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records the job's first events on the stand-in, as the app's event calls would. */
    private void recordEvents(String jobId, String... codes) {
        // Codes are applied one by one in the order given, each carrying the start point as
        // strings. A test can therefore move a job through several steps in one call, for example
        // ACPT, ARPU and PKUP.
        for (String code : codes) {
            JsonObject body = new JsonObject();
            body.addProperty("driver_id", TestSupport.DRIVER_ID);
            body.addProperty("event_status", code);
            body.addProperty("latitude", String.valueOf(LAT));
            body.addProperty("longitude", String.valueOf(LNG));
            server.state().changeJobEvent(TestSupport.DRIVER_ID, jobId, body);
        }
    }

    /** A GPS fix the given metres north of the start, at the given second of elapsed time. */
    private static Location fix(double northMetres, float accuracy, int second) {
        // One degree of latitude is about 111195 m on a sphere of radius 6371 km, so 150 m north
        // adds about 0.001349 degrees.
        Location location = TestSupport.fix(LAT + northMetres / 111195d, LNG);
        location.setAccuracy(accuracy);
        // Wall-clock time and elapsed realtime both follow the second argument, so two locations
        // built ten seconds apart look ten seconds apart on either clock.
        location.setTime(System.currentTimeMillis() + second * 1000L);
        location.setElapsedRealtimeNanos(second * 1_000_000_000L);
        return location;
    }

    /** A recorded fix of the job in the given status, as LocationUpdateService stores one. */
    private void storeTrack(String jobId, String id, double latitude, String dateTime, int status) {
        // The id becomes the location id, and the status is stored as given, to be read back
        // through getByAppointmentAndStatus.
        TrackEntity track = new TrackEntity();
        track.setLocationID(id);
        track.setJobId(jobId);
        track.setDriverId(TestSupport.DRIVER_ID);
        track.setLatitude(String.valueOf(latitude));
        track.setLongitude(String.valueOf(LNG));
        track.setDate_time(dateTime);
        track.setLocationUpdateStatus(status);
        database.trackDao().insert(track);
    }

    private void running(Class<?>... services) {
        // setServices replaces the whole list, so only the classes passed in the latest call are
        // reported as running.
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(context, service);
            list.add(info);
        }
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }

    private void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        // The process list is replaced by this single entry, so the latest call alone decides how
        // the app's importance appears.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
    }

    private void push(String type, String objectId) {
        // A data-only message: the title, body, object id, type and a scheduled date of 2030-01-15
        // 15:00 UTC all arrive in the data map.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Dispatch");
        data.put("body", "Job " + objectId);
        data.put("object_id", objectId);
        data.put("notification_type", type);
        data.put("scheduled_date", "2030-01-15T15:00:00.000Z");
        // A new service is created for each push and onMessageReceived is called on it directly.
        // The main looper is then idled so any work the handler posted runs before the test
        // checks.
        FBaseMessageBroadcastReceiver service = Robolectric.buildService(FBaseMessageBroadcastReceiver.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("to").setData(data).build());
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The started-service intents for the class, taken off the record. */
    private List<Intent> started(Class<?> service) {
        List<Intent> found = new ArrayList<>();
        ShadowApplication app = shadowOf(context);
        // getNextStartedService removes each intent it returns, so this drains the whole record.
        // Starts of other services are discarded too, and a later call only finds starts made
        // since.
        for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
                found.add(i);
            }
        }
        return found;
    }

    /** Starts an IntentService as the system does and waits until its worker has handled the intent. */
    private void runIntentService(Class<? extends IntentService> type, Intent intent) {
        IntentService service = TestSupport.startService(type, intent);
        // An IntentService stops itself after its last queued intent, so a self-stop means the
        // worker has finished this one.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void fixesDuringAJobEndAsTracksOnTheServer() {
        recordEvents("5001", "ACPT");
        session.setJobId("5001");
        // The remote value is set before the service starts, and the kept and dropped deliveries
        // below are judged against its 100 m spacing.
        FirebaseRemoteConfig.getInstance().setValue("job_tracks_fetching_distance", "100");
        TestSupport.startService(LocationUpdateService.class, new Intent(context, LocationUpdateService.class));

        TestSupport.deliver(fix(0, 10, 10));      // first fix: kept
        TestSupport.deliver(fix(150, 10, 20));    // 150 m on: kept (100 m rule from remote config)
        TestSupport.deliver(fix(450, 150, 30));   // inaccurate: dropped
        TestSupport.deliver(fix(200, 10, 40));    // 50 m from the last kept fix: dropped
        // Both kept positions are stored locally in status 1000 before any upload, because sending
        // waits for the interval below.
        assertEquals(2, database.trackDao().getByAppointmentAndStatus("5001", 1000).size());
        ShadowLooper.idleMainLooper(180000, TimeUnit.MILLISECONDS);   // job_tracks_update_interval

        // The backend receives both kept positions in order. Comparing against fix(...,0) works
        // because latitude depends only on the metres north, not on accuracy or time.
        TestSupport.waitFor(() -> server.state().tracks("5001").size() == 2);
        JsonArray tracks = server.state().tracks("5001");
        assertEquals(fix(0, 10, 0).getLatitude(), tracks.get(0).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        assertEquals(fix(150, 10, 0).getLatitude(), tracks.get(1).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        // After sending, the job has no local rows left in status 1001 or 1000.
        TestSupport.waitFor(() -> database.trackDao().getByAppointmentAndStatus("5001", 1001).isEmpty());
        assertTrue(database.trackDao().getByAppointmentAndStatus("5001", 1000).isEmpty());
    }

    /** A refused track upload is sent again later; offline and failed latest-location sends keep a job's tracking on. */
    @Test
    public void trackingOutlivesFailedSendsDuringAJob() {
        session.setJobId("5001");   // not started on the server yet, so its tracks are refused
        LocationUpdateService service = TestSupport.startService(LocationUpdateService.class, new Intent(context, LocationUpdateService.class));
        TestSupport.deliver(fix(0, 10, 10));
        // The first interval passes with the upload refused and the row still stored. Once ACPT is
        // recorded, the next interval sends it.
        ShadowLooper.idleMainLooper(180000, TimeUnit.MILLISECONDS);
        TestSupport.waitFor(() -> database.trackDao().getByAppointmentAndStatus("5001", 1000).size() == 1);
        recordEvents("5001", "ACPT");
        ShadowLooper.idleMainLooper(180000, TimeUnit.MILLISECONDS);
        TestSupport.waitFor(() -> server.state().tracks("5001").size() == 1);

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline stretch.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(300000, TimeUnit.MILLISECONDS);   // driver_tracks_fetching_interval
        // Offline through a whole interval, the service keeps running.
        assertFalse(shadowOf(service).isStoppedBySelf());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Back online but with the server stopped, the send fails. settleCalls lets that failure
        // reach its callback, and the service must still be running afterwards.
        server.stop();
        ShadowLooper.idleMainLooper(300000, TimeUnit.MILLISECONDS);
        TestSupport.settleCalls();   // the failure callback
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void offJobAFixIsSentAsTheLatestLocationAndTrackingStops() {
        // No job id is set on the session here, so the service runs off a job.
        LocationUpdateService service = TestSupport.startService(LocationUpdateService.class, new Intent(context, LocationUpdateService.class));

        TestSupport.deliver(fix(0, 10, 10));

        TestSupport.waitFor(() -> server.state().latestLocation(TestSupport.DRIVER_ID) != null);
        JsonArray latest = server.state().latestLocation(TestSupport.DRIVER_ID);
        // The latest location comes back as an array with longitude first, then latitude.
        assertEquals(LNG, latest.get(0).getAsDouble(), 1e-9);
        assertEquals(LAT, latest.get(1).getAsDouble(), 1e-9);
        // After that single send, the service stops itself.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completedJobTracksAreSentByTheOneShotSync() {
        recordEvents("5001", "ACPT");
        // Two tracks, for i 0 and 1: latitudes LAT and LAT+0.01, times 15:00 and 15:01 on
        // 2030-01-15, both in status 1000.
        for (int i = 0; i < 2; i++) {
            storeTrack("5001", "track-" + i, LAT + i / 100d, "2030-01-15T15:0" + i + ":00.000Z", 1000);
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The same intent, call type 2 for job 5001, is sent once offline and once online. The
        // offline pass must leave both rows for the online one.
        runIntentService(SyncDataToServer.class, new Intent(context, SyncDataToServer.class)
                .putExtra("key_api_call_type", 2).putExtra("key_pref_job_id", "5001"));
        assertEquals(2, database.trackDao().getByAppointmentAndStatus("5001", 1000).size());   // offline: left for the next pass
        shadowOf(connectivity).setActiveNetworkInfo(online);

        runIntentService(SyncDataToServer.class, new Intent(context, SyncDataToServer.class)
                .putExtra("key_api_call_type", 2).putExtra("key_pref_job_id", "5001"));

        TestSupport.waitFor(() -> server.state().tracks("5001").size() == 2);
        TestSupport.waitFor(() -> database.trackDao().getByAppointmentAndStatus("5001", 1001).isEmpty());
        assertTrue(database.trackDao().getByAppointmentAndStatus("5001", 1000).isEmpty());
    }

    @Test
    public void queuedProofsAreUploadedSignatureFirst() throws IOException {
        // The job is moved through ACPT, ARPU and PKUP on the backend before its PKUP proof
        // arrives.
        recordEvents("5001", "ACPT", "ARPU", "PKUP");
        File folder = new File(context.getFilesDir(), "5001/PKUP");
        assertTrue(folder.mkdirs());
        List<String> pictureIds = new ArrayList<>();
        // Two pictures and one signature are written. Only picture ids are collected, because the
        // uploaded pictures are compared by guid while the signature is checked by file name.
        for (String name : new String[]{"pic20300115_150000.jpg", "pic20300115_150100.jpg", "signature.png"}) {
            File file = new File(folder, name);
            Files.write(file.toPath(), ("image " + name).getBytes());
            boolean signature = name.startsWith("signature");
            PhotoDetailsEntity photo = new PhotoDetailsEntity("5001", "PKUP", file.getAbsolutePath(), true, "",
                    signature ? PhotoDetailsEntity.PIC_TYPE_SIGNATURE : PhotoDetailsEntity.PIC_TYPE_IMAGE);
            database.photoDao().insert(photo);
            if (!signature) pictureIds.add(photo.getId());
        }
        // The upload row carries the notes text and a count of 2, which covers the pictures alone.
        FilesUploadInfo upload = TestSupport.uploadRow("5001", "PKUP", 1003);
        upload.setComments("Scratch on the rear bumper");
        upload.setPicsCount(2);
        database.filesDao().insert(upload);
        // The activity manager reports UploadFilesService as running for the rest of the test.
        running(UploadFilesService.class);

        Intent start = new Intent(context, UploadFilesService.class)
                .putExtra("key_pref_job_id", "5001").putExtra("key_pref_event_code", "PKUP");
        // Start ids 1 and 2 reach the same created instance. The three refresh broadcasts checked
        // below show that the second start did not send the files again.
        ServiceController<UploadFilesService> service = Robolectric.buildService(UploadFilesService.class, start).create().startCommand(0, 1);
        service.startCommand(0, 2);   // started again while the first file is in flight

        // Done once nothing is pending. The backend then holds the notes, the signature file name
        // and a guid set equal to the two picture ids, while the local photo rows and the PKUP
        // folder are gone.
        TestSupport.waitFor(() -> database.filesDao().getPending().isEmpty());
        JsonObject proof = server.state().uploads("5001", "PKUP");
        assertEquals("Scratch on the rear bumper", proof.get("notes").getAsString());
        assertEquals("signature.png", proof.getAsJsonObject("signature").get("file_name").getAsString());
        Set<String> guids = new HashSet<>();
        proof.getAsJsonArray("pictures").forEach(p -> guids.add(p.getAsJsonObject().get("guid").getAsString()));
        assertEquals(new HashSet<>(pictureIds), guids);
        assertTrue(database.photoDao().getPhotos("5001", "PKUP").isEmpty());
        assertFalse(folder.exists());
        // Each com.refresh_photos broadcast carries a FileInfo for one sent file. There are three
        // in total, with signature.png first.
        List<String> sent = shadowOf(context).getBroadcastIntents().stream()
                .filter(i -> "com.refresh_photos".equals(i.getAction()))
                .map(i -> ((FileInfo) i.getSerializableExtra("sync_completed_file_details")).getFile().getName())
                .collect(Collectors.toList());
        assertEquals(3, sent.size());
        assertEquals("signature.png", sent.get(0));
    }

    /**
     * Status 1000 is finished: getPending and getFirstPending leave such rows out, and UploadFilesService
     * started without a job (as Home and the gallery start it for everything pending) ends each
     * pending row it has nothing to send for and moves on to the next until none is left.
     */
    @Test
    public void finishedRowsAreLeftOutAndTheUploadLoopEndsEachPendingRow() {
        FilesUploadDao files = database.filesDao();
        files.insert(TestSupport.uploadRow("5001", "PKUP", 1000));
        files.insert(TestSupport.uploadRow("5002", "DDLV", 1003));
        files.insert(TestSupport.uploadRow("5003", "DLSC", 1001));
        // With statuses 1000, 1003 and 1001, getPending returns the two rows not in 1000, and
        // getFirstPending returns one of them, never 5001's.
        assertEquals(2, files.getPending().size());
        assertEquals(1, files.getFirstPending().size());
        assertNotEquals("5001", files.getFirstPending().get(0).getJobId());

        // An empty Intent carries no job id or event code.
        UploadFilesService service = TestSupport.startService(UploadFilesService.class, new Intent());

        // Checked right after startService returns: every pending row has been ended and the
        // service has stopped itself.
        assertTrue(files.getPending().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void newAllocationPushRefetchesHomeAndNotifies() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home fetches the job list once when it opens, and the NEWALLOC push must cause exactly
        // one more GET.
        TestSupport.waitFor(() -> TestSupport.requests(server, "GET", "/api/v1/jobs") == 1);

        push("NEWALLOC", "5001");

        TestSupport.waitFor(() -> TestSupport.requests(server, "GET", "/api/v1/jobs") == 2);
        assertEquals(1, notifications().size());
        String text = shadowOf(notifications().get(0)).getContentText().toString();
        // 2030-01-15 15:00 UTC falls on Jan 15 or Jan 16 in every zone from UTC-12 (03:00 on the
        // 15th) to UTC+14 (05:00 on the 16th). So the prefix holds whatever the default zone is.
        assertTrue(text, text.startsWith("Job 5001 Jan 1") && text.contains(", 2030 "));   // scheduled date, local time
        assertFalse(home.isFinishing());
    }

    @Test
    public void jobDeletedPushRemovesTheRunningJobAndStopsTracking() throws IOException {
        // 5001 is the running job. Both jobs get an upload row, a photo row for the same pic.jpg
        // and a track, so deleting one job can be told apart from deleting both.
        session.setJobId("5001");
        File folder = new File(context.getFilesDir(), "5001/PKUP");
        assertTrue(folder.mkdirs());
        Files.write(new File(folder, "pic.jpg").toPath(), new byte[]{1, 2, 3});
        for (String job : new String[]{"5001", "5002"}) {
            database.filesDao().insert(TestSupport.uploadRow(job, "PKUP", 1003));
            database.photoDao().insert(new PhotoDetailsEntity(job, "PKUP", new File(folder, "pic.jpg").getPath(), true, "", "image"));
            storeTrack(job, job + "-track", LAT, null, 1000);
        }
        // Reporting LocationUpdateService as running gives the delete of the running job a service
        // to stop.
        running(LocationUpdateService.class);

        // Deleting 5002, which is not the running job, removes its rows but keeps the session's
        // job and stops no service.
        push("JOBDEL", "5002");
        assertTrue(database.photoDao().getPhotos("5002", "PKUP").isEmpty());
        assertTrue(database.trackDao().getByAppointmentAndStatus("5002", 1000).isEmpty());
        assertEquals("5001", session.getJobId());
        assertNull(shadowOf(context).getNextStoppedService());

        // Deleting 5001 removes its folder and rows, leaves no pending uploads (5002's went with
        // the first push), clears the job id and stops LocationUpdateService.
        push("JOBDEL", "5001");
        assertFalse(new File(context.getFilesDir(), "5001").exists());
        assertTrue(database.photoDao().getPhotos("5001", "PKUP").isEmpty());
        assertTrue(database.trackDao().getByAppointmentAndStatus("5001", 1000).isEmpty());
        assertTrue(database.filesDao().getPending().isEmpty());
        assertNull(session.getJobId());
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertEquals(LocationUpdateService.class.getName(), stopped.getComponent().getClassName());

        // With no job running, a push naming no job leaves Home's files in place.
        Robolectric.buildActivity(HomeActivity.class).setup();
        File kept = new File(context.getFilesDir(), "event_properties.json");
        Files.write(kept.toPath(), server.state().eventProperties().toString().getBytes());
        push("JOBDEL", "");
        assertTrue(kept.exists());
    }

    @Test
    public void jobRequestPushOpensTheRequestAndAcceptReachesTheServer() {
        // With the app in the foreground, the push starts JobRequestNotification directly with
        // audio enabled and posts no notification.
        inForeground(true);
        push("NEWJOBREQ", "9001");
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(JobRequestNotification.class.getName(), opened.getComponent().getClassName());
        assertEquals("9001", opened.getStringExtra("job_request_id"));
        assertTrue(opened.getBooleanExtra("is_enable_audio", false));
        assertTrue(notifications().isEmpty());

        // With the app in the background, the push posts a notification on the new_job_request
        // channel whose content intent targets the same screen. The screen is then built from that
        // saved intent.
        inForeground(false);
        push("NEWJOBREQ", "9001");
        Notification posted = notifications().get(0);
        assertEquals("new_job_request", posted.getChannelId());
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(JobRequestNotification.class.getName(), tapped.getComponent().getClassName());

        ActivityController<JobRequestNotification> controller = Robolectric.buildActivity(JobRequestNotification.class, tapped).setup();
        JobRequestNotification screen = controller.get();
        TextView make = screen.findViewById(R.id.tv_vehicle_make);
        // The vehicle make comes from the backend's job request 9001, so waiting for it means the
        // screen has finished loading.
        TestSupport.waitFor(() -> "Mazda".equals(make.getText().toString()));
        // A fix that arrives after the screen opened reaches its tracker's listener.
        TestSupport.deliver(fix(0, 10, 1));
        ((Button) screen.findViewById(R.id.btn_accept)).performClick();

        // Accepting finishes the screen. The backend's request 9001 is then accepted, with an
        // acceptance latitude equal to String.valueOf(LAT), the latitude of the location delivered
        // above.
        TestSupport.waitFor(screen::isFinishing);
        assertEquals("accepted", server.state().jobRequest("9001").get("status").getAsString());
        assertEquals(String.valueOf(LAT), server.state().jobRequest("9001").getAsJsonObject("acceptance").get("latitude").getAsString());
        // Pausing must unregister every location listener the screen registered.
        controller.pause();
        assertTrue(TestSupport.locationManager().getLocationUpdateListeners().isEmpty());
    }

    /** Moves the driver away from the geofence and into it; returns the notices the transition starts. */
    private List<Intent> enterGeofence(Location inside, Location outside) {
        // Delivering outside first and inside second gives the fence a crossing into it.
        GeofenceProximityReceiver.deliverLocation(context, outside);
        GeofenceProximityReceiver.deliverLocation(context, inside);
        ShadowLooper.idleMainLooper();
        // Exactly one transition start is required on every crossing. Its intent is handled, and
        // the SyncDataToServer starts it caused are drained and returned.
        List<Intent> transitions = started(GeofenceTransitionsIntentService.class);
        assertEquals(1, transitions.size());
        runIntentService(GeofenceTransitionsIntentService.class, transitions.get(0));
        return started(SyncDataToServer.class);
    }

    @Test
    public void geofenceEntrySendsOneArrivalNotice() {
        // Only ACPT is recorded, and the test waits until Home has registered the
        // pick_up_vehicle_from_customer fence.
        recordEvents("5001", "ACPT");
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitFor(() -> GeofenceProximityReceiver.registeredRequestIds(context).contains("pick_up_vehicle_from_customer"));
        Location driver = fix(0, 10, 1);
        // 300/111195 ≈ 0.002698 degrees, so the driver stands at about 39.79830, 300 m south of
        // 39.8010 on the same longitude.
        driver.setLatitude(39.8010 - 300 / 111195d);   // 300 m south of job 5001's pick-up, where ARPU is fenced
        driver.setLongitude(-89.6440);   // west of Greenwich: a negative start point counts too
        TestSupport.locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, driver);
        // This point is 10 km south of the start point, far outside the fence.
        Location away = fix(-10000, 10, 1);
        started(SyncDataToServer.class);   // drops the sync Home itself started

        List<Intent> notices = enterGeofence(driver, away);
        // One notice, handled by SyncDataToServer, yields one proximity alert for job 5001 and
        // event ARPU, with a distance within 2 m of 300.
        assertEquals(1, notices.size());
        runIntentService(SyncDataToServer.class, notices.get(0));
        TestSupport.waitFor(() -> server.state().proximityAlerts().size() == 1);
        JsonObject alert = server.state().proximityAlerts().get(0);
        assertEquals("5001", alert.get("job_id").getAsString());
        assertEquals("ARPU", alert.get("event_status").getAsString());
        assertEquals(300, alert.get("distance").getAsInt(), 2);

        // A second crossing still produces one transition, but no further notice.
        assertTrue(enterGeofence(driver, away).isEmpty());
    }

    @Test
    public void bootRestoresBackgroundWorkOnlyOnDuty() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Signed out, a boot broadcast schedules no alarm and starts no location service.
        session.setSignedIn(false);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // started() drains the record, so the count after the second boot sees only the starts
        // that boot made.
        assertTrue(started(LocationUpdateService.class).isEmpty());

        session.setSignedIn(true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Signed in, the boot sets an alarm aimed at DevicePowerOnReceiver 300000 ms (five
        // minutes) after the current elapsed time, and starts LocationUpdateService once.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(DevicePowerOnReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(300000, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        assertEquals(1, started(LocationUpdateService.class).size());
    }
}
