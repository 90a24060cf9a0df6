/*
 * Sets up app-wide state once at process start: it gets the session store, configures remote
 * config with in-app defaults, and then fills the static AppUrls base URL and client credentials,
 * and finally forces the light theme. The URL and credentials are set only when an access token is
 * already stored. In that case they come from the saved base URL when one exists, or otherwise
 * from a bundled JSON asset. The session store must be assigned before loadSavedSettings runs,
 * because both settings paths read it or write to it.
 */
package com.lorrinex.autothink;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatDelegate;

import com.lorrinex.autothink.data.SessionManager;
import com.lorrinex.autothink.model.Environment;
import com.lorrinex.autothink.network.AppUrls;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    public FirebaseRemoteConfig remoteConfig;

    private SessionManager preferences;

    public String getEnvironmentName() {
        return "PROD";
    }

    /**
     * Uses the saved URL as the default base but takes the client id and secret from the session
     * store, not from the asset file.
     */
    private void applyStoredBaseUrl(String baseUrl) {
        AppUrls.apiBaseUrl = baseUrl;
        AppUrls.Credentials.clientId = preferences.getClientId();
        AppUrls.Credentials.clientSecret = preferences.getClientSecret();
    }

    private void initRemoteConfig() {
        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
        configSettings.setMinimumFetchIntervalInSeconds(3600L);
        FirebaseRemoteConfigSettings settings = configSettings.build();
        remoteConfig.setConfigSettingsAsync(settings);
        // Set in-app defaults
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    /**
     * The environments listed in the bundled settings asset; RegisterActivity offers them for
     * sign-in. The asset name is the app name with every non-alphanumeric character removed,
     * joined with "_" to "settings.json" and then lowercased; for example "Auto Think" gives
     * "autothink_settings.json".
     */
    public static List<Environment> readEnvironments(Context context) throws IOException {
        String assetName = String.format("%s_%s", context.getString(R.string.app_name).replaceAll("[^a-zA-Z0-9]", ""), "settings.json").toLowerCase();
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(context.getAssets().open(assetName)))) {
            return new Gson().fromJson(jsonReader, new TypeToken<List<Environment>>() {
            }.getType());
        }
    }

    private void loadSettingsFromAssets() {
        try {
            // Only the entry at index 2 of the parsed list is applied, so the asset must hold at
            // least three environments.
            int environmentIndex = 2;
            List<Environment> environments = readEnvironments(this);
            Environment prodEnv = environments.get(environmentIndex);
            // Protocol and base URL are concatenated with no separator added, so the stored values
            // must already join correctly.
            AppUrls.apiBaseUrl = String.format("%s%s", prodEnv.getProtocol(), prodEnv.getBaseUrl());
            AppUrls.Credentials.clientId = prodEnv.getClientId();
            AppUrls.Credentials.clientSecret = prodEnv.getClientSecret();
            preferences.setServiceProviderName(getResources().getString(R.string.app_name));
        } catch (IOException e) {
        }
    }

    private void loadSavedSettings() {
        // Without a stored access token neither branch runs and the AppUrls fields are left
        // untouched.
        if (!TextUtils.isEmpty(preferences.getAccessToken())) {
            String baseUrl = preferences.getBaseUrl();
            if (TextUtils.isEmpty(baseUrl)) {
                loadSettingsFromAssets();
            } else {
                applyStoredBaseUrl(baseUrl);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before the settings steps below, which read and write the session
        // store.
        preferences = SessionManager.getInstance(this);
        initRemoteConfig();
        loadSavedSettings();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

}
