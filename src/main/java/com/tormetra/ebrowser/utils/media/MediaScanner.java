/*
 * Asks the Android media scanner to index one file path, using two routes in turn: a scan-file
 * broadcast with a file URI, then a direct MediaScannerConnection request.
 */
package com.tormetra.ebrowser.utils.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.tormetra.ebrowser.utils.AppConfig;

public class MediaScanner {
    private static void notifyMediaScanner(Context context, String path) {
        // The broadcast gets a URI built by prefixing the raw path with the file scheme, while the
        // connection scan below takes the plain path with no MIME types and no completion
        // callback.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
        MediaScannerConnection.scanFile(context,
                new String[]{path}, null,
                null);
    }

    public static void scanFile(Context context, String path) {
        int scanFlag = AppConfig.scanFlag;
        notifyMediaScanner(context, path);
    }

}
