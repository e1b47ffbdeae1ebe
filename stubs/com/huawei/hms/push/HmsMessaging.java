// Stand-in for com.huawei.hms.push.HmsMessaging (a phone maker's push SDK). Push services are not rebuilt
// and this device has no such push service: the auto-init switch is kept, and no token ever arrives.
package com.huawei.hms.push;

import android.content.Context;

public class HmsMessaging {

    private static HmsMessaging instance;

    private boolean autoInitEnabled;

    public static synchronized HmsMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new HmsMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }
}
