package com.tormetra.ebrowser.utils;

import android.app.Activity;

import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Records that a page's video was played in the built-in player (type 1 = auto play).
 */
public class VideoRecordUtils {

    public static void record(Activity activity, int type, String pageUrl) {
        // A null page url, or a null host from WebUtils, is reported as an empty string.
        String host = pageUrl == null ? "" : WebUtils.getHost(pageUrl);
        // The event name carries the type, for example "video_record_1" for auto play.
        ErrorReporter.reportEvent(activity, "video_record_" + type, host == null ? "" : host);
    }
}
