// Stand-in for com.xiaomi.mipush.sdk.MiPushClient (a phone maker's push SDK). Push services are not rebuilt
// and this device has no such push service, so registration never completes (no registration id arrives).
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        // Registration needs the vendor's push service, which this device lacks; nothing is registered.
    }
}
