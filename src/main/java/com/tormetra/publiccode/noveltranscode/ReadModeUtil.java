/*
 * Any state other than 1 behaves like 0 and only reads the flag from ConfigPrefs.
 */
package com.tormetra.publiccode.noveltranscode;

import android.content.Context;

import com.tormetra.publiccode.util.ConfigPrefs;

/**
 * The novel guide banner: it keeps scrolling until the user has entered the reader once.
 */
public class ReadModeUtil {
    /**
     * state 0 asks whether the guide banner should keep scrolling; state 1 marks the guide as
     * done (the reader was entered) and returns false.
     */
    public static boolean updateState(Context context, int state) {
        if (state == 1) {
            // Once the flag is cleared, every later state 0 query returns false.
            ConfigPrefs.setGuideNovel(context, false);
            return false;
        }
        return ConfigPrefs.isGuideNovel(context);
    }
}
