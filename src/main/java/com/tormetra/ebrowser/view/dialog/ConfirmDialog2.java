/*
 * Turns ConfirmDialog's two-button ConfirmListener into one of two callback interfaces and adds a
 * cancel listener for the third outcome, closing the dialog. Both constructors call init() after
 * the base constructor, so the button labels are set before any show(). setMessage also updates a
 * dialog that is already on screen.
 */
package com.tormetra.ebrowser.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.tormetra.ebrowser.R;

/**
 * Permission prompt on the bottom confirm dialog: the left button cancels, the right one opens
 * the settings; backing out of the dialog is a close. The message can be set or changed after
 * show().
 */
public class ConfirmDialog2 extends ConfirmDialog {

    public ConfirmDialog2(Context context, final Callback callback, int themeResId) {
        // Callback mapping: the left button calls onCancel, the right calls onConfirm, and
        // cancelling the dialog calls onClose.
        super(context, new ConfirmListener() {
            @Override
            public void onLeft() {
                callback.onCancel();
            }

            @Override
            public void onRight() {
                callback.onConfirm();
            }
        }, themeResId);
        init();
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onClose();
            }
        });
    }

    public ConfirmDialog2(Context context, final Listener listener, int themeResId) {
        // Listener mapping: the left button calls onCancel, the right calls onSettings, and
        // cancelling the dialog calls onNeutral.
        super(context, new ConfirmListener() {
            @Override
            public void onLeft() {
                listener.onCancel();
            }

            @Override
            public void onRight() {
                listener.onSettings();
            }
        }, themeResId);
        init();
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onNeutral();
            }
        });
    }

    private void init() {
        setLeftText("取消");
        setRightText("去设置");
    }

    @Override
    public void setMessage(String message) {
        super.setMessage(message);
        // While showing, the text is also written straight into the confirm_message view, so the
        // change is visible at once; otherwise only the base class receives it.
        if (isShowing()) {
            View view = findViewById(R.id.confirm_message);
            if (view instanceof TextView) {
                ((TextView) view).setText(message);
            }
        }
    }

    /**
     * Alias of setMessage.
     */
    public void setMessageText(String message) {
        setMessage(message);
    }

    public interface Callback {
        void onConfirm();

        void onCancel();

        void onClose();
    }

    public interface Listener {
        void onCancel();

        void onNeutral();

        void onSettings();
    }
}
