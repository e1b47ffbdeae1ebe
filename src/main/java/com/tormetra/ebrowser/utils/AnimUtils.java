/*
 * Slides a panel in from, or out past, its bottom edge using the view's property animator, and
 * keeps a shared isAnimating flag that is true while either slide runs.
 */
package com.tormetra.ebrowser.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;

/**
 * Slide animations of full-width panels (the title bar's search panel).
 */
public class AnimUtils {

    /**
     * Length of both slides, in milliseconds.
     */
    private static final long DURATION = 250L;

    // 有滑动动画正在进行
    public static boolean isAnimating = false;

    /**
     * Shows the panel, sliding it up from the bottom edge when animated.
     */
    public static void slideIn(Context context, final View panel, boolean animated) {
        // Cancelling first stops an unfinished slide so two animations never drive translationY at
        // once.
        panel.animate().cancel();
        panel.setVisibility(View.VISIBLE);
        if (!animated) {
            // Without animation the panel is shown in place with any leftover offset cleared.
            panel.setTranslationY(0f);
            return;
        }
        // A panel not laid out yet reports height 0, so the screen height is used to make sure it
        // starts fully out of view.
        int height = panel.getHeight() > 0 ? panel.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        panel.setTranslationY(height);
        isAnimating = true;
        panel.animate().translationY(0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        }).start();
    }

    /**
     * Hides the panel, sliding it down out of view when animated; it is GONE at the end.
     */
    public static void slideOut(Context context, final View panel, boolean animated) {
        panel.animate().cancel();
        if (!animated) {
            panel.setVisibility(View.GONE);
            return;
        }
        int height = panel.getHeight() > 0 ? panel.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        isAnimating = true;
        panel.animate().translationY(height).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                panel.setVisibility(View.GONE);
                // Resetting the offset after hiding lets a later non-animated slideIn show the
                // panel in place.
                panel.setTranslationY(0f);
                isAnimating = false;
            }
        }).start();
    }
}
