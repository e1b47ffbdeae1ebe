/*
 * Turns a drag on this image into step-by-step movement deltas for an OnScaledListener.
 * onTouchEvent records the raw position on ACTION_DOWN; on each ACTION_MOVE it reports the
 * difference from the last event and stores the new position, so no distance is counted twice.
 */
package com.cy.browser.webViewVideo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Drag handle of the floating video player. While a finger drags it, each move reports how far the
 * finger went (screen pixels) since the previous report, so the listener can resize the window by
 * that much. Taps still reach the click listener.
 */
public class ScaleImage extends ImageView {
    private OnScaledListener onScaledListener;
    private float lastRawX;
    private float lastRawY;

    public interface OnScaledListener {
        void onScaled(float deltaX, float deltaY, MotionEvent event);
    }

    public ScaleImage(Context context) {
        super(context);
    }

    public ScaleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScaledListener(OnScaledListener onScaledListener) {
        this.onScaledListener = onScaledListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates, because the handle itself moves while the window grows or shrinks.
                float deltaX = event.getRawX() - lastRawX;
                float deltaY = event.getRawY() - lastRawY;
                // Moving the baseline each time keeps deltas incremental: a drag from x=100 to 110
                // to 125 reports 10, then 15, not 10 then 25.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                if (onScaledListener != null) {
                    onScaledListener.onScaled(deltaX, deltaY, event);
                }
                break;
            default:
                break;
        }
        // Returning true keeps the following MOVE and UP events coming to this view, and super
        // still sees every event, which is how a tap reaches the click listener.
        super.onTouchEvent(event);
        return true;
    }
}
