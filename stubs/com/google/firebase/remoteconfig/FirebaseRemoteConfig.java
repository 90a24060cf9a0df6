/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig: in-app defaults (parsed from the
 * app's <defaultsMap><entry><key/><value/></entry></defaultsMap> XML resource) under values a run
 * sets with setValue (as if fetched from the server and activated). There is no server:
 * fetchAndActivate completes successfully at once with false (nothing new to activate), and the
 * fetch settings change nothing. One instance per application (getInstance() takes no Context;
 * it takes the framework's current Application, ActivityThread.currentApplication()).
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /**
     * The instance of the current application. A host that runs several applications in turn in
     * one JVM (Robolectric, one per test) gets a fresh instance for each, as a new process would.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context app = ActivityThread.currentApplication();
        if (instance == null || instance.context != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** Fetches go nowhere, so the settings change nothing here. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Adds the in-app defaults of the XML resource (each entry's key, then its value); fails if it cannot be read. */
    public synchronized Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("key".equals(parser.getName())) {
                    key = parser.nextText().trim();
                } else if ("value".equals(parser.getName())) {
                    defaults.put(key, parser.nextText().trim());
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /** No server to ask: succeeds at once with false (no newly fetched values were activated). */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** The value as text: set value, else default, else "". */
    public synchronized String getString(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }

    /**
     * True for "1", "true", "t", "yes", "y", "on" (any case); false for anything else, and when
     * the key has no value.
     */
    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase(Locale.ROOT);
        switch (value) {
            case "1":
            case "true":
            case "t":
            case "yes":
            case "y":
            case "on":
                return true;
            default:
                return false;
        }
    }

    /** The value as a whole number; 0 when the key has no value or it is not a number. */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Stand-in addition for runs: the value the server would hand out for the key, as if already
     * fetched and activated (readable at once).
     */
    public synchronized void setValue(String key, String value) {
        activated.put(key, value);
    }
}
