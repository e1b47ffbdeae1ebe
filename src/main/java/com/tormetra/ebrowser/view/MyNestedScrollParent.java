/*
 * Accepts only vertical nested scrolls and sums their pre-scroll deltas. Once the sum passes 24 dp
 * in one direction it asks to hide or show the bars. setBarState reports only real changes.
 * Reaching the top of the page always asks to show them. Each scroll resets the sum when it starts
 * and when it stops, and the stop also updates the page value. The parent never consumes any
 * scroll or fling.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;

/**
 * Parent of the web content that watches the page's vertical nested scrolls: scrolling down the
 * page asks to hide the bars (0), scrolling back up asks to show them (1). When a scroll ends it
 * reports whether the page is back at its top (page 0) or scrolled away from it (page 1).
 */
public class MyNestedScrollParent extends FrameLayout implements NestedScrollingParent {
    private final NestedScrollingParentHelper parentHelper = new NestedScrollingParentHelper(this);
    /**
     * 24 dp in pixels; at density 2 that is 48.
     */
    private final int threshold;
    /**
     * The signed distance scrolled since the last reset or change of direction; positive means
     * scrolling down the page.
     */
    private int accumulatedDy;
    /**
     * The bars start as shown, so the first scroll up does not report a show.
     */
    private int barState = 1;
    /**
     * Starts at 0, so the first stop away from the top reports 1.
     */
    private int page = 0;
    private PageChangeListener pageChangeListener;
    private OnShowHideAnimationCallback showHideCallback;

    public MyNestedScrollParent(Context context) {
        this(context, null);
    }

    public MyNestedScrollParent(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyNestedScrollParent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        threshold = (int) (24 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnChangePageCallback(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setOnShowHideAnimationCallback(OnShowHideAnimationCallback callback) {
        this.showHideCallback = callback;
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Horizontal-only scrolls are refused, so this parent never hears about them.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
        // Each new scroll counts from zero, so distance from an earlier gesture is not carried
        // over.
        accumulatedDy = 0;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // the direction changed: start counting again
        if ((dy > 0 && accumulatedDy < 0) || (dy < 0 && accumulatedDy > 0)) {
            // A reversal drops the old sum. For example, after +40 a dy of −5 starts again at −5
            // instead of 35.
            accumulatedDy = 0;
        }
        accumulatedDy += dy;
        // At threshold 48, dy values of 30 then 25 give 55, which is more than 48, so a hide is
        // asked for.
        if (accumulatedDy > threshold) {
            setBarState(0);
        } else if (accumulatedDy < -threshold || !target.canScrollVertically(-1)) {
            setBarState(1);
        }
    }

    /**
     * Consumed and leftover scroll distance are ignored; only pre-scroll deltas drive the bars.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Returning false leaves every fling to the child.
        return false;
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return false;
    }

    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    @Override
    public void onStopNestedScroll(View target) {
        parentHelper.onStopNestedScroll(target);
        accumulatedDy = 0;
        // 1 while the page can still scroll up (it is away from its top), 0 at the top.
        int newPage = target.canScrollVertically(-1) ? 1 : 0;
        if (newPage != page) {
            page = newPage;
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(page);
            }
        }
    }

    private void setBarState(int state) {
        // Repeated requests for the same state are dropped, so the callback fires only on real
        // changes.
        if (barState == state) {
            return;
        }
        barState = state;
        if (showHideCallback != null) {
            showHideCallback.onShowHide(state);
        }
    }

    public interface PageChangeListener {
        void onPageSelected(int position);
    }

    public interface OnShowHideAnimationCallback {
        /**
         * 0 = hide the bars, 1 = show them.
         */
        void onShowHide(int state);
    }
}
