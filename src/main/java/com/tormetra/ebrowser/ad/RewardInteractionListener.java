/*
 * Receives the SDK's playback events for one shown rewarded video and turns them into a result for
 * the manager's pendingCallback. It reaches shared state through loadListener.manager:
 * onRewardArrived sets rewardGranted, and a close, skip or video error reports through
 * notifyCallback and then calls resetState(true). The close, error, reward and skip handlers
 * return early once the manager's timedOut flag is set, because the timeout path already answered
 * with a fallback.
 */
package com.tormetra.ebrowser.ad;

import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.util.AdLoader;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.SearchTracker;

/** 激励视频交互监听器 */
class RewardInteractionListener implements TTRewardVideoAd.RewardAdInteractionListener {
    /**
     * The ad whose mediation manager supplies the eCPM logged on show.
     */
    final TTRewardVideoAd ad;
    final RewardLoadListener loadListener;

    RewardInteractionListener(RewardLoadListener loadListener, TTRewardVideoAd ad) {
        this.loadListener = loadListener;
        this.ad = ad;
    }

    @Override
    public void onAdShow() {
        try {
            MediationBaseManager manager = ad.getMediationManager();
            // The eCPM info is checked for null before it is read.
            if (manager != null && manager.getShowEcpm() != null) {
                MediationAdEcpmInfo ecpmInfo = manager.getShowEcpm();
                Log.d(loadListener.manager.TAG, "\u6fc0\u52b1\u89c6\u9891show--ecpm\uff1a" + ecpmInfo.getEcpm() + "--sdkName\uff1a" + ecpmInfo.getSdkName() + "--slotId\uff1a" + ecpmInfo.getSlotId());
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdVideoBarClick() {
        try {
            // Click tracking matches the full-screen path, with the request tagged as a rewarded
            // video.
            if (AppPrefs.isRecordUserActionEnabled(loadListener.activity)) {
                AdLoader.recordAction(loadListener.activity, 5);
                HttpClient2.sendRequest(loadListener.activity, SearchTracker.buildUrl(loadListener.activity, "click") + "&adplatform=gromore&adtype=\u6fc0\u52b1\u89c6\u9891" + loadListener.manager.adType);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void onAdClose() {
        if (loadListener.manager.timedOut) {
            return;
        }
        // If deliverPendingReward already recorded this callback as answered, the state is only
        // reset, without notifying again.
        if (loadListener.manager.lastCallback != null && loadListener.manager.pendingCallback == loadListener.manager.lastCallback) {
            loadListener.manager.resetState(true);
            return;
        }
        // The second argument is always true here and the first reports whether a reward arrived.
        // For example, a close before any reward sends (false, true) and the event "rewardNo".
        loadListener.manager.notifyCallback(loadListener.manager.pendingCallback, loadListener.manager.rewardGranted, true);
        ErrorReporter.reportEvent(loadListener.activity, "video_click", loadListener.manager.rewardGranted ? "rewardYes" : "rewardNo");
        loadListener.manager.resetState(true);
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onVideoError() {
        if (loadListener.manager.timedOut) {
            return;
        }
        loadListener.manager.cancelTimeout();
        // A playback error answers (false, true), with no fallback ad.
        loadListener.manager.notifyCallback(loadListener.manager.pendingCallback, false, true);
        loadListener.manager.resetState(true);
    }

    @Override
    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
    }

    @Override
    public void onRewardArrived(boolean rewardVerify, int rewardType, Bundle extraInfo) {
        if (loadListener.manager.timedOut) {
            return;
        }
        // This only marks the reward. The caller learns of it when the ad closes or is skipped.
        loadListener.manager.rewardGranted = true;
    }

    @Override
    public void onSkippedVideo() {
        if (loadListener.manager.timedOut) {
            return;
        }
        // The timeout is cancelled before reporting so that it cannot fire a fallback after this
        // result.
        loadListener.manager.cancelTimeout();
        if (loadListener.manager.lastCallback != null && loadListener.manager.pendingCallback == loadListener.manager.lastCallback) {
            loadListener.manager.resetState(true);
            return;
        }
        loadListener.manager.notifyCallback(loadListener.manager.pendingCallback, loadListener.manager.rewardGranted, true);
        ErrorReporter.reportEvent(loadListener.activity, "video_click", loadListener.manager.rewardGranted ? "rewardYes" : "rewardNo");
        loadListener.manager.resetState(true);
    }
}
