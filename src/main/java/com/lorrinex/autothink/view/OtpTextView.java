package com.lorrinex.autothink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

import com.lorrinex.autothink.listener.SelectionListener;

/**
 * Six-digit code entry for the verification screen. It is an EditText, so focus, the number
 * keyboard and paste work as usual, but it draws the code itself as six boxes with one digit in
 * each, and the box for the next digit is outlined more strongly. Only digits are kept and at most
 * six of them. Whenever the text reaches six digits, whether typed or set by setOTP (the SMS
 * auto-fill path), the listener gets onSelected with the code; when the text becomes empty it
 * gets onCleared. The caret always stays at the end, so digits are entered and deleted in order.
 */
public class OtpTextView extends AppCompatEditText {

    private static final int OTP_LENGTH = 6;

    private SelectionListener otpListener;
    private Paint boxPaint;
    private Paint digitPaint;
    private final RectF boxRect = new RectF();
    private int digitColor;
    private float boxSize;
    private float boxGap;
    private float boxStroke;
    private float boxRadius;

    public OtpTextView(Context context) {
        super(context);
        init();
    }

    public OtpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OtpTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The text colour from the layout or theme becomes the digit colour; the EditText's own text
     * is then made transparent, so only the boxes drawn in onDraw are seen.
     */
    private void init() {
        boxSize = dp(44);
        boxGap = dp(8);
        boxStroke = dp(1);
        boxRadius = dp(6);
        digitColor = getCurrentTextColor();

        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setStyle(Paint.Style.STROKE);
        digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        digitPaint.setTextSize(Math.max(getTextSize(), dp(20)));
        digitPaint.setTypeface(getTypeface());
        digitPaint.setColor(digitColor);

        setBackground(null);
        setCursorVisible(false);
        setTextColor(Color.TRANSPARENT);
        setHintTextColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER);
        setMaxLines(1);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new DigitsOnlyFilter(), new InputFilter.LengthFilter(OTP_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                notifyListener(s.toString());
            }
        });
    }

    /**
     * A full code goes to onSelected, an emptied field to onCleared; lengths in between are only
     * redrawn.
     */
    private void notifyListener(String code) {
        if (otpListener == null) {
            return;
        }
        if (code.length() == OTP_LENGTH) {
            otpListener.onSelected(code);
        } else if (code.isEmpty()) {
            otpListener.onCleared();
        }
    }

    /**
     * The screen that hosts the view; it gets the completed code and the cleared event.
     */
    public void setOtpListener(SelectionListener listener) {
        this.otpListener = listener;
    }

    /**
     * The digits entered so far, "" when none.
     */
    public String getOTP() {
        return getText() == null ? "" : getText().toString();
    }

    /**
     * Fills the field from code, e.g. a code read from an SMS. Non-digits are dropped and only
     * the first six digits are kept; a full code reaches the listener like a typed one.
     */
    public void setOTP(String otp) {
        setText(otp == null ? "" : otp);
        Editable text = getText();
        setSelection(text == null ? 0 : text.length());
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The caret is kept at the end; setSelection calls back here with equal ends, so this
        // does not loop.
        Editable text = getText();
        if (text != null && (selStart != text.length() || selEnd != text.length())) {
            setSelection(text.length());
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The outline of the next box depends on focus.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) (OTP_LENGTH * boxSize + (OTP_LENGTH - 1) * boxGap)
                + getPaddingLeft() + getPaddingRight();
        int wantedHeight = (int) boxSize + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    /**
     * The six boxes are centred in the view and shrink evenly when the view is narrower than
     * their natural width.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float natural = OTP_LENGTH * boxSize + (OTP_LENGTH - 1) * boxGap;
        float scale = natural > available && available > 0 ? available / natural : 1f;
        float size = Math.min(boxSize * scale, getHeight() - getPaddingTop() - getPaddingBottom());
        float gap = boxGap * scale;
        float total = OTP_LENGTH * size + (OTP_LENGTH - 1) * gap;
        float left = getScrollX() + getPaddingLeft() + (available - total) / 2f;
        float top = getScrollY() + getPaddingTop()
                + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        String code = getOTP();
        Paint.FontMetrics fm = digitPaint.getFontMetrics();
        for (int i = 0; i < OTP_LENGTH; i++) {
            float boxLeft = left + i * (size + gap);
            boxRect.set(boxLeft, top, boxLeft + size, top + size);
            boolean next = hasFocus() && i == Math.min(code.length(), OTP_LENGTH - 1);
            boxPaint.setStrokeWidth(next ? boxStroke * 2 : boxStroke);
            boxPaint.setColor(next ? digitColor : Color.GRAY);
            canvas.drawRoundRect(boxRect, boxRadius, boxRadius, boxPaint);
            if (i < code.length()) {
                float baseline = boxRect.centerY() - (fm.ascent + fm.descent) / 2f;
                canvas.drawText(code.substring(i, i + 1), boxRect.centerX(), baseline, digitPaint);
            }
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Drops every non-digit from typed, pasted or set text.
     */
    private static class DigitsOnlyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (c >= '0' && c <= '9') {
                    if (kept != null) {
                        kept.append(c);
                    }
                } else if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            }
            return kept == null ? null : kept;
        }
    }
}
