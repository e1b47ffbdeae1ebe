/*
 * Reads the day or night mode from the default shared preferences and wraps it in a Theme that
 * colours the browser activity's status and navigation bars. Each getCurrentTheme call reads the
 * setting again, so a Theme reflects the value at the moment it was created.
 */
package com.tormetra.ebrowser.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.publiccode.util.StatusBarUtils;

/**
 * The day/night theme of the browser screen, read from the "browser_model" setting.
 */
public class ThemeManager {

    private static ThemeManager instance;

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public Theme getCurrentTheme() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrowserApplication.appContext);
        // Only the exact value "night" selects night; a missing key or any other value means day.
        return new Theme("night".equals(prefs.getString("browser_model", "day")));
    }

    public static class Theme {
        private final boolean night;

        Theme(boolean night) {
            this.night = night;
        }

        /**
         * Colours the browser screen's status and navigation bars for this theme.
         */
        public void apply() {
            // Does nothing while no browser activity is registered on the application.
            Activity activity = BrowserApplication.getInstance().browserActivity;
            if (activity == null) {
                return;
            }
            // Night uses the dark colour and day white, with !night passed as the flag for day.
            StatusBarUtils.setStatusBarColor(activity, night ? Color.parseColor("#0f1217") : Color.WHITE, !night);
            StatusBarUtils.setNavigationBarDark(activity, night);
        }
    }
}
