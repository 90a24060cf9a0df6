package com.lorrinex.autothink.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * The app's runtime colours, held as colour ints so screens can paint toolbars, status bars,
 * buttons and cards without a Context. The defaults are colorPrimary, colorPrimaryDark and
 * colorAccent of res/values/colors.xml.
 */
public class AppColors {

    private static final int DEFAULT_PRIMARY = 0xFF1565C0;
    private static final int DEFAULT_STATUS_BAR = 0xFF0D47A1;

    /**
     * Brand colour: toolbars, tab bars, section titles, main buttons and highlighted cards.
     */
    public static int primaryColor = DEFAULT_PRIMARY;

    /**
     * Status-bar colour of every screen that colours it itself.
     */
    public static int statusBarColor = DEFAULT_STATUS_BAR;

    /**
     * Accent: the job action button, the selected-tab indicator and the duty icon while off duty.
     */
    public static int actionColor = 0xFFEF6C00;

    /**
     * Duty icon while on duty.
     */
    public static int signedInColor = Color.WHITE;

    /**
     * Puts back the default brand colours.
     */
    public static void resetThemeColors() {
        primaryColor = DEFAULT_PRIMARY;
        statusBarColor = DEFAULT_STATUS_BAR;
    }

    /**
     * Tints the given drawable itself, mutated first so other users of the same resource keep
     * their colour. A null drawable is ignored.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }
}
