package com.lorrinex.autothink.data;

import android.content.Context;
import android.text.TextUtils;

import com.lorrinex.autothink.util.AppUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * This class is responsible for version checking.
 * It reads Firebase Remote Config to see whether the app is enabled and whether
 * an update to the configured version name is required.
 */

public class ForceUpdateChecker {
    private  UpdateListener listener;

    /**
     * The context is accepted but not kept.
     */
    public ForceUpdateChecker(final Context context, final UpdateListener listener) {
        this.listener = listener;
    }

    public static UpdateCheckerBuilder newBuilder(Context context) {
        return new UpdateCheckerBuilder(context);
    }

    /**
     * Method for checking the latest version of the app
     */
    public void checkForceUpdate() {

        // This reads whatever values are currently active. Fetching and activating them is not
        // done here.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        boolean appEnabled = mFirebaseRemoteConfig.getBoolean("is_app_enable");
        // A disabled app ends the check, and the update flag is never looked at in that case.
        if (!appEnabled) {
            if (listener != null) {
                listener.onAppDisabled();
            }
            return;
        }

        boolean forceUpdate = mFirebaseRemoteConfig.getBoolean("force_update_required");

        if (forceUpdate) {
            String currentVersion = mFirebaseRemoteConfig.getString("android_version_name");

            // The update is needed whenever the configured version name differs from the installed
            // one by exact string match. A newer install counts too, and a missing remote value
            // gives an empty string, which also differs.
            boolean onLatest = TextUtils.equals(currentVersion, AppUtils.getVersionName());
            if (!onLatest)

                if (listener != null) {
                    listener.onUpdateNeeded();
                }
        }

    }

    /**
     * Listener for update action
     */
    public interface UpdateListener {
        void onAppDisabled();
        void onUpdateNeeded();
    }


    /**
     * Builder class for the {@link ForceUpdateChecker}
     */
    public static class UpdateCheckerBuilder {


        private Context context;
        private UpdateListener listener;


        public UpdateCheckerBuilder(Context context) {

            this.context = context;
        }

        public UpdateCheckerBuilder setListener(UpdateListener updateListener) {
            this.listener = updateListener;
            return this;
        }

        /**
         * build() starts the check at once and may call the listener before it returns. Use
         * create() to get a checker without checking.
         */
        public ForceUpdateChecker build() {

            ForceUpdateChecker checker = create();
            checker.checkForceUpdate();
            return checker;
        }

        public ForceUpdateChecker create() {

            return new ForceUpdateChecker(context, listener);
        }

    }
}
