/*
 * Forwards the enabled flag unchanged to ConfigPrefs.setGuideNovel; this class keeps no state of
 * its own.
 */
package com.tormetra.publiccode.util;

import android.content.Context;

/**
 * Whether the novel reader's tip is still to be shown.
 */
public class TipPrefs {
    public static void setTipEnabled(Context context, boolean enabled) {
        ConfigPrefs.setGuideNovel(context, enabled);
    }
}
