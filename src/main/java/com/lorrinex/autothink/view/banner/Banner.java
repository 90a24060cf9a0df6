package com.lorrinex.autothink.view.banner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.TextViewCompat;

/**
 * The strip at the top of a screen that tells the driver about the connection ("You're
 * offline.", "You're online now.") or a running photo upload. It is an icon and a one-line
 * message on a coloured background (setBackgroundColor, inherited from View). It starts hidden;
 * show makes it visible, and dismiss, hide and hideAfter hide it again (hide is the same as
 * dismiss). The text colour and icon tint are given as colour resource ids, as the screens pass
 * them.
 */
public class Banner extends LinearLayout {

    private final TextView messageView;
    private final ImageView iconView;

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Banner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int horizontal = dp(16);
        int vertical = dp(8);
        setPadding(horizontal, vertical, horizontal, vertical);

        iconView = new ImageView(context);
        iconView.setImageResource(android.R.drawable.ic_dialog_info);
        LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
        iconParams.setMarginEnd(dp(16));
        addView(iconView, iconParams);

        messageView = new TextView(context);
        messageView.setMaxLines(2);
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        setVisibility(GONE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessageTextAppearance(int styleRes) {
        TextViewCompat.setTextAppearance(messageView, styleRes);
    }

    /**
     * @param colorRes a colour resource id, e.g. R.color.custom_message_text.
     */
    public void setMessageTextColor(int colorRes) {
        messageView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    /**
     * @param colorRes a colour resource id, e.g. R.color.white.
     */
    public void setIconTintColor(int colorRes) {
        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    public void hide() {
        dismiss();
    }

    /**
     * Hides the banner after delayMs; 0 or less hides it at once.
     */
    public void hideAfter(long delayMs) {
        if (delayMs <= 0) {
            hide();
        } else {
            postDelayed(this::hide, delayMs);
        }
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
