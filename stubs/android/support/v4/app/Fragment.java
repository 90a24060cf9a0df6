/*
 * Stand-in for the old support library's android.support.v4.app.Fragment, only so javac can
 * read Glide 3.7.0's Glide.with(Fragment) overload. Nothing in the app is one.
 */
package android.support.v4.app;

public class Fragment {
}
