package com.tormetra.publiccode.noveltranscode;

import android.app.Activity;
import android.content.Context;

/**
 * Rules of the novel transcoder: the extra chapter-page pattern the server sends
 * ("noveltranscoderegexext", saved by AppPrefs.saveNovelTranscodeRegexExt).
 */
public class NovelTranscoder {
    /** The server's extra pattern; "" when none was sent. */
    public static String regexExt = "";

    /** Loads the saved rules. */
    public static void init(Activity activity) {
        regexExt = activity.getSharedPreferences("config", Context.MODE_PRIVATE).getString("spNovelTranscodeRegexExt", "");
    }
}
