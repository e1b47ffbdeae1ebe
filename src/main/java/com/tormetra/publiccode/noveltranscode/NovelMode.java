/*
 * Keeps the reading-mode flags in static fields, so they last only as long as the process and are
 * never persisted; init resets both. The getters read the reader's settings file and return the
 * values as strings, falling back to fixed defaults when a key is missing.
 */
package com.tormetra.publiccode.noveltranscode;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormetra.publiccode.util.ErrorReporter;

/**
 * State of the novel (transcode) reading mode.
 */
public class NovelMode {
    /** The novel reading mode is on. */
    public static boolean enabled;
    /** The reader screen is open. */
    public static boolean isReading;

    /** Start-up state: the mode is off and the reader closed (the process may outlive a launch). */
    public static void init(Context context) {
        enabled = false;
        isReading = false;
    }

    public static void setEnabled(Context context, boolean on) {
        enabled = on;
        // Reported on every call, even when the value does not change.
        ErrorReporter.report(context, on ? "novel_mode_open" : "novel_mode_close");
    }

    /** Remembers that the user has set a bookmark in the reader. */
    public static void setLabelOpened(Context context, boolean opened) {
        // apply writes asynchronously: the value is visible in memory at once but may not be on
        // disk yet.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("novel_label_opened", opened).apply();
    }

    // The reader's own settings, kept by the reader in the "read_settings" preferences file.

    public static String getBackground(Context context) {
        // When unset this yields the text "1"; the stored value is an int index.
        return String.valueOf(readSettings(context).getInt("colorIndex", 1));
    }

    public static String getFontSize(Context context) {
        return String.valueOf(readSettings(context).getInt("fontSize", 20));
    }

    public static String getRowSpacing(Context context) {
        // A float turned into text, so the default reads "1.2".
        return String.valueOf(readSettings(context).getFloat("paraSpacing", 1.2f));
    }

    private static SharedPreferences readSettings(Context context) {
        return context.getSharedPreferences("read_settings", Context.MODE_PRIVATE);
    }
}
