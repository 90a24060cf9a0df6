package com.lorrinex.autothink.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom sheet container of the home screen. The first child is the main content (the map) and
 * fills the whole layout; the second child is the panel, laid over the bottom of the main content.
 * The panel has three resting states: COLLAPSED shows only its top strip, EXPANDED shows it
 * whole (at most the layout's height), HIDDEN moves it below the bottom edge. The strip height is
 * the panel child's android:minHeight, or 68dp when that is not set. setPanelState moves the
 * panel at once; a vertical drag on the panel moves it with the finger and on release it settles,
 * animated, on the nearer of collapsed and expanded (a fling picks the direction). While it moves
 * the state is DRAGGING. Listeners get onPanelSlide with the offset (0 collapsed, 1 expanded)
 * whenever the panel moves between those two, and onPanelStateChanged whenever the state changes.
 * A view given to setScrollableView (the job list) keeps its own scrolling while the panel is
 * expanded: the panel is dragged down only when that list is already at its top. A tap on a
 * part of the panel that no view takes reaches the main content below, as with any overlapping
 * children; a drag that starts there still moves the panel.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Where the panel rests, or DRAGGING while it follows a finger or settles.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        HIDDEN,
        DRAGGING
    }

    /**
     * Told about every panel move and every state change.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    private static final int SETTLE_DURATION_MS = 250;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private final List<PanelSlideListener> listeners = new ArrayList<>();
    private PanelState panelState = PanelState.COLLAPSED;
    /**
     * 0 when collapsed, 1 when expanded; kept while hidden.
     */
    private float slideOffset;
    private View scrollableView;
    private ValueAnimator settleAnimator;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final float minFlingVelocity;
    private final int defaultPanelHeight;
    private float downX, downY, lastY;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minFlingVelocity = dp(MIN_FLING_VELOCITY_DP);
        defaultPanelHeight = (int) dp(DEFAULT_PANEL_HEIGHT_DP);
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Moves the panel to a resting state at once; DRAGGING and null are ignored. Moving to
     * COLLAPSED or EXPANDED reports the new offset even when the state does not change.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            return;
        }
        cancelSettle();
        if (state == PanelState.EXPANDED) {
            slideOffset = 1f;
        } else if (state == PanelState.COLLAPSED) {
            slideOffset = 0f;
        }
        // The state is set before the move, which places the panel by it; listeners hear of the
        // change after the move.
        PanelState previous = panelState;
        panelState = state;
        movePanel();
        if (state != PanelState.HIDDEN) {
            dispatchSlide();
        }
        panelState = previous;
        updateState(state);
    }

    /**
     * The scrolling child of the panel, or null when the panel has none.
     */
    public void setScrollableView(View view) {
        this.scrollableView = view;
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int getCollapsedHeight(View panel) {
        int min = panel.getMinimumHeight();
        int height = min > 0 ? min : defaultPanelHeight;
        return Math.min(height, panel.getMeasuredHeight());
    }

    /**
     * Distance the panel's top travels between collapsed and expanded.
     */
    private int getSlideRange(View panel) {
        return Math.max(0, panel.getMeasuredHeight() - getCollapsedHeight(panel));
    }

    private int computePanelTop(View panel) {
        if (panelState == PanelState.HIDDEN) {
            return getHeight();
        }
        return getHeight() - getCollapsedHeight(panel) - Math.round(slideOffset * getSlideRange(panel));
    }

    /**
     * Repositions the panel without a new layout pass, so dragging stays cheap.
     */
    private void movePanel() {
        View panel = getPanel();
        if (panel != null && getHeight() > 0) {
            panel.offsetTopAndBottom(computePanelTop(panel) - panel.getTop());
            invalidate();
        }
    }

    private void dispatchSlide() {
        View panel = getPanel();
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelSlide(panel, slideOffset);
        }
    }

    private void updateState(PanelState newState) {
        PanelState previous = panelState;
        if (previous == newState) {
            return;
        }
        panelState = newState;
        View panel = getPanel();
        for (PanelSlideListener listener : new ArrayList<>(listeners)) {
            listener.onPanelStateChanged(panel, previous, newState);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int heightSpec;
            if (i == 0) {
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            } else {
                // The panel follows its own height setting, capped at the layout's height.
                int wanted = child.getLayoutParams().height;
                if (wanted == LayoutParams.MATCH_PARENT) {
                    heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                } else if (wanted == LayoutParams.WRAP_CONTENT) {
                    heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
                } else {
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(wanted, height), MeasureSpec.EXACTLY);
                }
            }
            child.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int top = i == 1 ? computePanelTop(child) : 0;
            child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private boolean isUnderPanel(float x, float y) {
        View panel = getPanel();
        return panel != null && panelState != PanelState.HIDDEN
                && x >= panel.getLeft() && x < panel.getRight()
                && y >= panel.getTop() && y < panel.getBottom();
    }

    /**
     * True when the finger started on the scrollable view and that view should scroll instead of
     * the panel: always while the panel is expanded, except a downward drag with the list at its
     * top.
     */
    private boolean scrollableTakes(float x, float y, float dy) {
        if (scrollableView == null || !scrollableView.isShown() || slideOffset < 1f) {
            return false;
        }
        int[] own = new int[2];
        int[] target = new int[2];
        getLocationOnScreen(own);
        scrollableView.getLocationOnScreen(target);
        float left = target[0] - own[0];
        float top = target[1] - own[1];
        boolean inside = x >= left && x < left + scrollableView.getWidth()
                && y >= top && y < top + scrollableView.getHeight();
        if (!inside) {
            return false;
        }
        return dy < 0 || scrollableView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getPanel() == null || panelState == PanelState.HIDDEN) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!dragging && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)
                        && isUnderPanel(downX, downY) && !scrollableTakes(downX, downY, dy)) {
                    startDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getPanel() == null || panelState == PanelState.HIDDEN) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Touches that no panel child took start here; the rest belong to the content.
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                return isUnderPanel(downX, downY);
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dy = ev.getY() - downY;
                    if (Math.abs(dy) > touchSlop) {
                        startDrag(ev);
                    }
                    return true;
                }
                trackVelocity(ev);
                View panel = getPanel();
                int range = getSlideRange(panel);
                if (range > 0) {
                    float offset = Math.max(0f, Math.min(1f, slideOffset - (ev.getY() - lastY) / range));
                    if (offset != slideOffset) {
                        slideOffset = offset;
                        movePanel();
                        dispatchSlide();
                    }
                }
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    trackVelocity(ev);
                    finishDrag();
                }
                return true;
        }
        return true;
    }

    private void startDrag(MotionEvent ev) {
        cancelSettle();
        dragging = true;
        lastY = ev.getY();
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = VelocityTracker.obtain();
        trackVelocity(ev);
        updateState(PanelState.DRAGGING);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
    }

    /**
     * A fast fling decides the direction; otherwise the nearer end wins.
     */
    private void finishDrag() {
        dragging = false;
        float velocity = 0f;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            velocity = velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
        }
        boolean expand;
        if (Math.abs(velocity) > minFlingVelocity) {
            expand = velocity < 0;
        } else {
            expand = slideOffset >= 0.5f;
        }
        settleTo(expand ? PanelState.EXPANDED : PanelState.COLLAPSED);
    }

    private void settleTo(final PanelState target) {
        cancelSettle();
        float end = target == PanelState.EXPANDED ? 1f : 0f;
        settleAnimator = ValueAnimator.ofFloat(slideOffset, end);
        settleAnimator.setDuration(SETTLE_DURATION_MS);
        settleAnimator.addUpdateListener(animation -> {
            slideOffset = (float) animation.getAnimatedValue();
            movePanel();
            dispatchSlide();
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    settleAnimator = null;
                    updateState(target);
                }
            }
        });
        settleAnimator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null) {
            ValueAnimator running = settleAnimator;
            settleAnimator = null;
            running.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A settle cut short still ends in a resting state.
        cancelSettle();
        if (panelState == PanelState.DRAGGING) {
            updateState(slideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
        }
        super.onDetachedFromWindow();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
