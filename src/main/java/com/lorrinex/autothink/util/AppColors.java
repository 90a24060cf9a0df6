package com.lorrinex.autothink.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * The app's runtime colours, held as colour ints so screens can paint toolbars, status bars,
 * buttons and cards without a Context. There are only four: the brand colour (toolbars, tab bars,
 * section titles, main buttons, highlighted timeline cards), a darker shade of it for the status
 * bar, an accent for the job action button, the tab indicator and the off-duty icon, and the
 * on-duty icon colour. The brand colour and its status-bar shade can be replaced at run time from
 * a colour string (setThemeColor), so they are plain static fields, not constants; an empty or
 * unreadable string restores the defaults below.
 */
public class AppColors {

    /**
     * The defaults are the values of colorPrimary, colorPrimaryDark and colorAccent in
     * res/values/colors.xml, so screens coloured here match the ones BaseActivity colours from
     * resources.
     */
    private static final int DEFAULT_PRIMARY = 0xFF1565C0;
    private static final int DEFAULT_STATUS_BAR = 0xFF0D47A1;
    private static final int DEFAULT_ACTION = 0xFFEF6C00;

    /**
     * Share of each RGB channel kept for the status-bar shade of a colour set at run time: 0.8
     * gives a shade about a fifth darker, close to the usual primary/primary-dark pairs.
     */
    private static final float STATUS_BAR_SHADE = 0.8f;

    /**
     * Brand colour: toolbars, tab bars, section titles, main buttons and highlighted cards, all
     * of which carry white text or icons.
     */
    public static int primaryColor = DEFAULT_PRIMARY;

    /**
     * Status-bar colour of every screen that colours it itself: a darker shade of primaryColor.
     * By default it equals colorPrimaryDark, which BaseActivity gives every other screen.
     */
    public static int statusBarColor = DEFAULT_STATUS_BAR;

    /**
     * Accent: the job action button, the selected-tab indicator and the duty icon while off duty.
     */
    public static int actionColor = DEFAULT_ACTION;

    /**
     * Duty icon while on duty. The icon artwork is white and is tinted with MULTIPLY, so white
     * leaves it as drawn, which reads well on the brand-coloured toolbar.
     */
    public static int signedInColor = Color.WHITE;

    /**
     * Takes the brand colour from a colour string such as "#2E7D32" (anything Color.parseColor
     * reads) and derives the status-bar shade from it. An empty, null or unreadable string puts
     * back the default brand colours. The accent and duty colours are not touched.
     */
    public static void setThemeColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            try {
                int primary = Color.parseColor(color.trim());
                primaryColor = primary;
                statusBarColor = darken(primary);
                return;
            } catch (IllegalArgumentException e) {
                // falls through to the defaults
            }
        }
        primaryColor = DEFAULT_PRIMARY;
        statusBarColor = DEFAULT_STATUS_BAR;
    }

    /**
     * Tints the given drawable itself, so the caller's reference shows the colour. The drawable is
     * mutated first: drawables loaded from one resource share their state, and without mutate the
     * tint would also show wherever else that resource is drawn. A null drawable is ignored.
     */
    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Keeps the alpha and scales each RGB channel by STATUS_BAR_SHADE. Plain arithmetic, so it
     * also works while the class is loaded outside a device.
     */
    private static int darken(int color) {
        int alpha = (color >>> 24) & 0xFF;
        int red = (int) (((color >> 16) & 0xFF) * STATUS_BAR_SHADE);
        int green = (int) (((color >> 8) & 0xFF) * STATUS_BAR_SHADE);
        int blue = (int) ((color & 0xFF) * STATUS_BAR_SHADE);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }
}
