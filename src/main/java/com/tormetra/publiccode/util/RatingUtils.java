/*
 * Turns rating actions into event-log entries through ErrorReporter. For record, the event name is
 * fixed text followed by the numeric type and action.
 */
package com.tormetra.publiccode.util;

import android.app.Activity;
import android.content.Context;

/**
 * Records the user's trips to the market rating page and rated actions in the event log.
 */
public class RatingUtils {

    /** Called after the market page was opened. */
    public static void openRatingPage(Activity activity) {
        ErrorReporter.report(activity, "rating_open");
    }

    /** Records an action of the given type on a page. */
    public static void record(Context context, int type, int action, String url) {
        // For example, type 2 and action 1 produce the event "rating_record_2_1", with the url as
        // its value.
        ErrorReporter.report(context, "rating_record_" + type + "_" + action, url);
    }
}
