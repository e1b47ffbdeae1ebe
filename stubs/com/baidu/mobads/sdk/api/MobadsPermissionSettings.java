// Stand-in for com.baidu.mobads.sdk.api.MobadsPermissionSettings (an ad SDK's privacy switches). Ads are not
// rebuilt and no ad is ever requested, so the switches are only kept.
package com.baidu.mobads.sdk.api;

public class MobadsPermissionSettings {

    private static boolean permissionRunningApp;
    private static boolean permissionAppUpdate;
    private static boolean permissionAppList;

    public static void setPermissionRunningApp(boolean allowed) {
        permissionRunningApp = allowed;
    }

    public static void setPermissionAppUpdate(boolean allowed) {
        permissionAppUpdate = allowed;
    }

    public static void setPermissionAppList(boolean allowed) {
        permissionAppList = allowed;
    }
}
