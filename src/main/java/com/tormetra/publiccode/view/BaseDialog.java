package com.tormetra.publiccode.view;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.StyleRes;

/**
 * Common parent of the app's themed dialogs.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }
}
