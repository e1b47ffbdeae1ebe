/*
 * Runs start-up work with the application context: activity tracking when that context is an
 * Application, then the server config fetch, which runs either way.
 */
package com.tormetra.ebrowser.utils;

import android.app.Application;
import android.content.Context;

/**
 * Start-up work that runs once the splash screen has storage paths and permissions settled.
 */
public class AppInitializer {

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            // trackActivities ignores repeated calls, so calling init more than once does not
            // register the callbacks twice.
            ActivityUtils.trackActivities((Application) app);
        }
        // 拉取服务端配置（站点、审核状态、资源包、拦截规则）
        ServerConfigLoader.fetchConfig(app);
    }
}
