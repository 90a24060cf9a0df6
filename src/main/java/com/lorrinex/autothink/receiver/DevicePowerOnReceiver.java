/*
 * When the registered broadcast arrives, restarts the app's services and schedules the sync job,
 * but only if the session shows a signed-in user.
 */
package com.lorrinex.autothink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.util.AppUtils;

public class DevicePowerOnReceiver extends BroadcastReceiver {
    private static final String TAG = DevicePowerOnReceiver.class.getSimpleName();


    @Override
    public void onReceive(Context context, Intent intent) {
        SessionManager prefs = SessionManager.getInstance(context);
        boolean isSignedIn = prefs.isSignedIn();
        if (isSignedIn) {
           AppUtils.restartServices(context);
            // The interval argument evaluates to 300000 before the call.
            AppUtils.scheduleSyncJob(context,1000*60*5
            );
        }
    }
}
