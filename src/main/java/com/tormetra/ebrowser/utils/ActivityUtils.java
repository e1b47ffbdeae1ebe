/*
 * Keeps a list of live activities, fed by lifecycle callbacks once trackActivities has run, so
 * finishActivities can close the secondary screens. Builds the device and oaid query text appended
 * to the start-up config request. requestUrl runs a GET on a shared executor, trying the saved
 * domain first and then each entry of validDomains, and hands the first body that arrives to the
 * callback.
 */
package com.tormetra.ebrowser.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.SplashActivity;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.publiccode.util.AppPrefs;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Server requests of the start-up path and helpers to close screens.
 */
public class ActivityUtils {

    // 服务端域名；getValidDomain 未保存时用第一个
    public static String[] validDomains = new String[]{"https://as.example"};

    /**
     * Shared between the main thread's lifecycle callbacks and finishActivities, so every access
     * locks the list itself.
     */
    private static final List<Activity> liveActivities = new ArrayList<>();
    private static boolean tracking;

    /**
     * Starts keeping the list of live activities that finishActivities closes.
     */
    static synchronized void trackActivities(Application application) {
        if (tracking) {
            return;
        }
        tracking = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (liveActivities) {
                    liveActivities.add(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (liveActivities) {
                    liveActivities.remove(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Closes the open secondary screens: every live activity except the start-up screen and the
     * browser itself.
     */
    public static void finishActivities(Context context) {
        List<Activity> copy;
        synchronized (liveActivities) {
            // Working on a copy lets lifecycle callbacks add or remove activities while the loop
            // calls finish().
            copy = new ArrayList<>(liveActivities);
        }
        for (Activity activity : copy) {
            if (!(activity instanceof BrowserActivity) && !(activity instanceof SplashActivity)
                    && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    // 关闭以 requestCode 启动的界面
    public static void finishActivity(Activity activity, int requestCode) {
        // Closes an activity this one started with startActivityForResult using that request code.
        activity.finishActivity(requestCode);
    }

    // 设备参数，拼接到配置请求的地址后
    public static String getDeviceParam(Context context) {
        // Each value is URL-encoded, so a model "ABC 12" is sent as "ABC+12"; the SDK number needs
        // no encoding.
        return "&brand=" + encode(Build.BRAND) + "&model=" + encode(Build.MODEL)
                + "&osversion=" + encode(Build.VERSION.RELEASE) + "&sdk=" + Build.VERSION.SDK_INT;
    }

    // 启动页配置请求的附加参数：设备参数和 oaid
    public static String getExtraParams(Activity activity) {
        return getDeviceParam(activity) + "&oaid=" + encode(AppPrefs.getDeviceOaid(activity));
    }

    /**
     * A null value turns into an empty parameter, and an encoding failure also gives an empty
     * string instead of an exception.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * GETs path (starting with "/") from the saved server domain, then from the other known
     * domains until one answers; the body goes to callback on a background thread. Nothing is
     * delivered when no domain answers.
     */
    public static void requestUrl(final String path, final ResultCallback callback) {
        ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The saved domain goes first so the one that last worked is tried before the
                // others.
                List<String> domains = new ArrayList<>();
                try {
                    // If reading the saved domain fails, the request simply starts with
                    // validDomains.
                    domains.add(SettingsStore.getInstance().getValidDomain());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                for (String domain : validDomains) {
                    // contains() removes duplicates, so a saved domain that is also in
                    // validDomains is tried once, not twice.
                    if (!domains.contains(domain)) {
                        domains.add(domain);
                    }
                }
                for (String domain : domains) {
                    try {
                        String body = HttpUtils.get(domain + path);
                        // The first domain that answers ends the loop; an IOException moves on to
                        // the next domain, and the callback runs on the executor thread, not the
                        // main thread.
                        callback.onResult(body);
                        return;
                    } catch (IOException e) {
                        Logger.e("ActivityUtils", "request failed: " + domain + " " + e);
                    }
                }
            }
        });
    }
}
