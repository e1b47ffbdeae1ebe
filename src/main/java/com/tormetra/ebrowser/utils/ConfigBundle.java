/*
 * Reads the run counter and the chosen data directory from the private "config" preferences into a
 * new Bundle on every call, so a later preference change shows on the next get.
 */
package com.tormetra.ebrowser.utils;

import android.content.Context;
import android.os.Bundle;

import com.tormetra.ebrowser.BrowserApplication;

/**
 * The start-up values the application needs from the saved configuration: "count", the number
 * of earlier runs (0 on first use), and "result", the data directory the user picked ("" when
 * none).
 */
public class ConfigBundle {

    private final BrowserApplication application;

    public ConfigBundle(BrowserApplication application) {
        this.application = application;
    }

    public Bundle get() {
        android.content.SharedPreferences prefs = application.getSharedPreferences("config", Context.MODE_PRIVATE);
        Bundle bundle = new Bundle();
        // The run counter is kept as a long but enters the Bundle as a float, so readers must use
        // getFloat("count").
        bundle.putFloat("count", prefs.getLong("app_run_number_key", 0));
        bundle.putString("result", prefs.getString("user_data_dir", ""));
        return bundle;
    }
}
