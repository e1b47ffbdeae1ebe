// Stand-in for com.heytap.msp.push.HeytapPushManager (a phone maker's push SDK). Push services are not
// rebuilt and this device does not support them: isSupportPush is false, and a registration answers with
// an error through the caller's callback.
package com.heytap.msp.push;

import android.content.Context;

import com.heytap.msp.push.callback.ICallBackResultService;

public class HeytapPushManager {

    /** Error code for "push service not available on this device". */
    private static final int ERROR_NOT_SUPPORTED = -2;

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        if (callback != null) {
            callback.onError(ERROR_NOT_SUPPORTED, "push is not supported on this device");
        }
    }
}
