/*
 * Shows a welcome toast once per install, using a boolean flag in the private "config" preferences
 * to tell whether it has already been shown.
 */
package com.tormetra.ebrowser.page;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.tormetra.ebrowser.core.controller.Controller;
import com.tormetra.ebrowser.export.TipToaster;
import com.tormetra.ebrowser.utils.ToastUtil;

/**
 * The one-time welcome tip shown when the browser opens for the first time.
 */
public class TipHelper {

    public static void showTip(Controller controller, Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("config", Context.MODE_PRIVATE);
        // After the first call the flag is true, so every later call returns here without showing
        // anything.
        if (prefs.getBoolean("first_tip_shown", false)) {
            return;
        }
        // The flag is stored before the toast is shown; apply() writes to disk in the background
        // but updates the in-memory preferences at once, so a second call right after already
        // returns early.
        prefs.edit().putBoolean("first_tip_shown", true).apply();
        String appName = ToastUtil.getAppName(activity);
        // A null app name is replaced by an empty string, so the toast then shows only the
        // greeting.
        TipToaster.getInstance().showMessage("欢迎使用" + (appName == null ? "" : appName));
    }
}
