/*
 * Stand-in for Firebase's FirebaseInitProvider: a ContentProvider the platform creates before
 * Application.onCreate, used only to learn the application Context early. The Firebase
 * stand-ins that take no Context (FirebaseRemoteConfig.getInstance()) get it from here.
 * Robolectric does not create the providers a manifest declares, so there (and whenever this
 * provider has not run) the framework's current Application serves instead; it is set before
 * Application.onCreate as well.
 *
 * Manifest: <provider android:name="com.google.firebase.provider.FirebaseInitProvider"
 * android:authorities="com.lorrinex.autothink.firebaseinitprovider" android:exported="false"
 * android:initOrder="100"/>
 */
package com.google.firebase.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {

    private static volatile Context applicationContext;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            applicationContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }
        return false;
    }

    /**
     * Stand-in addition: the application Context, or null before anything is known. The
     * framework's current Application wins over the one this provider saw, so a host that runs
     * several applications in turn in one JVM (Robolectric, one per test) gets the current one.
     */
    public static Context getApplicationContext() {
        Context current = currentApplication();
        if (current != null && current != applicationContext) {
            // a newer application than the one this provider saw (a host running several in turn)
            applicationContext = current;
        }
        return applicationContext;
    }

    private static Context currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app instanceof Application ? (Application) app : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
