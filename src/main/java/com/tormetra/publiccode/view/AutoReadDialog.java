/*
 * Builds a bottom-anchored, full-width panel in the constructor, with a row of five speed labels
 * and two action labels, and reports each user step through AutoReadCallback. Showing the panel
 * calls callback.show. Tapping a speed updates the local highlight and calls onSpeedSelected.
 * Continuing cancels the dialog, and the cancel listener turns that into onAutoStart. Leaving
 * dismisses the dialog and calls callback.dismiss. The selected speed lives only in this instance
 * and starts at 2, the middle label.
 */
package com.tormetra.publiccode.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Panel of the auto-scroll reading mode. While it is open auto-scrolling pauses; the user picks a
 * speed (0 slowest .. 4 fastest), continues (also by cancelling the panel) or leaves auto reading.
 */
public class AutoReadDialog extends BaseDialog {

    /**
     * These methods are named like Dialog methods but are separate: this class calls callback.show
     * and callback.dismiss itself; the framework never calls them.
     */
    public interface AutoReadCallback {
        /** The user left auto reading. */
        void dismiss();

        /** The panel opened. */
        void show();

        void onSpeedSelected(int speed);

        /** Auto-scrolling continues. */
        void onAutoStart();
    }

    private static final String[] SPEEDS = {"很慢", "慢", "中", "快", "很快"};

    private final AutoReadCallback callback;
    /**
     * Holds one view per label, indexed by speed, so markSelected can recolour them by position.
     */
    private final TextView[] speedViews = new TextView[SPEEDS.length];
    private int selectedSpeed = 2;

    public AutoReadDialog(Activity activity, AutoReadCallback callback) {
        super(activity, R.style.MyDialogStyle);
        this.callback = callback;

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        int pad = WebUtils.dpToPx(activity, 14);
        panel.setPadding(pad, pad, pad, pad);

        TextView label = newText(activity, "自动阅读速度", "#333333");
        panel.addView(label);
        LinearLayout speeds = new LinearLayout(activity);
        for (int i = 0; i < SPEEDS.length; i++) {
            final int speed = i;
            TextView view = newText(activity, SPEEDS[i], "#666666");
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> selectSpeed(speed));
            speedViews[i] = view;
            speeds.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        panel.addView(speeds);

        LinearLayout actions = new LinearLayout(activity);
        TextView exit = newText(activity, "退出自动阅读", "#E64340");
        TextView resume = newText(activity, "继续阅读", "#3C8CF0");
        exit.setGravity(Gravity.CENTER);
        resume.setGravity(Gravity.CENTER);
        exit.setOnClickListener(v -> {
            // Uses dismiss rather than cancel, so exiting does not also trigger onAutoStart
            // through the cancel listener.
            dismiss();
            callback.dismiss();
        });
        // Uses cancel rather than dismiss, so the cancel listener fires and reports onAutoStart;
        // the back key takes the same path because the dialog stays cancelable.
        resume.setOnClickListener(v -> cancel());
        actions.addView(exit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(resume, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(actions);
        setContentView(panel);
        setOnCancelListener(dialog -> callback.onAutoStart());

        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(lp);
        }
        // Called after every speed view exists, so speed 2 is already highlighted when the dialog
        // is first shown.
        markSelected();
    }

    @Override
    public void show() {
        // super.show runs first, so the window is on screen before the callback is told.
        super.show();
        callback.show();
    }

    private void selectSpeed(int speed) {
        // speed is the label index, 0 to 4, captured by the click lambda; the stored value is
        // updated first so that markSelected and the callback both see it.
        selectedSpeed = speed;
        markSelected();
        callback.onSpeedSelected(speed);
    }

    private void markSelected() {
        for (int i = 0; i < speedViews.length; i++) {
            // Only the selected index gets the accent colour; after picking 4, label 4 gets the
            // accent colour and labels 0 to 3 turn grey.
            speedViews[i].setTextColor(Color.parseColor(i == selectedSpeed ? "#3C8CF0" : "#666666"));
        }
    }

    private static TextView newText(Activity activity, String text, String color) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(15);
        view.setTextColor(Color.parseColor(color));
        int pad = WebUtils.dpToPx(activity, 10);
        view.setPadding(0, pad, 0, pad);
        return view;
    }
}
