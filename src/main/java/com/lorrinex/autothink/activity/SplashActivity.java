/*
 * The launcher, and the screen every push tap opens. It shows nothing of its own: a driver who has
 * not registered yet (key_pref_is_registered false in the package-named prefs) goes to
 * RegisterActivity, a registered one to LocationPermissionActivity, which goes on to HomeActivity
 * once location is granted.
 */
package com.lorrinex.autothink.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrinex.autothink.data.PrefsStore;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsStore prefsStore = new PrefsStore(getApplicationContext(), getPackageName());
        Class<?> next = prefsStore.getBoolean("key_pref_is_registered")
                ? LocationPermissionActivity.class : RegisterActivity.class;
        startActivity(new Intent(this, next));
        finish();
    }
}
