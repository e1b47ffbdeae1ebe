/*
 * Prepares a relay activity so that it stays invisible: a transparent window background and no
 * transition animation.
 */
package com.tormetra.publiccode.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * Set-up for activities that only relay a result from another app and show nothing themselves.
 */
public class ActivityHelper {
    /** Makes the activity's window transparent and switches off its open animation. */
    public static void init(Activity activity) {
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Zero for both resources means no enter and no exit animation for the pending transition.
        activity.overridePendingTransition(0, 0);
    }
}
