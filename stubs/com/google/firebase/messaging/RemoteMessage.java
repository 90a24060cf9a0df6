/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push. Runs build it with the
 * Builder from a data map (the addressee is not kept); like an FCM data message it carries no
 * notification payload.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The data payload. */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload: a data message has none, so null. */
    public Notification getNotification() {
        return null;
    }

    /** A notification payload; no stand-in push carries one. */
    public abstract static class Notification {
        public abstract String getBody();
    }

    public static class Builder {
        private Map<String, String> data = new HashMap<>();

        /** to: the addressee (a token or topic). */
        public Builder(String to) {
        }

        /** Replaces the data payload. */
        public Builder setData(Map<String, String> data) {
            this.data = new HashMap<>(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
