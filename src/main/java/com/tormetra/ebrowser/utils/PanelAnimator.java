/*
 * Slides the top bar and the scrolling content together: the bar moves with a view translation
 * while the content's top margin is animated between 0 and the shown offset. The offset set by
 * setPanelOffset is kept in a static field and reused by every later showPanel call.
 */
package com.tormetra.ebrowser.utils;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.view.MyNestedScrollParent;

/**
 * Moves the top bar (the main layout over the web content) and the content under it: hiding
 * slides the bar up and lets the content take its place, showing brings the bar back and pushes
 * the content down by the bar offset again.
 */
public class PanelAnimator {

    // 顶部栏显示时内容的偏移（px）
    private static int panelOffsetPx = -1;

    private static int dpToPx(int dp) {
        return DisplayUtils.dpToPx(dp);
    }

    /**
     * Until setPanelOffset has run, the field is still negative and 48dp is used.
     */
    private static int shownOffset() {
        return panelOffsetPx < 0 ? dpToPx(48) : panelOffsetPx;
    }

    /**
     * Animates the top margin from its current value to the target; a duration of 0 or less jumps
     * straight there without an animator.
     */
    private static void animateTopMargin(final MyNestedScrollParent parent, int to, long duration) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
        // Without margin layout params nothing is changed.
        if (lp == null) {
            return;
        }
        if (duration <= 0) {
            lp.topMargin = to;
            parent.setLayoutParams(lp);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(lp.topMargin, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.topMargin = (Integer) animation.getAnimatedValue();
                // Each frame sets the params again so the new margin is laid out.
                parent.setLayoutParams(lp);
            }
        });
        animator.start();
    }

    // 顶部栏（mainLayout）移出屏幕，内容占据其位置
    public static void hidePanel(MyNestedScrollParent parent, RelativeLayout mainLayout, int duration) {
        animateTopMargin(parent, 0, duration);
        // Any earlier show or hide animation of the bar is cancelled so the two do not fight.
        mainLayout.animate().cancel();
        // Translating by minus its own height puts the bar just above its resting place; negative
        // durations are clamped to 0, which the animator accepts.
        mainLayout.animate().translationY(-mainLayout.getHeight()).setDuration(Math.max(duration, 0)).start();
    }

    /**
     * Shows the bar again for the tab; with keepShown the tab is marked as showing its bars.
     */
    public static void showPanel(MyNestedScrollParent parent, RelativeLayout mainLayout, int duration, Tab tab, boolean keepShown) {
        // The tab is marked visible only when keepShown is set and a tab was given.
        if (keepShown && tab != null) {
            tab.setVisibleState(true);
        }
        animateTopMargin(parent, shownOffset(), duration);
        mainLayout.animate().cancel();
        mainLayout.animate().translationY(0f).setDuration(Math.max(duration, 0)).start();
    }

    public static void setPanelOffset(MyNestedScrollParent parent, int dp) {
        // Stored in px so later showPanel calls return the content to this offset, applied at
        // once.
        panelOffsetPx = dpToPx(dp);
        animateTopMargin(parent, panelOffsetPx, 0);
    }

    /**
     * Sets the layout's bottom margin at once, with no animation; nothing happens when it has no
     * layout params.
     */
    public static void setBottomOffset(RelativeLayout layout, int dp) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        if (lp == null) {
            return;
        }
        lp.bottomMargin = dpToPx(dp);
        layout.setLayoutParams(lp);
    }
}
