// Stand-in for com.tencent.bugly.crashreport.CrashReport (crash reporting). The real SDK (Maven Central
// com.tencent.bugly:crashreport:4.1.9.3) replaces the default uncaught-exception handler, which ends the
// process (Process.killProcess, System.exit) after a crash, and uploads to the vendor's server; crash
// reporting is not rebuilt, so init keeps the settings and does nothing else.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private static boolean initialized;

    public static class UserStrategy {

        private String appChannel;

        public UserStrategy(Context context) {
        }

        public UserStrategy setAppChannel(String appChannel) {
            this.appChannel = appChannel;
            return this;
        }
    }

    /**
     * The arguments are not kept and only the flag is set, whereas the real SDK registers with the
     * given appId.
     */
    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        initialized = true;
    }
}
