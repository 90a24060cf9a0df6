/*
 * Stand-in for the old support library's android.support.v4.app.FragmentActivity, only so javac
 * can read Glide 3.7.0's Glide.with(FragmentActivity) overload and Glide's instanceof check runs.
 * No activity of the app is one, so Glide takes its plain Activity path.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
