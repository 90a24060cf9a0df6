/*
 * Stand-in for Firebase's FirebaseInitProvider: the ContentProvider the manifest declares, as
 * Firebase's start-up does. The Firebase stand-ins need nothing at start-up (and Robolectric
 * does not create the providers a manifest declares), so it does nothing; the Firebase
 * stand-ins that take no Context (FirebaseRemoteConfig.getInstance()) get the application from
 * getApplicationContext here, which is the framework's current Application.
 *
 * Manifest: <provider android:name="com.google.firebase.provider.FirebaseInitProvider"
 * android:authorities="com.lorrinex.autothink.firebaseinitprovider" android:exported="false"
 * android:initOrder="100"/>
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Stand-in addition: the application Context, i.e. the framework's current Application
     * (ActivityThread.currentApplication()), so a host that runs several applications in turn in
     * one JVM (Robolectric, one per test) gets the current one.
     */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No current application", e);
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
