/*
 * Joins the log base URL, the event name and a query of package name, device id and version name
 * exactly as given, so callers append further pairs that start with "&".
 */
package com.tormetra.publiccode.util;

import android.content.Context;

/**
 * Builds the URL of a user-action event log. Callers append "&name=value" pairs.
 */
public class SearchTracker {
    public static String buildUrl(Context context, String event) {
        return WebUtils.logUrl + event + "?browsertype=" + context.getPackageName()
                + "&deviceid=" + WebUtils.getDeviceId(context)
                + "&version=" + WebUtils.getVersionName(context);
    }
}
