/*
 * Asks for fine location and, from Android 10, background location for an activity, then reads the
 * results. requestLocationPermission issues the request under PERMISSION_REQUEST_CODE. The host
 * activity has to forward onRequestPermissionsResult, which reports through PermissionCallback
 * and, while a permission is still missing, shows either a retry dialog that asks again or a
 * dialog that leads to the app's settings page. Both dialogs use the optional theme and appear
 * only while isAppInForeground holds. Their Cancel button finishes the activity.
 */
package app.location;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.resources.StringIds;
import app.permission.PermissionCallback;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Iterator;

public class LocationPermissionHelper {
    /**
     * A single request code is used for every request this helper makes and is the only one
     * onRequestPermissionsResult accepts. Being public, static and not final, a change here
     * affects every instance.
     */
    public static int PERMISSION_REQUEST_CODE = 10231;
    private Activity activity;
    private Context context;
    private PermissionCallback permissionCallback;
    /**
     * -1 means no theme was given, and the dialogs are then built with the context's default
     * theme.
     */
    private int themeResId;

    public LocationPermissionHelper(Context context, PermissionCallback permissionCallback) {
        this.themeResId = -1;
        this.context = context;
        // activity is set only when the context is an Activity; otherwise it stays null until
        // requestLocationPermission supplies one.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        this.permissionCallback = permissionCallback;
    }

    /**
     * Results for any other request code, and empty results, are ignored. Example: fine granted
     * and background denied gives fineGranted true, backgroundGranted false and a denied list of
     * just background; the method then reports the denial and, if no rationale is due, shows the
     * settings dialog.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0) {
            ArrayList<String> deniedPermissions = new ArrayList<>();
            boolean showDialog = false;
            boolean fineGranted = false;
            boolean backgroundGranted = false;
            // permission names the permission whose rationale flag decides which dialog is shown;
            // it starts as background and becomes fine when fine was not granted.
            String permission = "android.permission.ACCESS_BACKGROUND_LOCATION";
            for (int i = 0; i < permissions.length; i++) {
                // PERMISSION_GRANTED is 0 and a denial is negative, so >= 0 counts as granted. A
                // denied fine permission falls through to the else branch and lands in the denied
                // list.
                if (permissions[i].equalsIgnoreCase("android.permission.ACCESS_FINE_LOCATION") && grantResults[i] >= PackageManager.PERMISSION_GRANTED) {
                    fineGranted = true;
                } else {
                    if (permissions[i].equalsIgnoreCase("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        backgroundGranted = grantResults[i] >= PackageManager.PERMISSION_GRANTED;
                        // A background-only request comes after fine location was granted, so
                        // fineGranted follows what the device holds.
                        fineGranted = fineGranted || ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                    }
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[i]);
                    }
                }
            }
            // There are three outcomes: fine and background both granted while something else was
            // denied reports the denial with no dialog; fine granted without background reports
            // the denial and offers a dialog; fine not granted asks the caller for a rationale and
            // offers a dialog about fine.
            if (deniedPermissions.size() > 0) {
                if (fineGranted) {
                    if (backgroundGranted) {
                        this.permissionCallback.onPermissionsDenied(requestCode, deniedPermissions);
                        permission = null;
                    } else {
                        this.permissionCallback.onPermissionsDenied(requestCode, deniedPermissions);
                        showDialog = true;
                    }
                } else {
                    this.permissionCallback.onPermissionRationaleRequired(requestCode);
                    this.permissionCallback.onPermissionRequestFinished(requestCode);
                    permission = "android.permission.ACCESS_FINE_LOCATION";
                    showDialog = true;
                }
                if (showDialog) {
                    if (this.context != null && this.context instanceof Activity) {
                        // no rationale to show means the user has to grant it in the app settings
                        if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.context, permission)) {
                            showRationaleDialog(this.context.getResources().getString(StringIds.location_permission_msg));
                            this.permissionCallback.onPermissionRequestFinished(requestCode);
                            return;
                        }
                        showPermissionDialog((Activity) this.context, this.context.getResources().getString(StringIds.location_permission_msg), deniedPermissions.toArray(new String[deniedPermissions.size()]));
                        this.permissionCallback.onPermissionRequestFinished(requestCode);
                        return;
                    }
                }
                // When no dialog is due, or the context is not an Activity, the method ends here
                // with no further callback.
                return;
            }
            // The denied list is empty here, so this call means every permission in the result was
            // granted.
            this.permissionCallback.onPermissionsDenied(requestCode, deniedPermissions);
        }
    }

    /**
     * Opens this package's app details screen in the system settings, in a new task.
     */
    private void openAppSettings(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.activity.getPackageName()));
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.activity.startActivity(intent);
        }
    }

    /**
     * Same as the two-argument constructor, but the dialogs are built with the given theme.
     */
    public LocationPermissionHelper(Context context, PermissionCallback permissionCallback, int themeResId) {
        this.themeResId = -1;
        this.context = context;
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
        this.permissionCallback = permissionCallback;
        this.themeResId = themeResId;
    }

    /**
     * This checks coarse rather than fine location. From Android 10 it also needs background
     * location, so coarse alone gives false there; below Android 10 coarse alone decides.
     */
    public boolean hasLocationPermission() {
        boolean coarseGranted = ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!coarseGranted) {
                return false;
            }
            if (ContextCompat.checkSelfPermission(this.context, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
            return granted;
        }
        return coarseGranted;
    }

    /**
     * The activity passed here replaces the stored one. From Android 10 with fine already granted,
     * only a missing background permission is requested, and with both granted nothing happens.
     * Below Android 10 fine is requested only when it is missing.
     */
    public void requestLocationPermission(Activity activity) {
        this.activity = activity;
        boolean backgroundGranted = true;
        boolean fineGranted = ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (fineGranted) {
                if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    backgroundGranted = false;
                }
                if (!backgroundGranted) {
                    ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"}, PERMISSION_REQUEST_CODE);
                }
            } else {
                // Without fine location, fine and background are requested together; from SDK 30
                // the platform ignores that, so fine goes first and background on the next request.
                ActivityCompat.requestPermissions(activity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new String[]{"android.permission.ACCESS_FINE_LOCATION"} : new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION"}, PERMISSION_REQUEST_CODE);
            }
        } else if (!fineGranted) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Shown when the system will no longer display its own prompt. Go to Settings opens the app
     * details page and Cancel finishes the activity; nothing is shown unless the context is an
     * Activity in the foreground.
     */
    private void showRationaleDialog(String message) {
        Context current = this.context;
        if (current != null && (current instanceof Activity) && isAppInForeground(current)) {
            MaterialAlertDialogBuilder builder = this.themeResId == -1 ? new MaterialAlertDialogBuilder(this.context) : new MaterialAlertDialogBuilder(this.context, this.themeResId);
            builder.setMessage(message).setPositiveButton("go to Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                    LocationPermissionHelper.this.openAppSettings((Activity) LocationPermissionHelper.this.context);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (LocationPermissionHelper.this.context instanceof Activity) {
                        ((Activity) LocationPermissionHelper.this.context).finish();
                    }
                    dialogInterface.dismiss();
                }
            });
            Dialog dialog = builder.create();
            // Touching outside does not close the dialog, so the user has to pick a button.
            dialog.setCanceledOnTouchOutside(false);
            if (!dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Ok asks again
     * for the denied permissions under the same request code, so the answer comes back through
     * onRequestPermissionsResult; Cancel finishes the activity.
     */
    private void showPermissionDialog(final Activity activity, String message, final String[] permissions) {
        showDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which != DialogInterface.BUTTON_NEGATIVE) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dialogInterface.cancel();
                        ActivityCompat.requestPermissions(activity, permissions, LocationPermissionHelper.PERMISSION_REQUEST_CODE);
                    }
                } else {
                    dialogInterface.dismiss();
                    activity.finish();
                }
            }
        });
    }

    private void showDialog(String message, DialogInterface.OnClickListener onClickListener) {
        // In the background no dialog is shown, and the caller is not told.
        if (isAppInForeground(this.context)) {
            MaterialAlertDialogBuilder builder = this.themeResId == -1 ? new MaterialAlertDialogBuilder(this.context) : new MaterialAlertDialogBuilder(this.context, this.themeResId);
            Dialog dialog = builder.setMessage(message).setPositiveButton("Ok", onClickListener).setNegativeButton("Cancel", onClickListener).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Returns true as soon as any running task's base activity belongs to this package. It checks
     * for membership in the task list, not whether that task is on top.
     */
    public boolean isAppInForeground(Context context) {
        Iterator<ActivityManager.RunningTaskInfo> it = ((ActivityManager) context.getSystemService("activity")).getRunningTasks(Integer.MAX_VALUE).iterator();
        while (it.hasNext()) {
            if (context.getPackageName().equalsIgnoreCase(it.next().baseActivity.getPackageName())) {
                return true;
            }
        }
        return false;
    }
}
