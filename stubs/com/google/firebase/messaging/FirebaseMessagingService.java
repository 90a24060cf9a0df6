/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service the app extends
 * to hear pushes and new tokens. Nothing arrives from Google here; a run hands a push in either
 * by calling onMessageReceived(new RemoteMessage.Builder(to).setData(map).build()) on the
 * service, or by starting the service with action ACTION_MESSAGING_EVENT and the payload as
 * String extras (a new token: ACTION_NEW_TOKEN with extra "token"). Started intents are handled
 * on the main thread, one at a time, and the service stops itself when the last is done.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** The action FCM starts the service with for a push (the manifest intent-filter's action). */
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    /** Stand-in action for a new registration token, in String extra "token". */
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            } else if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                String token = intent.getStringExtra("token");
                if (token != null) {
                    onNewToken(token);
                }
            }
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    /** Not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
