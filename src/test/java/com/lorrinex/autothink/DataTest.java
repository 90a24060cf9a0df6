/*
 * Local data the jobs rest on: the Room database of an older install upgraded from its first
 * schema to the current one, keeping the rows the capture screens, the upload service and the
 * tracker left in it. (The pending/finished rule of the upload rows is tested with the upload
 * service in BackgroundTest; the job-event sequence is read by every step of HomeTest's jobs.)
 */
package com.lorrinex.autothink;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.TrackEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void versionOneDatabaseUpgradesToFourKeepingItsRows() throws Exception {
        TestSupport.resetDatabase();
        context.getDatabasePath("data.db").getParentFile().mkdirs();
        // The schema before migration 1 to 2: FILES_DETAILS without customer_name and
        // captured_pics_count, no API_ERROR_LOGS and no PHOTOS_DETAILS.
        try (SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("data.db"), null)) {
            v1.execSQL("CREATE TABLE `DISTANCE_TRACKER` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `COLUMN_LOC_ID` TEXT, `COLUMN_DATE` TEXT, `COLUMN_LATITUDE` TEXT, `COLUMN_LONGITUDE` TEXT, `COLUMN_DRIVER_ID` TEXT, `COLOUMN_APPOINTMENT_ID` TEXT, `COLUMN_LOCATION_UPDATE_STATUS` INTEGER NOT NULL)");
            v1.execSQL("CREATE TABLE `FILES_DETAILS` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `COLUMN_JOB_ID` TEXT, `COLUMN_EVENT_STATUS` TEXT, `COLUMN_COMMENTS` TEXT, `FILES_UPLOAD_STATUS` INTEGER NOT NULL)");
            v1.execSQL("INSERT INTO FILES_DETAILS (COLUMN_JOB_ID, COLUMN_EVENT_STATUS, COLUMN_COMMENTS, FILES_UPLOAD_STATUS) VALUES (?, ?, ?, ?)",
                    new Object[] {"5001", "PKUP", "Scratch on the door", 1003});
            v1.execSQL("INSERT INTO DISTANCE_TRACKER (COLUMN_LOC_ID, COLUMN_DATE, COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_DRIVER_ID, COLOUMN_APPOINTMENT_ID, COLUMN_LOCATION_UPDATE_STATUS) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[] {"loc-1", "2030-01-15 15:05:00", "39.8010", "89.6440", "101", "5001", 1000});
            v1.setVersion(1);
        }

        AppDataBase database = AppDataBase.getInstance(context);

        List<FilesUploadInfo> files = database.filesDao().getPending();
        assertEquals(1, files.size());
        assertEquals("5001", files.get(0).getJobId());
        assertEquals("Scratch on the door", files.get(0).getComments());
        assertEquals(0, files.get(0).getPicsCount());
        List<TrackEntity> tracks = database.trackDao().getByAppointmentAndStatus("5001", 1000);
        assertEquals(1, tracks.size());
        assertEquals("39.8010", tracks.get(0).getLatitude());
        assertTrue(database.photoDao().getPhotos("5001", "PKUP").isEmpty());
    }
}
