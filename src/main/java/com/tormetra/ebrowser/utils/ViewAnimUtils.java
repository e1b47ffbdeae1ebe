/*
 * Static helpers animate the reader's menus. Plain views and text fade through fadeView. The
 * bottom menu slides by its own height with a view property animation. The top bar is driven by a
 * ValueAnimator that also reports 0–100 progress to a callback. Every hide ends by setting the
 * final visibility and resetting alpha or translation, so the next show starts from a known state.
 */
package com.tormetra.ebrowser.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Show/hide animations of the reader's menus.
 */
public class ViewAnimUtils {

    /**
     * Every fade and slide here runs for 200 ms.
     */
    private static final long DURATION = 200L;

    /**
     * Told how far (0-100) a menu animation has run.
     */
    public interface ViewAnimCallback {
        void onProgress(int progress);
    }

    /**
     * Shared fade for animateVisible and animateFade. hiddenVisibility decides what a faded-out
     * view becomes: GONE gives up its layout space, while INVISIBLE keeps it.
     */
    private static void fadeView(final View view, final boolean show, final int hiddenVisibility) {
        // Stops any fade still running, so the new one starts from the alpha the view has now.
        view.animate().cancel();
        if (show) {
            // Only a hidden view is reset to alpha 0. A view caught part-way through hiding fades
            // back up from its current alpha instead of blinking.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            // setListener(null) drops a hide listener left from an earlier call. Otherwise it
            // would fire when this show ends and hide the view again.
            view.animate().alpha(1f).setDuration(DURATION).setListener(null).start();
        } else if (view.getVisibility() == View.VISIBLE) {
            // Reached only for a visible view, so hiding a view that is already hidden does
            // nothing.
            view.animate().alpha(0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(hiddenVisibility);
                    // Alpha goes back to 1 after hiding, so a later plain setVisibility(VISIBLE)
                    // shows the view fully opaque.
                    view.setAlpha(1f);
                }
            }).start();
        }
    }

    public static void animateVisible(View view, boolean show) {
        fadeView(view, show, View.GONE);
    }

    public static void animateFade(TextView view, boolean show) {
        fadeView(view, show, View.INVISIBLE);
    }

    /**
     * Slides the bottom menu up into view or down out of it.
     */
    public static void animateSlide(final RelativeLayout menu, final boolean show) {
        menu.animate().cancel();
        if (show) {
            menu.setVisibility(View.VISIBLE);
            // The menu starts one height below only when it is laid out and resting at 0. Before
            // layout, height is 0 and it simply appears. A menu already part-way keeps its offset.
            if (menu.getHeight() > 0 && menu.getTranslationY() == 0f) {
                menu.setTranslationY(menu.getHeight());
            }
            menu.animate().translationY(0f).setDuration(DURATION).setListener(null).start();
        } else if (menu.getVisibility() == View.VISIBLE) {
            // The end listener hides the menu and resets translation to 0, which is the resting
            // state the check in the show branch expects.
            menu.animate().translationY(menu.getHeight()).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    menu.setVisibility(View.GONE);
                    menu.setTranslationY(0f);
                }
            }).start();
        }
    }

    /**
     * Slides the top bar (its text view) down into view or up out of it, reporting the progress
     * to the callback.
     */
    public static void animateMenu(Activity activity, final TextView topBar, final boolean show, final ViewAnimCallback callback) {
        // Before layout the bar's height is 0, so a 48 dp fallback is used for the slide distance.
        final float height = topBar.getHeight() > 0 ? topBar.getHeight() : DisplayUtils.dpToPx(48);
        if (show) {
            topBar.setVisibility(View.VISIBLE);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                // With height 100: showing gives −75 at f = 0.25 and 0 at f = 1; hiding gives −25
                // at f = 0.25 and −100 at f = 1.
                topBar.setTranslationY(show ? -height * (1 - f) : -height * f);
                if (callback != null) {
                    // Progress is truncated, so f = 0.999 reports 99 and only f = 1 reports 100.
                    callback.onProgress((int) (f * 100));
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    topBar.setVisibility(View.GONE);
                }
                // For a hide the bar is made GONE before its translation is reset, so it never
                // flashes back into place.
                topBar.setTranslationY(0f);
            }
        });
        animator.start();
    }
}
