/*
 * Watches raw touches in onTouchEvent alongside normal scrolling. It records where a touch went
 * down and, on release, calls performClick if the finger ended within the system touch slop on
 * both axes. The event is always passed on to ScrollView afterwards, so scrolling and flinging
 * behave as before.
 */
package com.tormetra.ebrowser.view.headerScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * Scroll view of the home-page list that also reports a tap (a touch that did not scroll) as a
 * click to its own click listener.
 */
public class ClickScrollView extends ScrollView {
    private float downX;
    private float downY;
    private final int touchSlop;

    public ClickScrollView(Context context) {
        this(context, null);
    }

    public ClickScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public ClickScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Slop in px, already scaled to the screen density.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                // For example, with a slop of 24, a release 10 px right and 5 px down counts as a
                // click, while one 30 px right does not. Only the start and end points are
                // compared, so a drag that returns to its start also counts.
                if (Math.abs(ev.getX() - downX) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop) {
                    performClick();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
