/*
 * Stand-in for Firebase Analytics' FirebaseAnalytics: nothing leaves the device; events, the user
 * id and user properties are recorded in memory, one instance per application, and runs read
 * them back through getEvents, getUserId and getUserProperty (stand-in additions).
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    /** Stand-in addition: one logged event with a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static FirebaseAnalytics instance;

    private final Context context;
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private String userId;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /**
     * The instance of the application. A host that runs several applications in turn in one JVM
     * (Robolectric, one per test) gets a fresh instance for each, as a new process would.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new FirebaseAnalytics(app);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Bundle copy = params != null ? new Bundle(params) : new Bundle();
        synchronized (this) {
            events.add(new Event(name, copy));
        }
    }

    /** A null id clears it. */
    public synchronized void setUserId(String id) {
        userId = id;
    }

    /** A null value clears the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) {
            userProperties.remove(name);
        } else {
            userProperties.put(name, value);
        }
    }

    /** Stand-in addition: the events logged so far, oldest first. */
    public synchronized List<Event> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** Stand-in addition: the user id set last, or null. */
    public synchronized String getUserId() {
        return userId;
    }

    /** Stand-in addition: the value of a user property, or null. */
    public synchronized String getUserProperty(String name) {
        return userProperties.get(name);
    }
}
