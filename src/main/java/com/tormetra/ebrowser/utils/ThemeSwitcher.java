/*
 * Darkens the activity for night mode with a full-screen, non-touchable view added to the content
 * frame. The mask is created lazily, once, on first use; setNight shows it on top, setDay hides
 * it, and its colour comes from the brightness setting or from setMaskColor.
 */
package com.tormetra.ebrowser.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Night mode of the browser screen: a non-touchable dark mask over the activity content, whose
 * darkness follows the night brightness setting.
 */
public class ThemeSwitcher {

    private final Activity activity;
    private View maskView;
    private int maskColor;

    public ThemeSwitcher(Activity activity) {
        this.activity = activity;
        // 与亮度对话框相同的换算：进度越大遮罩越浅
        int progress = ConfigPrefs.getNightColorMd5(activity);
        // The figure becomes the alpha byte over black, for example progress 0 gives 169, hex a9,
        // so the colour is "#a9000000".
        maskColor = Color.parseColor("#" + Integer.toHexString(153 - progress + 16) + "000000");
    }

    private View ensureMask() {
        if (maskView == null) {
            // The mask goes into the activity's root content frame, so it covers the whole layout.
            ViewGroup content = activity.findViewById(android.R.id.content);
            maskView = new View(activity);
            // Not clickable or focusable so touches pass through to the page beneath.
            maskView.setClickable(false);
            maskView.setFocusable(false);
            maskView.setBackgroundColor(maskColor);
            maskView.setVisibility(View.GONE);
            // Added last and full size, so it starts above everything already present; it stays
            // GONE until setNight.
            content.addView(maskView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return maskView;
    }

    public void setMaskColor(String color) {
        maskColor = Color.parseColor(color);
        // Creates the mask if needed so the new colour applies even before night is first shown.
        ensureMask().setBackgroundColor(maskColor);
    }

    public void setNight() {
        View mask = ensureMask();
        mask.setBackgroundColor(maskColor);
        // Raised again because views added after the mask would otherwise cover it.
        mask.bringToFront();
        mask.setVisibility(View.VISIBLE);
    }

    public void setDay() {
        // Before any mask exists there is nothing to hide.
        if (maskView != null) {
            maskView.setVisibility(View.GONE);
        }
    }

    public void applyNight() {
        setNight();
    }

    public void applyDay() {
        setDay();
    }
}
