/*
 * Builds a confirm dialog in code as a rounded card with a title and two equal-width buttons,
 * recoloured for day or night. The constructor builds the views and applies the first colour
 * scheme. Callers then set the title, the OK text and the listener, and may pass a new night-mode
 * flag along with the OK text. Button clicks only reach the listener, so nothing in this class
 * closes the dialog.
 */
package com.tormetra.publiccode.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Confirm dialog of the novel reader (leaving the reader): a title, a cancel button and an OK
 * button whose text the caller sets. The buttons only call the listener; the listener closes the
 * dialog.
 */
public class ReadDialogHelper extends BaseDialog {

    public interface DialogListener {
        void onConfirm();

        void onCancel();
    }

    private final TextView titleView;
    private final TextView cancelView;
    private final TextView okView;
    /**
     * Kept as a field so applyNightMode can change the card's fill after construction; the card
     * shows this same drawable instance.
     */
    private final GradientDrawable background = new GradientDrawable();
    /**
     * Null until setCallback is called, so clicks before then do nothing.
     */
    private DialogListener listener;

    public ReadDialogHelper(Context context, boolean nightMode) {
        super(context, R.style.MyDialogStyle);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = WebUtils.dpToPx(context, 16);
        card.setPadding(pad, pad, pad, pad / 2);
        background.setCornerRadius(WebUtils.dpToPx(context, 8));
        card.setBackground(background);

        titleView = new TextView(context);
        titleView.setTextSize(16);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, pad / 2, 0, pad);
        card.addView(titleView);

        LinearLayout buttons = new LinearLayout(context);
        cancelView = newButton(context, "取消");
        okView = newButton(context, "确定");
        cancelView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel();
            }
        });
        okView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirm();
            }
        });
        buttons.addView(cancelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(okView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(buttons);
        setContentView(card, new ViewGroup.LayoutParams(WebUtils.getScreenWidth(context) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Must run last, because it sets colours on all three text views, which are only assigned
        // above.
        applyNightMode(nightMode);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Also reapplies the colour scheme, so one call can switch between day and night along with
     * the text.
     */
    public void setOkText(String text, boolean nightMode) {
        okView.setText(text);
        applyNightMode(nightMode);
    }

    public void setCallback(DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Sets every colour the card uses. Night mode swaps to a dark fill with lighter grey text,
     * while the OK colour stays the same in both modes.
     */
    private void applyNightMode(boolean nightMode) {
        background.setColor(nightMode ? Color.parseColor("#2B2B2B") : Color.WHITE);
        int text = nightMode ? Color.parseColor("#B3B3B3") : Color.parseColor("#333333");
        titleView.setTextColor(text);
        cancelView.setTextColor(nightMode ? Color.parseColor("#808080") : Color.parseColor("#999999"));
        okView.setTextColor(Color.parseColor("#3C8CF0"));
    }

    /**
     * Leaves the text colour unset; applyNightMode supplies it.
     */
    private static TextView newButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        int pad = WebUtils.dpToPx(context, 10);
        button.setPadding(0, pad, 0, pad);
        return button;
    }
}
