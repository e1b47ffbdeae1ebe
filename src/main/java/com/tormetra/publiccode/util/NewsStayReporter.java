/*
 * Keeps one static start stamp shared across calls: an enter call sets it from the monotonic
 * clock, and the next leave call reports the elapsed whole seconds and resets it.
 */
package com.tormetra.publiccode.util;

import android.app.Activity;
import android.os.SystemClock;

/**
 * Measures how long the news page stays in front: enter starts the clock, leaving sends the stay
 * time in seconds to the event log.
 */
public class NewsStayReporter {
    private static long enterTime;

    public static void report(Activity activity, boolean enter) {
        long now = SystemClock.elapsedRealtime();
        if (enter) {
            enterTime = now;
        } else if (enterTime > 0) {
            // Integer division truncates, so 2999 ms reports "2" and a stay under one second
            // reports "0".
            ErrorReporter.report(activity, "news_stay", String.valueOf((now - enterTime) / 1000));
            enterTime = 0;
        }
    }
}
