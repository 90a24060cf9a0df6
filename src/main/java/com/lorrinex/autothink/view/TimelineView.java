package com.lorrinex.autothink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The marker-and-line column at the start of each row of the job's event timeline. It draws a
 * vertical line through the row with the marker in the middle. The line type says which parts of
 * the line are drawn, so the rows join into one line with open ends: 0 (a middle row) draws the
 * line above and below the marker, 1 (the first row) only below it, 2 (the last row) only above
 * it. The marker is the drawable given to setMarker (the row's status icon).
 */
public class TimelineView extends View {

    private static final int LINE_TYPE_BEGIN = 1;
    private static final int LINE_TYPE_END = 2;
    private static final int LINE_COLOR = Color.parseColor("#BDBDBD");

    private int lineType;
    private Drawable marker;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float markerSize;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        markerSize = dp(20);
        linePaint.setColor(LINE_COLOR);
        linePaint.setStrokeWidth(dp(2));
        linePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * 0 middle row, 1 first row, 2 last row; other values are drawn as a middle row.
     */
    public void setLineType(int lineType) {
        if (this.lineType != lineType) {
            this.lineType = lineType;
            invalidate();
        }
    }

    /**
     * The marker drawn in the middle of the row.
     */
    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = (int) Math.ceil(markerSize) + getPaddingLeft() + getPaddingRight();
        int wantedHeight = (int) Math.ceil(markerSize) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(wanted, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantedHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        float radius = Math.min(markerSize, Math.min(right - left, bottom - top)) / 2f;

        // The lines run to the view's edges, not the padding, so neighbouring rows join.
        if (lineType != LINE_TYPE_BEGIN) {
            canvas.drawLine(cx, 0, cx, cy - radius, linePaint);
        }
        if (lineType != LINE_TYPE_END) {
            canvas.drawLine(cx, cy + radius, cx, getHeight(), linePaint);
        }

        if (marker != null) {
            marker.setBounds(Math.round(cx - radius), Math.round(cy - radius),
                    Math.round(cx + radius), Math.round(cy + radius));
            marker.draw(canvas);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
