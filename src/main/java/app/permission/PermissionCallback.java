/*
 * Callbacks through which LocationPermissionHelper reports the outcome of a location permission
 * request, keyed by its request code.
 */
package app.permission;

import java.util.ArrayList;

public interface PermissionCallback {
    void onPermissionRationaleRequired(int requestCode);

    void onPermissionRequestFinished(int requestCode);

    void onPermissionsDenied(int requestCode, ArrayList<String> permissions);
}
