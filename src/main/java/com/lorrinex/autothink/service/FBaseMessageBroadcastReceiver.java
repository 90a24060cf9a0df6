/*
 * Handles Firebase Cloud Messaging for the app by storing refreshed registration tokens and
 * turning data messages into system notifications. onMessageReceived acts only when the session
 * has an access token. buildNotification parses the data map into a PushNotification and acts on
 * its type, then either returns it for display or returns null to suppress it. A job deletion
 * removes that job's files, database rows and running-trip state before broadcasting. A new job
 * request that arrives while the app is in the foreground opens JobRequestNotification directly.
 * showNotification builds the rest, recreating its channel on Android O and later.
 */
package com.lorrinex.autothink.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.activity.JobRequestNotification;
import com.lorrinex.autothink.activity.SplashActivity;
import com.lorrinex.autothink.dao.FilesUploadDao;
import com.lorrinex.autothink.dao.PhotoDetailsDao;
import com.lorrinex.autothink.dao.TrackDao;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.model.PushNotification;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.DateUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class FBaseMessageBroadcastReceiver extends FirebaseMessagingService {

    private final String TAG = FBaseMessageBroadcastReceiver.class.getSimpleName();
    private SessionManager prefs;

    /**
     * The request code comes from the low 32 bits of the current time. Notifications built at
     * different moments therefore get distinct PendingIntents instead of one replacing the other's
     * extras.
     */
    private PendingIntent createPendingIntent(Intent intent) {
        return PendingIntent.getActivity(getApplicationContext(),
                (int) System.currentTimeMillis() /*Request code*/, intent,
                0);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        prefs = SessionManager.getInstance(getApplicationContext());
        // Without an access token the message is dropped, and payloads with an empty data map are
        // ignored too.
        if (prefs.getAccessToken() != null) {
            PushNotification notification = null;

            if (remoteMessage.getData().size() > 0) {
                notification = buildNotification(remoteMessage);
            }

            if (notification != null) {
                showNotification(notification);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is saved under fire_base_id in the PrefsStore named after the package, and
        // nothing is sent from here.
        PrefsStore prefsStore = new PrefsStore(getApplicationContext(), getPackageName());
        prefsStore.putString("fire_base_id", token);
    }

    /**
     * Scans the running processes for one named after this package with IMPORTANCE_FOREGROUND. A
     * null list from the system counts as background.
     */
    public boolean isAppInForeground() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list;
        list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : list) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private PushNotification buildNotification(RemoteMessage remoteMessage) {
        // The data map is turned into JSON text so that Gson can bind it to PushNotification.
        JSONObject jsonObject = new JSONObject(remoteMessage.getData());
        Gson gson = new Gson();
        PushNotification notification = gson.fromJson(jsonObject.toString(), PushNotification.class);
        // Type matching in this block ignores case. Any exception here, such as one from a missing
        // type, skips the rest, and the notification is returned as parsed.
        try {
            String notificationType = notification.getNotificationType();
            if (notificationType.equalsIgnoreCase("NEWALLOC")) {
                // The broadcast goes out first. The shown body then becomes the original body, a
                // space and the scheduled date as formatted by DateUtils.
                Intent intent = new Intent("com.new_job_allocated");
                getApplicationContext().sendBroadcast(intent);
                notification.setBody(notification.getBody() + " " + DateUtils.formatDateTime(notification.getScheduledDate()));
            } else if (notificationType.equalsIgnoreCase("UPDATECONST")) {
                // UPDATECONST messages never produce a visible notification.
                return null;
            } else if (notificationType.equalsIgnoreCase("JOBDEL")) {
                // Read before any cleanup, so it can be compared with the deleted id and also sent
                // in the broadcast.
                String runningJobId = prefs.getJobId();
                String deletedJobId = notification.getObjectId();
                if (!TextUtils.isEmpty(deletedJobId)) {
                    deleteJobFiles(deletedJobId);
                    AppDataBase database = AppDataBase.getInstance(getApplicationContext());
                    PhotoDetailsDao photoDetailsDao = database.photoDao();
                    FilesUploadDao filesUploadDao = database.filesDao();
                    TrackDao trackDao = database.trackDao();
                    // Rows keyed by the same job id are removed from the upload, photo detail and
                    // track tables.
                    filesUploadDao.deleteByJobId(deletedJobId);
                    photoDetailsDao.deletePhotosByJob(deletedJobId);
                    trackDao.deleteByAppointment(deletedJobId);
                    if (!TextUtils.isEmpty(runningJobId)) {
                        // Trip state is reset and LocationUpdateService is stopped only when the
                        // deleted job is the one in progress. A failure to check or stop the
                        // service is swallowed, so the broadcast still goes out.
                        if (deletedJobId.equals(runningJobId)) {
                            prefs.resetTripState();
                            try {
                                if (AppUtils.isServiceRunning(LocationUpdateService.class, getApplicationContext())) {
                                    Intent trackService = new Intent(this, LocationUpdateService.class);
                                    stopService(trackService);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // The broadcast is sent even if deletedJobId is empty. Both the deleted and running
                // ids go to the receivers.
                Intent intent = new Intent("com.job_deleted");
                intent.putExtra("key_pref_job_id", deletedJobId);
                intent.putExtra("running_job_id", runningJobId);
                getApplicationContext().sendBroadcast(intent);
                String message = notification.getBody() + " " + DateUtils.formatDateTime(notification.getScheduledDate());
            } else if (notificationType.equalsIgnoreCase("NEWJOBREQ")) {
                // In the foreground, the request screen opens at once with audio enabled and no
                // notification is posted. In the background, or if the launch throws, the
                // notification is returned and shown instead.
                if (isAppInForeground()) {
                    try {
                        Intent intent = new Intent(this, JobRequestNotification.class);
                        intent.putExtra("job_request_id", notification.getObjectId());
                        intent.putExtra("is_enable_audio", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return null;
                    } catch (Exception e) {
                    }
                }

            }
        } catch (Exception e) {
        }
        return notification;
    }

    /**
     * An empty id does nothing. When the folder exists, the upload service is stopped if it is
     * running, and then the folder is deleted whether or not that stop succeeded.
     */
    private void deleteJobFiles(String deletedJobId) {
        if (!TextUtils.isEmpty(deletedJobId)) {
            File baseFolder = getFilesDir();
            // The folder path is built from deletedJobId, which comes from the push payload.
            File jobFolder = new File(baseFolder + "/" + deletedJobId);
            // An id of .. or ../x resolves outside the files directory, and an id of . resolves to
            // the directory itself. Both fail this check, so nothing is deleted.
            if (!isInsideFolder(baseFolder, jobFolder)) {
                return;
            }
            if (jobFolder.exists()) {
                try {
                    if (AppUtils.isServiceRunning(UploadFilesService.class, getApplicationContext())) {
                        Intent intent = new Intent(this, UploadFilesService.class);
                        stopService(intent);
                    }
                } catch (Exception e) {
                }
            }
            deleteRecursively(jobFolder);
        }
    }

    private boolean isInsideFolder(File baseFolder, File file) {
        try {
            // The trailing separator stops a sibling such as files2 from matching the prefix
            // files, and it keeps the base folder itself from counting as inside. An IOException
            // while resolving paths counts as outside.
            String basePath = baseFolder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void showNotification(PushNotification notification) {
        // Only the exact text NEWJOBREQ selects the job-request channel, sound, colour and
        // JobRequestNotification target. Every other type opens SplashActivity on the channel
        // named after the package.
        boolean isNewJobRequest = notification.getNotificationType().equals("NEWJOBREQ");
        String title = notification.getTitle();
        String message = notification.getBody();
        String channel = isNewJobRequest ? "new_job_request" : getPackageName();
        Uri notificationSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.job_request);
        Intent intent;
        if (isNewJobRequest) {
            intent = new Intent(getApplicationContext(), JobRequestNotification.class);
            intent.putExtra("job_request_id", notification.getObjectId());
        } else {
            intent = new Intent(getApplicationContext(), SplashActivity.class);
        }

        // NEW_TASK together with CLEAR_TASK makes a tap start the target activity in a fresh task,
        // clearing any activities already in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = createPendingIntent(intent);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), channel);

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);

        mBuilder.setSmallIcon(R.drawable.ic_loading);
        // Set pending intent
        mBuilder.setContentIntent(pendingIntent);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setAutoCancel(true);

        // The sound, vibration and lights set here take effect only before Android O; from O on,
        // the channel settings govern them.
        if (isNewJobRequest) {
            mBuilder.setColor(Color.parseColor("#4F977D"));
            // Set Sound
            mBuilder.setSound(notificationSound);
            mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS);
        }

        // Get Notification Manager
        NotificationManager mNotificationManager =
                (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels are needed from Android O on
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel's sound and importance cannot change after it is created. Deleting and
            // recreating the channel on every notification applies the current settings.
            deleteChannel(mNotificationManager, channel);
            NotificationChannel mChannel = createChannel(notificationSound, channel, isNewJobRequest);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // With the current time as the id, each notification gets its own slot rather than
        // replacing the previous one.
        int id = (int) System.currentTimeMillis();
        mNotificationManager.notify(id /* ID of Notification */, mBuilder.build());
    }

    private void deleteChannel(NotificationManager mNotificationManager, String channel) {
        if (mNotificationManager != null && mNotificationManager.getNotificationChannel(channel) != null) {
            mNotificationManager.deleteNotificationChannel(channel);
        }
    }

    /**
     * Both channels use high importance, red lights, vibration and badges. Only the job-request
     * channel gets the custom sound, and the other is created silent through setSound(null, null).
     */
    private NotificationChannel createChannel(Uri notificationSound, String channel, boolean isJobRequest) {
        CharSequence name = getString(R.string.app_name) + " Notification";
        int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
        // Create Notification Channel
        AudioAttributes attributes = new AudioAttributes.Builder().setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        NotificationChannel mChannel = new NotificationChannel(channel, name, importance);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);
        mChannel.setShowBadge(true);
        if (isJobRequest) {
            mChannel.setSound(notificationSound, attributes);
        } else {
            mChannel.setSound(null, null);
        }
        return mChannel;
    }

    /**
     * Children are deleted first because File.delete removes only empty directories. A path that
     * does not exist is left alone.
     */
    private void deleteRecursively(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles())
                    deleteRecursively(child);
                file.delete();
            } else {
                file.delete();
            }
        }

    }
}
