/*
 * Thin wrappers over android.util.Log for error and info messages; error delegates to e.
 */
package com.tormetra.ebrowser.utils;

import android.util.Log;

public class Logger {

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
