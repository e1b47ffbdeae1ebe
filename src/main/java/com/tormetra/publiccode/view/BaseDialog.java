/*
 * Extends Dialog with a constructor that takes a theme and with a helper that assembles a simple
 * message dialog in code. The dialog is a white vertical layout holding the text, with a
 * right-aligned row of a cancel button and a confirm button below it. Sizes are converted from dp
 * with the context's display density and rounded to the nearest pixel.
 */
package com.tormetra.publiccode.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StyleRes;

/**
 * Common parent of the app's themed dialogs.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    /**
     * Builds the dialog's view in code: the message over "取消" and a confirm button, which closes
     * the dialog and then runs onConfirm. Called from onCreate.
     */
    protected void setMessageView(CharSequence text, String confirmText, Runnable onConfirm) {
        // requestWindowFeature must run before setContentView below, or the framework throws; this
        // is why the helper is meant to be called from onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        int padding = dp(20);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, dp(8));

        TextView message = new TextView(context);
        message.setTextColor(Color.parseColor("#333333"));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setText(text);
        root.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(12), 0, 0);
        TextView cancel = button(context, "取消");
        // Cancel only dismisses, so onConfirm never runs from this button.
        cancel.setOnClickListener(v -> dismiss());
        TextView confirm = button(context, confirmText);
        confirm.setOnClickListener(v -> {
            // Dismissal happens before onConfirm, so an exception thrown by onConfirm still leaves
            // the dialog closed.
            dismiss();
            onConfirm.run();
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        root.addView(buttons);
        setContentView(root);
    }

    private TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.parseColor("#2F7BF5"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        return button;
    }

    private int dp(int value) {
        // Adds 0.5 before truncating in order to round: 15 dp at density 2.75 gives 41.25 + 0.5 =
        // 41.75, which becomes 41 px.
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
