/*
 * Shared static path state for the app's storage folders, read by other classes such as
 * NovelDbHelper.init, plus a clipboard helper.
 */
package com.tormetra.publiccode.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * The app's folder names and paths, plus small device helpers.
 */
public class DensityUtils {
    /** Name of the app's folder under the storage roots. */
    public static final String DIR_NAME = "ebrowser";
    /** Folder of the app under its getExternalFilesDir(""). */
    public static String baseDir = DIR_NAME;
    /** storageRoot + DIR_NAME + "/", set once the storage root is known. */
    public static String dataDir;
    /** In-memory data kept while the app is in the foreground; dropped when it goes to background. */
    public static Object cache;

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null, and in that case the copy is skipped silently.
        if (clipboard != null) {
            // The clip label is "text", and the copied text replaces the current primary clip.
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        }
    }
}
