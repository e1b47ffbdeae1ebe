/*
 * Lets a click through only when at least 500 ms have passed since the last allowed one, using one
 * static timestamp shared by every caller.
 */
package com.tormetra.publiccode.util;

import android.content.Context;

public class ClickThrottle {
    private static long lastClickTime = 0;

    public static boolean isClickAllowed(Context ctx) {
        boolean res = false;
        try {
            long now = System.currentTimeMillis();
            // The negative-difference case lets one click through after the clock moves backward;
            // otherwise clicks at 1000 and 1300 give allowed, then blocked.
            if (now - lastClickTime >= 500 || now - lastClickTime < 0) {//时间跳变判定，允许调一次
                res = true;
                lastClickTime = now;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
