// Stand-in for com.umeng.commonsdk.UMConfigure (analytics SDK set-up). Analytics are not rebuilt: set-up
// only keeps the app key and channel, and the OAID (device ad id) is not available on this device, so
// getOaid answers with no id through the caller's listener.
package com.umeng.commonsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    private static String appKey;
    private static String channel;

    public interface OnGetOaidListener {
        void onGetOaid(String oaid);
    }

    public static void preInit(Context context, String appKey, String channel) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
    }

    public static void getOaid(Context context, OnGetOaidListener listener) {
        if (listener != null) {
            // Always answers null; the real SDK passes the device's OAID when it can read one.
            new Handler(Looper.getMainLooper()).post(() -> listener.onGetOaid(null));
        }
    }
}
