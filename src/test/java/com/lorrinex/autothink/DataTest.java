/*
 * Local data and helpers the jobs rest on: the Room database upgraded from its first schema, the
 * pending/finished rule of the upload rows that UploadFilesService walks, the job-event sequence
 * read from the event-properties file, and the session token kept and dropped by AppUtils.
 */
package com.lorrinex.autothink;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorrinex.autothink.dao.FilesUploadDao;
import com.lorrinex.autothink.data.JobEventManager;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.TrackEntity;
import com.lorrinex.autothink.model.Job;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.service.UploadFilesService;
import com.lorrinex.autothink.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    /** Closes the process-wide database so the next getInstance opens data.db afresh. */
    private static void closeDatabase() throws Exception {
        Field instance = AppDataBase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDataBase open = (AppDataBase) instance.get(null);
        if (open != null) {
            open.close();
        }
        instance.set(null, null);
    }

    private static JsonObject seed() throws Exception {
        try (Reader reader = new FileReader("src/test/resources/backend/seed.json")) {
            return new Gson().fromJson(reader, JsonObject.class);
        }
    }

    // ------------------------------------------------------------------------------ database

    @Test
    public void versionOneDatabaseUpgradesToFourKeepingItsRows() throws Exception {
        closeDatabase();
        context.deleteDatabase("data.db");
        context.getDatabasePath("data.db").getParentFile().mkdirs();
        // The schema before migration 1 to 2: FILES_DETAILS without customer_name and
        // captured_pics_count, no API_ERROR_LOGS and no PHOTOS_DETAILS.
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data.db"), null)) {
            v1.execSQL("CREATE TABLE `DISTANCE_TRACKER` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `COLUMN_LOC_ID` TEXT, `COLUMN_DATE` TEXT, `COLUMN_LATITUDE` TEXT, `COLUMN_LONGITUDE` TEXT, `COLUMN_DRIVER_ID` TEXT, `COLOUMN_APPOINTMENT_ID` TEXT, `COLUMN_LOCATION_UPDATE_STATUS` INTEGER NOT NULL)");
            v1.execSQL("CREATE TABLE `FILES_DETAILS` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `COLUMN_JOB_ID` TEXT, `COLUMN_EVENT_STATUS` TEXT, `COLUMN_COMMENTS` TEXT, `FILES_UPLOAD_STATUS` INTEGER NOT NULL)");
            v1.execSQL("INSERT INTO FILES_DETAILS (COLUMN_JOB_ID, COLUMN_EVENT_STATUS, COLUMN_COMMENTS, FILES_UPLOAD_STATUS) VALUES (?, ?, ?, ?)",
                    new Object[] {"5001", "PKUP", "Scratch on the door", 1003});
            v1.execSQL("INSERT INTO DISTANCE_TRACKER (COLUMN_LOC_ID, COLUMN_DATE, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_DRIVER_ID, COLOUMN_APPOINTMENT_ID, COLUMN_LOCATION_UPDATE_STATUS) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {"loc-1", "2030-01-15 15:05:00", "39.8010", "-89.6440", "101", "5001", 1000});
            v1.setVersion(1);
        }

        AppDataBase database = AppDataBase.getInstance(context);

        List<FilesUploadInfo> files = database.filesDao().getPending();
        assertEquals(1, files.size());
        assertEquals("5001", files.get(0).getJodId());
        assertEquals("Scratch on the door", files.get(0).getComments());
        assertEquals(0, files.get(0).getPicsCount());
        List<TrackEntity> tracks = database.apiLogDao().getByAppointmentAndStatus("5001", 1000);
        assertEquals(1, tracks.size());
        assertEquals("39.8010", tracks.get(0).getLatitude());
        assertTrue(database.photoDao().getPhotos("5001", "PKUP").isEmpty());
    }

    /**
     * Status 1000 is finished: getPending and getAll leave such rows out, and UploadFilesService
     * ends each pending row it has nothing to send for (updateKeys) and moves on to the next until
     * none is left.
     */
    @Test
    public void finishedRowsAreLeftOutAndTheUploadLoopEndsEachPendingRow() throws Exception {
        AppDataBase database = AppDataBase.getInstance(context);
        database.clearAllTables();
        FilesUploadDao files = database.filesDao();
        String[][] rows = {{"5001", "PKUP", "1000"}, {"5002", "DDLV", "1003"}, {"5003", "DLSC", "1001"}};
        for (String[] row : rows) {
            FilesUploadInfo info = new FilesUploadInfo();
            info.setJodId(row[0]);
            info.setEventStatus(row[1]);
            info.setFilesUploadStatus(Integer.parseInt(row[2]));
            files.insert(info);
        }
        assertEquals(2, files.getPending().size());
        assertEquals(1, files.getAll().size());
        assertNotEquals("5001", files.getAll().get(0).getJodId());

        // The service builds its upload client on the signed-in driver's backend.
        BackendServer server = TestSupport.startBackend();
        try {
            TestSupport.signIn(server, TestSupport.DRIVER_ID);
            UploadFilesService service = Robolectric.buildService(UploadFilesService.class, new Intent())
                    .create().startCommand(0, 1).get();

            assertTrue(files.getPending().isEmpty());
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            server.stop();
        }
    }

    // ------------------------------------------------------------------------------ job events

    /** The seed's job 5003 with only its first recorded events. */
    private static Job jobAfter(JsonObject seed, int recordedEvents) {
        JsonObject job = seed.getAsJsonArray("jobs").get(2).getAsJsonObject().deepCopy();
        JsonArray events = new JsonArray();
        for (int i = 0; i < recordedEvents; i++) {
            events.add(job.getAsJsonArray("job_events").get(i));
        }
        job.add("job_events", events);
        return new Gson().fromJson(job, Job.class);
    }

    /**
     * With the event properties in filesDir/event_properties.json (PICKUP: ACPT ARPU PKUP ARSC
     * DLSC), the step after the last recorded event comes next, and only the last event of the
     * sequence is marked as completing the job.
     */
    @Test
    public void nextEventFollowsTheLastRecordedOneAndTheLastEventCompletesTheJob() throws Exception {
        JsonObject seed = seed();
        try (FileOutputStream out = context.openFileOutput("event_properties.json", Context.MODE_PRIVATE)) {
            out.write(seed.get("event_properties").toString().getBytes(StandardCharsets.UTF_8));
        }
        JobEventManager events = new JobEventManager(context);

        Job arrived = jobAfter(seed, 2);
        assertEquals("PKUP", events.getNextEvent(arrived.getJobType(), events.getLastEventStatus(arrived)).getCode());
        Map<String, Object> arrivedParams = events.getEventParams(arrived);
        assertEquals("ARPU", arrivedParams.get("event_code"));
        assertEquals(false, arrivedParams.get("is_last_event"));
        assertEquals(true, arrivedParams.get("is_required_geo_fence"));
        assertEquals(false, arrivedParams.get("is_required_pod"));

        Job delivered = jobAfter(seed, 5);
        assertNull(events.getNextEvent(delivered.getJobType(), events.getLastEventStatus(delivered)));
        Map<String, Object> deliveredParams = events.getEventParams(delivered);
        assertEquals(true, deliveredParams.get("is_last_event"));
        assertEquals(true, deliveredParams.get("is_required_pod"));
    }

    // ------------------------------------------------------------------------------ session

    /**
     * A token saved by AppUtils is what the API calls read from SessionManager ("Bearer <token>");
     * clearing the session drops both tokens, the registration and the sync alarm.
     */
    @Test
    public void savedTokenIsTheSessionsUntilTheSessionIsCleared() {
        new PrefsStore(context, context.getPackageName()).putBoolean("key_pref_is_registered", true);
        AppUtils.scheduleSyncJob(context, 300000);
        TokenModel token = new Gson().fromJson(
                "{\"access_token\":\"access-2\",\"refresh_token\":\"refresh-2\",\"token_type\":\"Bearer\",\"user_id\":\"101\"}",
                TokenModel.class);

        AppUtils.saveToken(token, context);
        SessionManager session = SessionManager.getInstance(context);
        assertEquals("Bearer access-2", session.getAccessToken());
        assertEquals("refresh-2", session.getRefreshToken());

        AppUtils.clearSession(context);
        assertNull(session.getAccessToken());
        assertNull(session.getRefreshToken());
        assertFalse(new PrefsStore(context, context.getPackageName()).getBoolean("key_pref_is_registered"));
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }
}
