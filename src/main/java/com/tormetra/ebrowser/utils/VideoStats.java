/*
 * Builds an event name from the code, as "video_play_" plus the number, and sends it through
 * ErrorReporter with the page's host, or an empty string when there is none.
 */
package com.tormetra.ebrowser.utils;

import android.content.Context;

import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Playback statistics of the built-in player: the event code (2 = first progress, 3 = error)
 * with the host of the page.
 */
public class VideoStats {

    public static void report(Context context, int code, String pageUrl) {
        // A null address skips the host lookup, so WebUtils.getHost is only called with a non-null
        // address.
        String host = pageUrl == null ? "" : WebUtils.getHost(pageUrl);
        // A null host becomes an empty string, so the event always carries a non-null host value.
        ErrorReporter.reportEvent(context, "video_play_" + code, host == null ? "" : host);
    }
}
