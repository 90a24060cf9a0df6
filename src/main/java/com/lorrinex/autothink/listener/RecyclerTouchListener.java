/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks that carry the touched
 * child view and its adapter position. Each intercepted event is fed to a GestureDetector. A tap
 * is reported from onInterceptTouchEvent, while a long press is reported inside the detector.
 * Intercept returns false, so the RecyclerView still gets every touch, scrolls included.
 */
package com.lorrinex.autothink.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

  private GestureDetector gestureDetector;
  private RecyclerTouchListener.OnItemClickListener listener;

  public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final RecyclerTouchListener.OnItemClickListener listener) {
    this.listener = listener;
    this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      // Returning true makes gestureDetector.onTouchEvent report the up event of a tap, which is
      // the signal onInterceptTouchEvent uses to fire onItemClick.
      @Override public boolean onSingleTapUp(MotionEvent e) {
        return true;
      }

      @Override public void onLongPress(MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && listener != null) {
          // The position can be RecyclerView.NO_POSITION (-1) for a child with no known adapter
          // position, and it is passed on as is.
          listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
        }
      }
    });
  }

  @Override public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
    View child = rv.findChildViewUnder(e.getX(), e.getY());
    // The detector only sees events that land on a child while a listener is set, so touches on
    // empty space never reach it.
    if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
      listener.onItemClick(child, rv.getChildAdapterPosition(child));
    }
    return false;
  }

  @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
  }

  @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

  }

  public interface OnItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
  }

}
