/*
 * A bottom menu bar that slides its content panel up and down while fading a separate dimming view
 * in and out. The single flag menuOpen drives everything: animateMenu reads it to pick open or
 * close, then flips it before the animation runs. Callers must pass the dimming view to
 * setAlphaView before any animation starts, because animateMenu uses it unconditionally. Touching
 * the dimming view while the menu is open closes it, and closing restores the collapsed panel
 * layout so the next opening starts from the same state.
 */
package com.tormetra.ebrowser.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.utils.Logger;

public class BaseMoreMenuBar extends RelativeLayout {
    private final String tag = BaseMoreMenuBar.class.getSimpleName();

    protected Context context;


    protected View contentView;
    private View alphaView;
    private LinearLayout expandedPanel;
    private LinearLayout collapsedPanel;

    /**
     * Default animation length in milliseconds, used by every open or close path except the quick
     * close.
     */
    private final int animDuration = 300;
    /**
     * True from the moment an opening animation starts until a closing one starts, so it already
     * reflects the target state while an animation is still running.
     */
    protected boolean menuOpen = false;

    public BaseMoreMenuBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BaseMoreMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseMoreMenuBar(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.base_more_menu, this);

        contentView = view.findViewById(R.id.content_view);
        expandedPanel = (LinearLayout) contentView.findViewById(R.id.menu_panel_group);
        collapsedPanel = (LinearLayout) contentView.findViewById(R.id.menu_btnview);

        expandedPanel.setVisibility(View.GONE);
        collapsedPanel.setVisibility(View.VISIBLE);

        // The content stays fully transparent after inflation, so the bar shows nothing until
        // showMenu sets alpha back to 1.
        contentView.setAlpha(0.0f);
    }

    public void setAlphaView(final View alphaView) {
        this.alphaView = alphaView;
        this.alphaView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a press that begins while the menu is open is consumed and turned into a
                // close; every other touch returns false and passes through the dimming view.
                if (event.getAction() == MotionEvent.ACTION_DOWN && menuOpen) {
                    animateMenu(animDuration, null);
                    return true;
                }
                return false;
            }
        });
    }

    public void closeMenu() {
        if (menuOpen) {
            animateMenu(animDuration, null);
        }
    }

    protected void animateMenu(int duration, AnimatorListenerAdapter listener) {

        // A GONE bar is made visible so it can animate open, but a VISIBLE bar with the menu
        // closed returns early, so opening only proceeds from GONE or INVISIBLE.
        if (getVisibility() == GONE) {
            setVisibility(VISIBLE);
        } else if (getVisibility() == VISIBLE && menuOpen == false) {
            return;
        }
        try {
            alphaView.setVisibility(VISIBLE);


            ObjectAnimator menuPanelAnim, fadeAnim;
            AnimatorSet set = new AnimatorSet();

            if (menuOpen) {
                // Closing slides the content from its resting place down by its own height, for
                // example from 0 to 400 px for a 400 px tall panel, while the dimming view fades
                // from 1 to 0.
                menuPanelAnim = ObjectAnimator.ofFloat(contentView,
                        "translationY", 0, contentView.getHeight());
                fadeAnim = ObjectAnimator.ofFloat(alphaView, "alpha", 1, 0);

                menuOpen = false;

                menuPanelAnim.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Hiding happens only after the slide ends, so the bar returns to GONE,
                        // which is the state a later open expects, and the panels are reset to the
                        // collapsed layout.
                        setVisibility(GONE);

                        //添加完动画，重新设置状态
                        expandedPanel.setVisibility(View.GONE);
                        collapsedPanel.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // Opening runs the reverse path, starting one panel height below and sliding up to
                // 0 while the dimming view fades in.
                menuPanelAnim = ObjectAnimator.ofFloat(contentView,
                        "translationY", contentView.getHeight(), 0);
                fadeAnim = ObjectAnimator.ofFloat(alphaView, "alpha", 0, 1);
                menuOpen = true;
            }

            // An optional caller listener is attached to the whole set, so it fires once for both
            // animations together.
            if (listener != null)
                set.addListener(listener);

            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.setDuration(duration);
            set.playTogether(menuPanelAnim, fadeAnim);
            set.start();
        } catch (Exception e) {
            Logger.error(tag, e.toString());
        }
    }

    public void closeMenuQuickly() {
        if (menuOpen) {
            // A 1 ms duration closes the menu almost instantly while still running the end
            // listener that hides the bar and resets the panels.
            animateMenu(1, null);
            menuOpen = false;

        }
    }

    protected void showMenu(int panel) {
        // Restores the opacity that inflateLayout set to 0 before animating the menu open.
        contentView.setAlpha(1.0f);
        animateMenu(animDuration, null);
    }


}
