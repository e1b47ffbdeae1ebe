// Stand-in for cn.jzvd.JZUtils, the helpers of the cn.jzvd video player (activity and window lookup, status
// bar and system UI, orientation, time text, Wi-Fi check and saved playback positions).
package cn.jzvd;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

public class JZUtils {
    private static final String PROGRESS_PREFS = "JZVD_PROGRESS";

    /** Hides the status bar of the player's activity. */
    public static void hideStatusBar(Context context) {
        // Unlike the library, which changes the status bar only while Jzvd.TOOL_BAR_EXIST is set,
        // this stub always sets the flag, and showStatusBar always clears it.
        getWindow(context).setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Shows the status bar again. */
    public static void showStatusBar(Context context) {
        getWindow(context).clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Gives the navigation bar back (undoes hideSystemUI). */
    public static void showSystemUI(Context context) {
        getWindow(context).getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    static void hideSystemUI(Context context) {
        getWindow(context).getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /** The window of the activity behind the context. */
    public static Window getWindow(Context context) {
        return scanForActivity(context).getWindow();
    }

    /** The activity behind a (possibly wrapped) context, or null. */
    public static Activity scanForActivity(Context context) {
        if (context == null) {
            return null;
        }
        if (context instanceof Activity) {
            return (Activity) context;
        }
        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    public static void setRequestedOrientation(Context context, int orientation) {
        Activity activity = scanForActivity(context);
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /** "mm:ss", or "h:mm:ss" from one hour; negative or 24 h and more give "00:00". */
    public static String stringForTime(long timeMs) {
        if (timeMs <= 0 || timeMs >= 24 * 60 * 60 * 1000) {
            return "00:00";
        }
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The position saved for the url, 0 when none is saved or the player does not save positions (Jzvd.SAVE_PROGRESS). */
    public static long getSavedProgress(Context context, Object url) {
        if (!Jzvd.SAVE_PROGRESS || url == null) {
            return 0;
        }
        SharedPreferences prefs = context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE);
        return prefs.getLong("newVersion:" + url, 0);
    }

    static void saveProgress(Context context, Object url, long progress) {
        if (!Jzvd.SAVE_PROGRESS || url == null) {
            return;
        }
        // Positions under 5 s are not worth resuming from.
        if (progress < 5000) {
            progress = 0;
        }
        context.getSharedPreferences(PROGRESS_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("newVersion:" + url, progress).apply();
    }
}
