/*
 * Feeds each touch event to a GestureDetector whose inner listener sorts gestures: a fling becomes
 * one of four swipe callbacks, picked by its dominant axis and direction, and a single tap calls
 * onSingleTapUpEvent. The callbacks here have empty bodies, so a gesture whose callback is not
 * overridden does nothing. The detector is built once in the constructor and kept for every touch
 * the view delivers.
 */
package com.cyvotor.portra.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling into one of four swipe callbacks by its larger axis, and a single tap into
 * onSingleTapUpEvent. Subclasses override only the callbacks they need.
 */
public class SimpleSwipeTouchListener implements View.OnTouchListener {
    /**
     * Minimum travel in pixels along the dominant axis for a fling to count as a swipe.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Minimum fling speed along the dominant axis, in the pixels per second the detector reports.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector mGestureDetector;

    public SimpleSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's result tells the view whether the event was consumed.
        return mGestureDetector.onTouchEvent(event);
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSingleTapUpEvent() {
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // The gesture is only seen to its end when its down event is taken.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTapUpEvent();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // Ties go to the vertical branch. For example, dx=150 and dy=-20 is horizontal, and if
            // it is fast enough it calls onSwipeRight.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) onSwipeRight();
                    else onSwipeLeft();
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) onSwipeBottom();
                else onSwipeTop();
                return true;
            }
            // Short or slow flings return false and stay unhandled.
            return false;
        }
    }
}
