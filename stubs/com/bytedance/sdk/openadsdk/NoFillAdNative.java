// Part of the stand-in for the ad SDK com.bytedance.sdk.openadsdk (see TTAdSdk): the loader it hands out.
// No ad is ever filled: each load answers on the main thread, as the SDK does, through the listener's onError.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

class NoFillAdNative implements TTAdNative {

    /** The SDK's "no ad filled" error code. */
    static final int ERROR_NO_AD = 20001;
    static final String MESSAGE_NO_AD = "no ad fill";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener) {
        mainHandler.post(() -> listener.onError(ERROR_NO_AD, MESSAGE_NO_AD));
    }

    @Override
    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        mainHandler.post(() -> listener.onError(ERROR_NO_AD, MESSAGE_NO_AD));
    }

    @Override
    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        mainHandler.post(() -> listener.onError(ERROR_NO_AD, MESSAGE_NO_AD));
    }
}
