/*
 * Offers two entry points. requestAllFilesAccess checks the permission first and asks only when
 * needed; showAllFilesAccessDialog always asks. The dialog uses ConfirmDialog2.Listener with only
 * onSettings doing anything, so cancelling or closing simply ends the prompt.
 */
package com.tormetra.ebrowser.view.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

/**
 * Prompts for the "all files access" permission (Android 11 and later).
 */
public class PermissionUtil {

    /**
     * Asks only while the app is not yet the external storage manager.
     */
    public static void requestAllFilesAccess(Activity activity, Runnable openSettings) {
        // Below Android 11 the && stops before isExternalStorageManager, which needs that API
        // level, and the dialog is shown every time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            return;
        }
        showAllFilesAccessDialog(activity, openSettings);
    }

    /**
     * Explains the request; "去设置" runs openSettings.
     */
    public static void showAllFilesAccessDialog(Activity activity, final Runnable openSettings) {
        // For a null or finishing activity nothing is shown and openSettings is never run.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ConfirmDialog2 dialog = new ConfirmDialog2(activity, new ConfirmDialog2.Listener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onSettings() {
                openSettings.run();
            }
        }, 3);
        // Outside taps do not close it; the back key still cancels, which reaches the empty
        // onNeutral.
        dialog.setCanceledOnTouchOutside(false);
        // The message starts with the app's label taken from its application info.
        dialog.setMessage(activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + "需要访问所有文件的权限为您提供服务，是否去设置？");
        dialog.show();
    }
}
