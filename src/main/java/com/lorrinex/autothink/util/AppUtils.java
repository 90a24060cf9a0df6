package com.lorrinex.autothink.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.lorrinex.autothink.R;
import com.lorrinex.autothink.activity.RegisterActivity;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.entity.FilesUploadInfo;
import com.lorrinex.autothink.entity.TrackEntity;
import com.lorrinex.autothink.model.Address;
import com.lorrinex.autothink.model.TokenModel;
import com.lorrinex.autothink.receiver.DevicePowerOnReceiver;
import com.lorrinex.autothink.service.LocationUpdateService;
import com.lorrinex.autothink.service.UploadFilesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by screens, services and receivers: connectivity, location, battery and
 * permission checks reported with job events; the session's tokens and the way out to the
 * registration screen when they can no longer be refreshed; the background "sync job" that keeps
 * location reporting alive while the driver is on duty; the foreground-service notification; and
 * device and app details sent to the server.
 *
 * The tokens live in SessionManager under its own keys, so every reader of
 * SessionManager.getAccessToken sees what saveToken wrote. Clearing the session does what
 * BaseActivity.logout does to the stored data, so a service that cannot refresh its token leaves
 * the app in the same state as a screen that logs out.
 *
 * The sync job is one alarm aimed at DevicePowerOnReceiver. That receiver handles every intent the
 * same way: while the driver is on duty it restarts the background services and arms the next
 * alarm, five minutes on. So an alarm armed once, by HomeActivity when the driver goes on duty or
 * by the receiver itself after a reboot, keeps ticking until the driver goes off duty, logs out or
 * the alarm is cancelled. Each tick (re)starts LocationUpdateService, which sends one position and
 * stops when no job is running, and resumes pending photo uploads.
 */
public class AppUtils {

    private static final String KEY_FCM_TOKEN = "fire_base_id";
    private static final String KEY_IS_REGISTERED = "key_pref_is_registered";

    private static final String SYNC_JOB_ACTION = "com.lorrinex.autothink.action.SYNC_JOB";
    private static final int SYNC_JOB_REQUEST_CODE = 1012;

    private static final String SERVICE_CHANNEL_ID = "background_service";

    /**
     * True when the active network is connected. Without ACCESS_NETWORK_STATE, or without a
     * connectivity service, it reports no network.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Kind of the connected network as Android names it, for example "WIFI" or "MOBILE"; an empty
     * string when offline, which callers take as "leave network_status out".
     */
    @SuppressWarnings("deprecation")
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected() || info.getTypeName() == null) {
            return "";
        }
        return info.getTypeName();
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo activeNetwork(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * True when device location is switched on in any mode (GPS or network).
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Stores in the session prefs whether location permission is held ("permission": "granted" or
     * "denied") and whether location is on ("is_location_enable"). The location permission and
     * home screens listen to those keys and log each change; an unchanged value notifies no one.
     */
    public static void saveLocationStatus(Context context, boolean hasPermission) {
        SessionManager.getInstance(context.getApplicationContext()).getSharedPreferences().edit()
                .putString("permission", hasPermission ? "granted" : "denied")
                .putBoolean("is_location_enable", isLocationEnabled(context)).commit();
    }

    /**
     * True when the network (Wi-Fi and cell based) location provider is on; the counterpart of
     * the GPS-provider check on the location permission screen. It says nothing about internet
     * connectivity, which isNetworkAvailable checks.
     */
    public static boolean isNetworkEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Battery charge in percent (0 to 100), or -1 when it cannot be read.
     */
    public static int getBatteryLevel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (manager != null) {
                int capacity = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (capacity > 0 && capacity <= 100) {
                    return capacity;
                }
            }
        }
        return -1;
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The permission the screens request before exporting or picking pictures
     * (WRITE_EXTERNAL_STORAGE, which also grants reading).
     */
    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when a service of this class is running in this app.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo service : services) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True for null or empty.
     */
    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /**
     * The address's two lines one after the other, skipping null ones; the second line carries its
     * own separator. "" for a null address.
     */
    public static String formatAddress(Address address) {
        if (address == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        if (address.getAddress_line1() != null) {
            builder.append(address.getAddress_line1());
        }
        if (address.getAddress_line2() != null) {
            builder.append(address.getAddress_line2());
        }
        return builder.toString();
    }

    /**
     * A new random unique id, used as the key of locally stored photos and location tracks; the
     * server echoes photo ids back to acknowledge uploads.
     */
    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The location ids of the given tracks, in order; empty for null.
     */
    public static List<String> toLocationIds(List<TrackEntity> tracks) {
        List<String> ids = new ArrayList<>();
        if (tracks != null) {
            for (TrackEntity track : tracks) {
                ids.add(track.getLocationID());
            }
        }
        return ids;
    }

    /**
     * Shows a server URL or a local file path in the view, with the loading picture while it
     * loads or when it fails.
     */
    public static void loadImage(Context context, String urlOrPath, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        if (TextUtils.isEmpty(urlOrPath)) {
            imageView.setImageResource(R.drawable.ic_loading);
            return;
        }
        Glide.with(context)
                .load(urlOrPath)
                .placeholder(R.drawable.ic_loading)
                .error(R.drawable.ic_loading)
                .into(imageView);
    }

    /**
     * Stores refreshed tokens in the session, in the form every request sends: the access token
     * as "<token type> <access token>", for example "Bearer abc", which is how sign-in stores it.
     * The refresh token is replaced only when the response has one. A null model changes nothing.
     */
    public static void saveToken(TokenModel token, Context context) {
        if (token == null || TextUtils.isEmpty(token.getAccessToken())) {
            return;
        }
        SessionManager session = SessionManager.getInstance(context.getApplicationContext());
        session.setAccessToken(token.getTokenType() + " " + token.getAccessToken());
        if (!TextUtils.isEmpty(token.getRefreshToken())) {
            session.setRefreshToken(token.getRefreshToken());
        }
    }

    /**
     * Ends the session as BaseActivity.logout does: marks the device as not registered, so the
     * launcher opens the registration screen, and wipes the session store, tokens included. The
     * sync job is cancelled too, since it only serves a signed-in driver.
     */
    public static void clearSession(Context context) {
        Context appContext = context.getApplicationContext();
        new PrefsStore(appContext, appContext.getPackageName()).putBoolean(KEY_IS_REGISTERED, false);
        SessionManager.getInstance(appContext).clear();
        cancelSyncJob(appContext);
    }

    /**
     * From a service or receiver: clears the session (clearSession) and opens the registration
     * screen in a fresh task, so back cannot return to signed-in screens.
     */
    public static void redirectToLogin(Context context) {
        Context appContext = context.getApplicationContext();
        clearSession(appContext);
        Intent intent = new Intent(appContext, RegisterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Arms the sync job's next tick delayMs from now, replacing a pending one (see the class
     * comment: each tick arms the following one while the driver is on duty). The alarm is
     * inexact and may fire during Doze, at most about every nine minutes there.
     */
    public static void scheduleSyncJob(Context context, long delayMs) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent tick = syncJobIntent(context, PendingIntent.FLAG_UPDATE_CURRENT);
        long triggerAt = SystemClock.elapsedRealtime() + Math.max(0L, delayMs);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, tick);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, tick);
        }
    }

    /**
     * Cancels the pending sync tick, if any, which ends the chain.
     */
    public static void cancelSyncJob(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent tick = syncJobIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (alarmManager != null && tick != null) {
            alarmManager.cancel(tick);
            tick.cancel();
        }
    }

    private static PendingIntent syncJobIntent(Context context, int flags) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, DevicePowerOnReceiver.class);
        intent.setAction(SYNC_JOB_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(appContext, SYNC_JOB_REQUEST_CODE, intent, flags);
    }

    /**
     * Starts LocationUpdateService unless it runs already (starting it again would build a
     * second location tracker), and, when online, resumes pending photo uploads unless they are
     * running already. Both are foreground services from Android O on. Callers check that the
     * driver is on duty.
     */
    public static void restartServices(Context context) {
        Context appContext = context.getApplicationContext();
        if (!isServiceRunning(LocationUpdateService.class, appContext)) {
            startService(appContext, new Intent(appContext, LocationUpdateService.class));
        }
        if (isNetworkAvailable(appContext) && !isServiceRunning(UploadFilesService.class, appContext)
                && hasPendingUploads(appContext)) {
            // Without job and event extras the service works through every queued row.
            startService(appContext, new Intent(appContext, UploadFilesService.class));
        }
    }

    private static boolean hasPendingUploads(Context context) {
        List<FilesUploadInfo> pending = AppDataBase.getInstance(context).filesDao().getFirstPending();
        return !isEmpty(pending);
    }

    private static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The ongoing notification a foreground service must show, titled with the app name and
     * carrying the given text (may be empty). From Android O it is posted on a quiet "background
     * service" channel, created here on first use.
     */
    public static Notification buildForegroundNotification(Context context, String text) {
        String appName = context.getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(SERVICE_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(SERVICE_CHANNEL_ID,
                        appName + " Service", NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(context, SERVICE_CHANNEL_ID)
                .setContentTitle(appName)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_loading)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /**
     * The push (FCM) token this device registered with, as stored when Firebase issued it; ""
     * before it has arrived. Sent as device_token with the verification calls.
     */
    public static String getDeviceToken(Context context) {
        Context appContext = context.getApplicationContext();
        String token = new PrefsStore(appContext, appContext.getPackageName()).getString(KEY_FCM_TOKEN);
        return token != null ? token : "";
    }

    /**
     * Body of the send-verification-code call: the mobile number and the push token, under the
     * same keys the verify call uses.
     */
    public static Map<String, String> buildSendParams(String mobileNumber, String deviceToken) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile_number", mobileNumber);
        params.put("device_token", deviceToken != null ? deviceToken : "");
        return params;
    }

    /**
     * This device's stable Android id (Settings.Secure.ANDROID_ID, fixed per app signing key,
     * user and device).
     */
    public static String getDeviceId() {
        Context context = currentApplication();
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOsType() {
        return "android";
    }

    /**
     * The Android release, for example "10".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The model code, for example "SM-G960F".
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Maker and model, for example "samsung SM-G960F"; the maker is not repeated when the model
     * already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        if (manufacturer.isEmpty() || model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The installed app's versionName; "" when it cannot be read.
     */
    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The installed app's versionCode; 0 when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        if (info == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return (int) info.getLongVersionCode();
        }
        return info.versionCode;
    }

    private static PackageInfo packageInfo() {
        Context context = currentApplication();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The running Application, for the few helpers whose callers pass no Context. Android has no
     * public accessor for it, so the framework's own ActivityThread.currentApplication is called
     * by reflection; null if that is not available.
     */
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication")
                    .invoke(null);
            return application instanceof Context ? (Context) application : null;
        } catch (Exception e) {
            return null;
        }
    }
}
