/*
 * Reads the two update settings from the private "config" preferences on every call; nothing is
 * cached.
 */
package downloader.base.core.config;

import android.content.Context;

/**
 * The app-update rule from the server settings, kept in the "config" preferences: whether updating is
 * forced (1) and the lowest version allowed ("x.y.z").
 */
public class UpdateConfig {

    private static final String PREFS = "config";

    public static int getForceUpdateFlag(Context context) {
        // An unset flag reads as 0, and an unset minimum version reads as "0".
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("forceupdate", 0);
    }

    public static String getMinVersion(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("minversion", "0");
    }
}
