/*
 * Provides the shared base for the app's screens: service setup, connectivity and job broadcasts,
 * dialogs, permission prompts and small helpers. onCreate registers the connectivity receiver,
 * colours the status bar, reads the screen size and builds the logger, analytics, preferences,
 * session, database and API client, in that order. onDestroy dismisses the progress dialog and
 * unregisters whichever receivers were registered. Connectivity broadcasts drive the banner and
 * the onConnectionRestored/onConnectionLost hooks. Job broadcasts reach the abstract
 * onNewJobAllocated/onJobDeleted only after a subclass calls registerJobReceiver. callApi and the
 * progress helpers share one progressDialog field, and showMessageDialog shares alertDialog.
 */
package com.lorrinex.autothink.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.lorrinex.autothink.R;
import com.lorrinex.autothink.data.PrefsStore;
import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.database.AppDataBase;
import com.lorrinex.autothink.network.ApiService;
import com.lorrinex.autothink.network.AppUrls;
import com.lorrinex.autothink.network.ResponseCallback;
import com.lorrinex.autothink.network.RetrofitClients;
import com.lorrinex.autothink.network.TimedCallback;
import com.lorrinex.autothink.service.SyncDataToServer;
import com.lorrinex.autothink.util.AppColors;
import com.lorrinex.autothink.util.AppUtils;
import com.lorrinex.autothink.util.EventLogger;
import com.lorrinex.autothink.util.ImageCompressor;
import com.lorrinex.autothink.view.banner.Banner;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Only one progress dialog is tracked; each showProgressDialog call overwrites this reference.
     */
    protected ProgressDialog progressDialog;
    /**
     * Kept so showMessageDialog can tell whether its previous dialog is still on screen.
     */
    private androidx.appcompat.app.AlertDialog alertDialog;
    /**
     * Stays null until registerJobReceiver runs; onDestroy unregisters only when it is set.
     */
    private BroadcastReceiver jobReceiver;
    protected ApiService apiService;
    /**
     * Width and height are in pixels, filled once per onCreate by readScreenSize, and zero before
     * that.
     */
    public int screenWidth;
    public int screenHeight;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Subclasses assign this; while it is null, every connectivity UI update is skipped.
     */
    protected Banner banner;


    /**
     * Cached in initServices; getResString reads it, so it works only after onCreate has run
     * initServices.
     */
    private Resources resources;

    private PrefsStore prefs;
    protected SessionManager session;
    protected AppDataBase database;
    public EventLogger helper;
    public FirebaseAnalytics analytics;

    /**
     * Opens the system details screen for this package so the user can grant permissions denied
     * earlier; NEW_TASK starts it in its own task.
     */
    private void openAppSettings() {
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * When AppUrls.apiBaseUrl is empty, apiService stays null until initApiService is given a URL,
     * and refreshToken dereferences it.
     */
    private void initServices() {
        helper = new EventLogger(getApplicationContext());
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        resources = getResources();
        prefs = new PrefsStore(this, getPackageName());
        session = SessionManager.getInstance(getApplicationContext());
        database = AppDataBase.getInstance(getApplicationContext());
        if (!TextUtils.isEmpty(AppUrls.apiBaseUrl)) {
            apiService = RetrofitClients.getInstance(AppUrls.apiBaseUrl).create(ApiService.class);
        }
    }

    /**
     * Reads the default display's metrics once; nothing here updates the sizes afterwards.
     */
    private void readScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;


    }

    /**
     * On every CONNECTIVITY_ACTION broadcast, availability is checked again rather than read from
     * the intent. Online shows the online message, hides the banner a second later and then calls
     * onConnectionRestored. Offline shows the offline banner and then calls onConnectionLost.
     */
    private void registerConnectivityReceiver() {
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AppUtils.isNetworkAvailable(context)) {
                    updateConnectivityUi(false, true);
                    onConnectionRestored();
                } else {
                    updateConnectivityUi(true, false);
                    onConnectionLost();
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(connectivityReceiver, filter);
    }

    /**
     * Subclasses call this to receive job broadcasts; onDestroy unregisters only the receiver
     * stored in jobReceiver.
     */
    protected void registerJobReceiver() {
        jobReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (action != null) {
                        switch (action) {
                            case "com.new_job_allocated":
                                onNewJobAllocated();
                                break;
                            case "com.job_deleted":
                                // Either extra may be absent and arrive as null; both are passed
                                // on unchecked, deleted job id first and running job id second.
                                String deletedJobId = intent.getStringExtra("key_pref_job_id");
                                String runningJobId = intent.getStringExtra("running_job_id");
                                onJobDeleted(deletedJobId, runningJobId);
                                break;
                            // Any other action is ignored.
                            default:
                                break;
                        }
                    }
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.new_job_allocated");
        filter.addAction("com.job_deleted");
        this.registerReceiver(jobReceiver, filter);
    }

    /**
     * ProgressDialog.show creates and displays the dialog, then its content is swapped for the
     * custom layout on a transparent window. It cannot be cancelled by back or an outside touch,
     * so only dismissProgressDialog closes it.
     */
    ProgressDialog showProgressDialog() {
        progressDialog = ProgressDialog.show(this, "", "", true);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Called on the main thread from the job receiver, with the two extras in the order described
     * there.
     */
    abstract void onJobDeleted(String deletedJobId, String runningJobId);

    abstract void onNewJobAllocated();

    /**
     * OK requests CAMERA on the passed activity with request code 3, the same code
     * requestCameraPermission uses, so one result handler covers both paths. Skip only dismisses.
     */
    public void showCameraPermissionRationale(Activity activity) {
        new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(getResources().getString(R.string.msg_camera_permission))
                .setPositiveButton(getResString(R.string.ok),
                        (dialog, which) -> {
                            ActivityCompat.requestPermissions(activity, new String[]
                                    {Manifest.permission.CAMERA}, 3);
                        })
                .setNegativeButton(getResString(R.string.skip),
                        (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * A null or empty URL leaves the existing apiService untouched.
     */
    void initApiService(String url) {
        if (!TextUtils.isEmpty(url)) {
            apiService = RetrofitClients.createInstance(url).create(ApiService.class);
        }
    }

    void applyStatusBarColor(int color) {
        // setStatusBarColor takes effect only with translucent status cleared and system bar
        // backgrounds drawn; below API 21 nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Offline, the request is dropped with no retry or message. Any exception from startService is
     * caught and ignored, so callers cannot tell whether the sync started.
     */
    void startSyncService(int apiCallType) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            try {
                Intent syncIntent = new Intent(this, SyncDataToServer.class);
                syncIntent.putExtra("key_api_call_type", apiCallType);
                startService(syncIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Services are set up during super's caller's onCreate, so subclasses that call super first
     * can use session, database and apiService right after.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerConnectivityReceiver();
        applyStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        readScreenSize();
        initServices();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        if (jobReceiver != null) {
            unregisterReceiver(jobReceiver);
        }
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Does nothing when there is no dialog, it is already hidden, or the activity is finishing, so
     * repeated calls are harmless.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!isFinishing())
                progressDialog.cancel();
        }
    }

    /**
     * Reads the "fire_base_id" preference; prefs is null until initServices has run.
     */
    protected String getFireBaseId() {
        return prefs.getString("fire_base_id");
    }

    /**
     * Empty hook that subclasses override; it runs after the banner has been updated for the new
     * state.
     */
    protected void onConnectionRestored() {

    }

    protected void onConnectionLost(){

    }

    /**
     * Lets a subclass sync a newly assigned banner with the current state: hidden at once when
     * online, offline banner otherwise. The else binds to the inner if, so nothing happens when
     * banner is null.
     */
    protected void updateBanner() {
        if (banner != null)
            if (AppUtils.isNetworkAvailable(this))
                banner.hideAfter(0L);
            else
                updateConnectivityUi(true, false);
    }

    /**
     * networkAvailable picks colour and text, and uiShow picks show or hide. For example, a
     * reconnect passes (false, true): custom_background colour, "You're online now.", then hidden
     * 1000 ms later so the message stays visible briefly.
     */
    private void updateConnectivityUi(boolean uiShow, boolean networkAvailable) {
        if (banner != null) {
            int colorRes = networkAvailable ? R.color.custom_background : R.color.grey;
            banner.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, colorRes));
            String msg = networkAvailable ? "You're online now." :
                    "You're offline.";
            banner.setMessage(msg);
            // show is skipped when the banner is already visible, which avoids restarting it on
            // repeated offline broadcasts.
            if (uiShow && !banner.isShown())
                banner.show();
            else if (!uiShow) {
                // The Handler binds to the current thread's looper; the receiver calls this on the
                // main thread, so the hide runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        banner.hide();
                    }
                }, 1000L);
            }
        }
    }

    /**
     * Clears the registered flag and session before leaving. CLEAR_TASK with NEW_TASK wipes the
     * back stack, so back cannot return to signed-in screens.
     */
    public void logout() {
        PrefsStore preferences = new PrefsStore(getApplicationContext(),
                getPackageName());
        preferences.putBoolean("key_pref_is_registered", false);
        session.clear();
        Intent logoutIntent = new Intent(BaseActivity.this,
                RegisterActivity.class);
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(logoutIntent);
        finish();
    }

    /**
     * Replaces the container's content with the fragment under the given tag and commits. If the
     * first attempt throws, the stack trace is printed and the same replace-and-commit is run once
     * more.
     */
    void replaceFragment(Fragment fragment, int container, String tag) {
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            try {
                fragmentManager.executePendingTransactions();
                if (fragmentManager.beginTransaction() != null) {
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(container, fragment, tag);
                    transaction.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (fragmentManager.beginTransaction() != null) {
                    androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(container, fragment, tag);
                    transaction.commit();
                }
            }
        }
    }

    /**
     * OK requests WRITE_EXTERNAL_STORAGE on the passed activity with request code 2; Skip only
     * dismisses.
     */
    void showGalleryPermissionRationale(Activity activity) {
        new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(getResources().getString(R.string.msg_gallery_permission))
                .setPositiveButton(getResString(R.string.ok),
                        (dialog, which) -> {
                            ActivityCompat.requestPermissions(activity, new String[]
                                    {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                        })
                .setNegativeButton(getResString(R.string.skip),
                        (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Cannot be cancelled by back or an outside touch; only "Go To Settings", which opens the app
     * details screen, or "Cancel" closes it.
     */
    void showSettingsDialog(String msg) {
        Dialog settingsDialog = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                .setMessage(msg)
                .setPositiveButton("Go To Settings", (dialog, which) -> {
                    dialog.dismiss();
                    openAppSettings();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                .create();
        settingsDialog.setCancelable(false);
        settingsDialog.setCanceledOnTouchOutside(false);
        settingsDialog.show();

    }

    /**
     * The output goes into the source file's directory under its base name, with max size 1080,
     * quality 100 and JPEG format passed to ImageCompressor. For example, "/x/IMG_1.png" gives
     * name "IMG_1" and directory "/x". A path with no parent directory makes getParentFile return
     * null.
     */
    File compressImage(String filePath) throws IOException {
        File actualImage = new File(filePath);
        ImageCompressor imageCompressor = new ImageCompressor(this);
        imageCompressor.setMaxSize(1080);
        imageCompressor.setQuality(100);
        imageCompressor.setCompressFormat(Bitmap.CompressFormat.JPEG.name());
        imageCompressor.setFileName(stripExtension(actualImage.getName()));
        imageCompressor.setDestinationDirectoryPath(actualImage.getParentFile().getAbsolutePath());
        imageCompressor.setSourceFile(actualImage);
        return imageCompressor.compress();

    }

    String getResString(int id) {
        return resources.getString(id);
    }

    /**
     * Cuts at the last dot: "photo.v2.jpg" gives "photo.v2", "photo" is returned unchanged, and
     * ".hidden" gives an empty string.
     */
    private String stripExtension(String fileName) {
        if (fileName == null) return null;
        int pos = fileName.lastIndexOf(".");
        if (pos == -1) return fileName;
        return fileName.substring(0, pos);
    }

    /**
     * Does nothing while the activity is finishing. If the previous message dialog is still
     * showing, the new message is dropped, not queued. The OK button is the only way to close it.
     */
    void showMessageDialog(String message) {
        if (!isFinishing()) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new MaterialAlertDialogBuilder(this, R.style.AlertDialogTheme)
                        .setMessage(message)
                        .setTitle(getResources().getString(R.string.app_name))
                        .setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
                            if (dialog != null)
                                dialog.cancel();
                        }).create();
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        }
    }


    /**
     * getNavigationIcon is dereferenced without a null check, so the toolbar must have a
     * navigation icon once the calls before it have run. The colour comes from
     * AppColors.primaryColor, with title and icon tinted white.
     */
    void setupToolbar(Toolbar toolbar, String title) {
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundColor(AppColors.primaryColor);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * ACTION_CALL places the call directly and needs CALL_PHONE to be granted; without it
     * startActivity throws a SecurityException.
     */
    void dialPhone(String phoneNumber) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    /**
     * A null view is ignored. Text fields are made focusable again after the keyboard hides, so
     * the user can tap back into them.
     */
    void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
            if (v instanceof AutoCompleteTextView || v instanceof EditText) {
                v.setFocusable(true);
            }
        }
    }

    /**
     * When online, any dialog still showing is dismissed before a new one is created, so
     * progressDialog always refers to the one on screen. Offline, the call is never enqueued and
     * only the no-network message is shown.
     */
    public void callApi(retrofit2.Call call, TimedCallback enqueueCallback, String tag) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            dismissProgressDialog();
            if (!isFinishing()) progressDialog = showProgressDialog();
            enqueueCallback.enqueue(call, tag);
        } else {
            if (!isFinishing())
                showMessageDialog(getResString(R.string.no_network));
        }
    }


    /**
     * The token call is built from the client id and secret, the session's stored refresh token
     * and "refresh_token", and enqueued under the name "refresh_token". Unlike callApi, no
     * progress dialog is shown.
     */
    public void refreshToken(Context context, ResponseCallback responseCallback) {
        if (AppUtils.isNetworkAvailable(context)) {
            responseCallback.enqueue(apiService.refreshToken(
                    AppUrls.Credentials.clientId, AppUrls.Credentials.clientSecret,
                    session.getRefreshToken(), "refresh_token"), "refresh_token");
        } else {
            showMessageDialog(getResources()
                    .getString(R.string.no_network));
        }
    }

    void requestCameraPermission(Activity activity) {
        // The rationale check uses this activity, while the rationale's OK button requests on the
        // passed activity.
        if (ActivityCompat.shouldShowRequestPermissionRationale
                (this, Manifest.permission.CAMERA)) {
            showCameraPermissionRationale(activity);
        } else {
            // Otherwise, ask for permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    3);
        }
    }

    /**
     * A null response shows nothing. The first key found, in the order error, errors, message,
     * supplies the text; an array value shows its first element. For example, {"errors":["Invalid
     * phone","x"]} shows "Invalid phone" and {"message":"Expired"} shows "Expired". Bad JSON or
     * none of the keys shows the generic message.
     */
    void showApiError(String response, int code) {
        if (response != null) {
            try {
                JSONObject object = new JSONObject(response);
                String key;
                if (object.has("error")) {
                    key = "error";
                } else if (object.has("errors")) {
                    key = "errors";
                } else if (object.has("message")) {
                    key = "message";
                } else {
                    key = null;
                }
                if (!TextUtils.isEmpty(key)) {
                    JSONArray errors = object.optJSONArray(key);
                    // For an empty array the length check fails, so the array's own JSON text,
                    // "[]", is shown.
                    String errorMessage = object.getString(key);
                    if (errors != null && errors.length() > 0) {
                        errorMessage = errors.get(0).toString();
                    }
                    showMessageDialog(errorMessage);
                } else {
                    showMessageDialog("Some thing went wrong \n" +
                            "please try again.");
                }
            } catch (Exception e) {
                e.printStackTrace();
                showMessageDialog("Some thing went wrong \n" +
                        "please try again.");
            }
        }
    }
}
