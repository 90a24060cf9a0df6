/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig: in-app defaults (parsed from the
 * app's <defaultsMap><entry><key/><value/></entry></defaultsMap> XML resource) under values a run
 * sets with setValue (as if fetched from the server and activated). There is no server:
 * fetchAndActivate completes successfully at once with false (nothing new to activate).
 * One instance per application (getInstance() takes no Context; it comes from the
 * FirebaseInitProvider stand-in).
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /**
     * The instance of the current application. A host that runs several applications in turn in
     * one JVM (Robolectric, one per test) gets a fresh instance for each, as a new process would.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        Context app = FirebaseInitProvider.getApplicationContext();
        if (instance == null || (app != null && instance.context != app)) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** Kept; fetches go nowhere, so the interval and timeout change nothing here. */
    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Replaces the in-app defaults with those of the XML resource; fails if it cannot be read. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        if (context == null) {
            return Tasks.forException(new IllegalStateException(
                    "No application Context: declare com.google.firebase.provider.FirebaseInitProvider"));
        }
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resourceId)) {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    } else if ("key".equals(tag)) {
                        key = parser.nextText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())
                        && key != null && !key.isEmpty()) {
                    parsed.put(key, value != null ? value : "");
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    /** No server to ask: succeeds at once with false (no newly fetched values were activated). */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** The value as text: set value, else default, else "". */
    public synchronized String getString(String key) {
        String value = valueOf(key);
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

    /** The value as a number; 0 when the key has no value or it is not a number. */
    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Stand-in addition for runs: the value the server would hand out for the key, as if already
     * fetched and activated (readable at once). A null value removes it, uncovering the default.
     */
    public synchronized void setValue(String key, String value) {
        if (value == null) {
            activated.remove(key);
        } else {
            activated.put(key, value);
        }
    }

    private String valueOf(String key) {
        String value = activated.get(key);
        return value != null ? value : defaults.get(key);
    }
}
