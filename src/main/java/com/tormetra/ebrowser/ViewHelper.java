/*
 * Switches the activity window's fullscreen flag as video enters or leaves fullscreen. It also
 * forwards system-UI hiding to the browser activity, finding the activity behind any wrapped
 * context.
 */
package com.tormetra.ebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

/**
 * System-UI changes around fullscreen video. The floating window itself is FloatWindow's.
 */
public class ViewHelper {

    /**
     * Does nothing for an activity other than BrowserActivity.
     */
    public static void hideSystemUi(Activity activity) {
        if (activity instanceof BrowserActivity) {
            ((BrowserActivity) activity).hideSystemUi();
        }
    }

    // 视频进入全屏：隐藏状态栏
    public static void onEnterFullscreen(Context context) {
        Activity activity = findActivity(context);
        if (activity != null) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // 视频退出全屏：恢复状态栏
    public static void onExitFullscreen(Context context) {
        Activity activity = findActivity(context);
        if (activity != null) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private static Activity findActivity(Context context) {
        // Unwraps context wrappers until an Activity turns up. An application context, or a
        // wrapper chain with no activity in it, gives null, and the enter and exit calls then do
        // nothing.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
