/*
 * Records whether the ad SDK's manager is available, for other code to check before loading ads.
 */
package com.tormetra.publiccode.util;

import android.app.Application;

import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Starts the ad SDK; isInitialized turns true once it is ready to load ads.
 */
public class AdSdkInitializer {
    /**
     * volatile so that a value written on one thread is seen by readers on other threads.
     */
    public static volatile boolean isInitialized;

    public static void init(Application application) {
        // The SDK needs no start-up call of its own here: it is ready once its manager exists.
        isInitialized = TTAdSdk.getAdManager() != null;
    }
}
