/*
 * Forwards a tag and a message to Android's debug-level log.
 */
package debug.common.log.util;

import android.util.Log;

/** Debug log. */
public class DebugLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
