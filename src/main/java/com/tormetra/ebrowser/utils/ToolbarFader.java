/*
 * Animates the video panels and the bottom-bar video icon: fades with view property animators, and
 * a 400 ms scale, move and fade that shrinks the player's container into the icon and grows it
 * back. Visibility is set at the right moment of each animation so hidden views end GONE or
 * INVISIBLE and the container always returns to its normal transform.
 */
package com.tormetra.ebrowser.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;

/**
 * Fade and move animations of the video panels and the bottom-bar video icon.
 */
public class ToolbarFader {

    private static final long DURATION = 250L;

    /**
     * Fades the panel in (show) or out; it is GONE once faded out.
     */
    public static void animateVisibility(final LinearLayout panel, final boolean show) {
        // Stops any running fade so the new one starts from the current alpha.
        panel.animate().cancel();
        if (show) {
            // Starting from alpha 0 only when hidden stops a panel that is already visible from
            // flashing.
            if (panel.getVisibility() != View.VISIBLE) {
                panel.setAlpha(0f);
                panel.setVisibility(View.VISIBLE);
            }
            // The listener is cleared so a fade-out listener left from earlier cannot hide the
            // panel when this fade-in ends.
            panel.animate().alpha(1f).setDuration(DURATION).setListener(null).start();
        } else {
            // A panel that is already hidden is left alone.
            if (panel.getVisibility() != View.VISIBLE) {
                return;
            }
            panel.animate().alpha(0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    panel.setVisibility(View.GONE);
                    // Alpha goes back to 1 so code that later makes the panel VISIBLE directly
                    // shows it opaque.
                    panel.setAlpha(1f);
                }
            }).start();
        }
    }

    public static void fadeIn(LinearLayout panel) {
        animateVisibility(panel, true);
    }

    /**
     * Fades the icon out (hiding, then INVISIBLE) or back in.
     */
    public static void fade(final ImageView icon, final boolean hiding) {
        icon.animate().cancel();
        if (hiding) {
            icon.animate().alpha(0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // INVISIBLE rather than GONE keeps the icon's space in the bottom bar.
                    icon.setVisibility(View.INVISIBLE);
                }
            }).start();
        } else {
            // Made visible first so the fade-in can be seen.
            icon.setVisibility(View.VISIBLE);
            icon.animate().alpha(1f).setDuration(DURATION).setListener(null).start();
        }
    }

    /**
     * Shrinks the player's container into the video icon; the container is GONE at the end.
     */
    public static void animateVideoToIcon(MyJzvdStd player, final View container, ImageView icon, Animator.AnimatorListener listener) {
        // Measured before the animation from current screen positions; moving by this while
        // scaling to 0 puts the container's centre on the icon's centre.
        float[] delta = delta(container, icon);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(container, "scaleX", 1f, 0f),
                ObjectAnimator.ofFloat(container, "scaleY", 1f, 0f),
                ObjectAnimator.ofFloat(container, "translationX", 0f, delta[0]),
                ObjectAnimator.ofFloat(container, "translationY", 0f, delta[1]),
                ObjectAnimator.ofFloat(container, "alpha", 1f, 0f));
        set.setDuration(400L);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container.setVisibility(View.GONE);
                // The transform is reset after hiding so the next grow starts from the normal size
                // and position.
                reset(container);
            }
        });
        // Added after the internal listener, so at the end the caller sees the container already
        // GONE.
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }

    /**
     * Grows the player's container back out of the video icon.
     */
    public static void animateIconToVideo(MyJzvdStd player, View container, ImageView icon, Animator.AnimatorListener listener) {
        // Made visible first, because a GONE container would not appear as it starts at scale 0
        // over the icon.
        container.setVisibility(View.VISIBLE);
        float[] delta = delta(container, icon);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(container, "scaleX", 0f, 1f),
                ObjectAnimator.ofFloat(container, "scaleY", 0f, 1f),
                ObjectAnimator.ofFloat(container, "translationX", delta[0], 0f),
                ObjectAnimator.ofFloat(container, "translationY", delta[1], 0f),
                ObjectAnimator.ofFloat(container, "alpha", 0f, 1f));
        set.setDuration(400L);
        if (listener != null) {
            set.addListener(listener);
        }
        set.start();
    }

    // 容器中心到图标中心的位移
    private static float[] delta(View container, View icon) {
        int[] c = new int[2];
        int[] i = new int[2];
        container.getLocationOnScreen(c);
        icon.getLocationOnScreen(i);
        // For example a 400x300 container at (0,100) has its centre at (200,250), and a 40x40 icon
        // at (500,900) at (520,920), giving a delta of (320,670).
        float dx = (i[0] + icon.getWidth() / 2f) - (c[0] + container.getWidth() / 2f);
        float dy = (i[1] + icon.getHeight() / 2f) - (c[1] + container.getHeight() / 2f);
        return new float[]{dx, dy};
    }

    private static void reset(View view) {
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setAlpha(1f);
    }
}
