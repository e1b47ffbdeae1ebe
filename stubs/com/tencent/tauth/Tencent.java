// Stand-in for com.tencent.tauth.Tencent (QQ sign-in/share SDK). Sign-in services are not rebuilt; the app
// only creates the instance, which keeps its app id.
package com.tencent.tauth;

import android.content.Context;

public class Tencent {

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * Ignores context, which the real SDK uses.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }
}
