/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the Service the app extends
 * to hear pushes and new tokens. Nothing arrives from Google here; a run hands a push in by
 * calling onMessageReceived(new RemoteMessage.Builder(to).setData(map).build()) on the service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /** Not bindable. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
