/*
 * The app's start: the README's start command runs this class (it is outside surefire's default
 * includes). It starts the backend stand-in on the address the settings asset names, launches the
 * app from its launcher intent on Robolectric, and prints the screen it reaches: the activity and
 * its visible texts.
 */
package com.lorrinex.autothink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = TestSupport.startBackend();
        try {
            Context context = ApplicationProvider.getApplicationContext();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Intent next = launch;
            Activity screen = null;
            // Follow the activities the launcher starts until one stays.
            for (int i = 0; i < 5 && next != null; i++) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                ShadowLooper.idleMainLooper();
                next = Shadows.shadowOf(screen).getNextStartedActivity();
            }
            StringBuilder out = new StringBuilder();
            out.append("Screen reached: ").append(screen.getClass().getSimpleName()).append('\n');
            for (String text : TestSupport.texts(screen.getWindow().getDecorView()).split("\n")) {
                out.append("  ").append(text).append('\n');
            }
            System.out.println(out);
        } finally {
            server.stop();
        }
    }
}
