/*
 * Turns horizontal flings on a view into onSwipeLeft or onSwipeRight calls: onTouch feeds every
 * event to a GestureDetector, whose FlingListener measures the fling and picks the direction.
 */
package com.cyvetix.publishertopdf.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Swipe left or right on the RV
 */
public class SwipeListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public SwipeListener(Context mContext) {
        gestureDetector = new GestureDetector(mContext, new FlingListener());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    // Subclasses override this
    public void onSwipeLeft() {
        // The base version throws a NullPointerException, so a fling in either direction works
        // only when a subclass overrides that method.
        throw null;
    }

    // Subclasses override this
    public void onSwipeRight() {
        throw null;
    }

    private final class FlingListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down makes onTouch claim the gesture, so the later move and up
            // events reach the detector.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();

            // A fling counts only when horizontal travel beats vertical travel, and both the
            // horizontal travel and the horizontal speed exceed 100 (pixels, and pixels per
            // second). For example, dx 150, dy 40 and vx 300 call onSwipeRight, while dx -80
            // returns false.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > 100.0F && Math.abs(velocityX) > 100.0F) {
                if (distanceX > 0)
                    onSwipeRight();
                else
                    onSwipeLeft();
                return true;
            }

            return false;
        }
    }

}
