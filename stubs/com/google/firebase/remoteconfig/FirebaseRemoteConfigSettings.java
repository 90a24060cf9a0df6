/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: how often fetches may go
 * to the server. The FirebaseRemoteConfig stand-in fetches from nowhere, so nothing is kept.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
