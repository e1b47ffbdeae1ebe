/*
 * Stops the read-aloud service from any caller that has a Context.
 */
package com.tormetra.ebrowser.reader.util;

import android.content.Context;
import android.content.Intent;

import com.tormetra.ebrowser.yuedu.service.ReadAloudService;

/**
 * Helpers around the read-aloud service.
 */
public class ReadAloudHelper {

    /**
     * Stops the service, whatever state it is in.
     */
    public static void stopService(Context context) {
        // A null context is ignored, so callers can pass a context that may already be gone.
        if (context == null) {
            return;
        }
        // The explicit intent names the service class; stopping a service that is not running is a
        // no-op on Android.
        context.stopService(new Intent(context, ReadAloudService.class));
    }
}
