/*
 * Handles the load outcome of one rewarded-video request started by loadRewardAd, holding that
 * request's activity and callback. Errors fall back through failRewardAd. A cached video is shown,
 * given a RewardInteractionListener, and starts the manager's wait for the ad activity. Both paths
 * do nothing once the timeout has fired, and otherwise cancel it first.
 */
package com.tormetra.ebrowser.ad;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

/** 激励视频加载监听器 */
class RewardLoadListener implements TTAdNative.RewardVideoAdListener {
    final RewardAdManager manager;
    final Activity activity;
    final RewardAdManager.RewardResultCallback callback;

    RewardLoadListener(RewardAdManager manager, Activity activity, RewardAdManager.RewardResultCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onError(int code, String message) {
        if (manager.timedOut) {
            return;
        }
        manager.cancelTimeout();
        manager.failRewardAd(activity, callback, message + "_" + code);
    }

    @Override
    public void onRewardVideoCached(TTRewardVideoAd ad) {
        if (manager.timedOut) {
            return;
        }
        manager.cancelTimeout();
        try {
            // The flag is set before showing so that a click on the overlay skip can deliver the
            // result through deliverPendingReward.
            manager.rewardShowing = true;
            ad.showRewardVideoAd(activity);
            ad.setRewardAdInteractionListener(new RewardInteractionListener(this, ad));
            // The overlay is requested only in standard mode, with no delay.
            manager.startAwaitingAd(manager.standardMode, 0L);
        } catch (Throwable e) {
            Log.d(manager.TAG, "\u5c55\u793a\u6fc0\u52b1\u89c6\u9891\u5931\u8d25: " + e.getMessage());
            manager.failRewardAd(activity, callback, "showRewardVideoAd_error: " + e.getMessage());
            manager.resetState(true);
        }
    }

    @Override
    public void onRewardVideoCached() {
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
    }
}
