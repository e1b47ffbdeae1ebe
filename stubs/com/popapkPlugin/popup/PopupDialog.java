// Stand-in for com.popapkPlugin.popup.PopupDialog, an app-promotion plugin's pop-up. Promotions are ads and are
// not rebuilt: there is never a promotion to offer, so show() leaves the dialog unshown.
package com.popapkPlugin.popup;

import android.app.Activity;
import android.app.Dialog;

public class PopupDialog extends Dialog {

    public PopupDialog(Activity activity, int imageResId, int type, Object extra) {
        super(activity);
    }

    @Override
    public void show() {
        // No promotion is ever filled, so there is nothing to show.
    }
}
