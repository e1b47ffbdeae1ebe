/*
 * Turns the result of a file-input pick into a filesystem path, trying the picked item's uri first
 * and then the camera output uri named in the capture intent. Both uri kinds go through one
 * resolver that handles file and content schemes.
 */
package com.tormetra.ebrowser.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Path of the file picked or photographed for a page's file input (before API 21).
 */
public class FileChooser {

    /**
     * The picked file's path when the result carries one; otherwise the photo the camera wrote to
     * the capture intent's output. Null when there is neither.
     */
    public static String getFilePath(Activity activity, Intent captureIntent, Intent result) {
        // A null result intent, or one without data, goes straight to the camera fallback.
        Uri uri = result == null ? null : result.getData();
        if (uri != null) {
            String path = pathOf(activity, uri);
            // A content uri the resolver cannot map to a path also falls through to the camera
            // output, not to null.
            if (path != null) {
                return path;
            }
        }
        if (captureIntent != null) {
            // The capture intent was built with the output uri the camera was told to write to, so
            // the photo's location is read back from it.
            Uri output = captureIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            if (output != null) {
                return pathOf(activity, output);
            }
        }
        return null;
    }

    private static String pathOf(Activity activity, Uri uri) {
        // A file uri already holds the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Asks the provider for the DATA column and reads only the first row; any other
                // scheme or an empty cursor yields null.
                cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                // A failing query is only logged and the method returns null.
                e.printStackTrace();
            } finally {
                // Closed in finally so the cursor is released on the early return as well.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
