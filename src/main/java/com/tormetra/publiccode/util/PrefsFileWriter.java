/*
 * Writes a fixed JSON text, encoded as UTF-8, to dirPath/fileName and replaces any existing
 * content. On an I/O failure it only prints the stack trace, so callers get no sign that the file
 * is missing or stale.
 */
package com.tormetra.publiccode.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the ad-block engine's preference file. The app supplies its own rule file, so the engine
 * must neither pick nor update subscriptions by itself.
 */
public class PrefsFileWriter {
    private static final String PREFS = "{\"first_run_subscription_auto_select\":false,\"subscriptions_autoupdate\":false}";

    public static void write(Context context, String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        // try-with-resources closes the stream whether or not the write succeeds.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(PREFS.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
