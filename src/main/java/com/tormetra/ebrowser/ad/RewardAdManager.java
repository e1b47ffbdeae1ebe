/*
 * Decides for each request whether to play a rewarded video or a full-screen video through the
 * mediation SDK, reports the outcome through a RewardResultCallback, and can lay a skip label over
 * the ad screen the SDK opens. loadAd reads the stored config array and the user's status, then
 * either calls loadRewardAd, which arms a 15 s timeout and hands control to RewardLoadListener and
 * RewardInteractionListener, or calls loadFullScreenAd and answers the callback at once. When an
 * ad is shown, startAwaitingAd opens a 10 s window, and the lifecycle callbacks from
 * registerLifecycle match the next resumed activity against SDK package prefixes and attach the
 * skip view, either at once or after a delay. The flags and callbacks in the fields are shared
 * with the two listener classes and reset through resetState and resetAwaitState. Delayed work is
 * posted to a main-looper handler, and registerLifecycle must have run before an ad shows for the
 * overlay to appear.
 */
package com.tormetra.ebrowser.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.tormetra.ebrowser.R;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.util.AdLoader;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.SearchTracker;

import java.util.Arrays;
import java.util.List;

/**
 * 激励视频广告管理器
 *
 * 功能：
 * - 加载广告（激励视频广告 + 备用全屏广告）
 * - 处理广告结果回调（领取奖励、关闭广告等）
 * - 注册生命周期回调，在广告 Activity 打开后添加跳过按钮
 */
public class RewardAdManager {

    /**
     * 激励结果回调接口
     */
    public interface RewardResultCallback {
        /**
         * The arguments depend on the path. Direct pass-through and load failure send (true,
         * false). A click on the overlay skip sends (rewardGranted, rewardGranted). A close or an
         * SDK skip sends (rewardGranted, true). A video error sends (false, true).
         */
        void onResult(boolean result, boolean rewardGranted);
    }

    // ========== 常量定义 ==========

    private static final long AWAIT_AD_WND_MS = 10000L;
    /**
     * This is the skip-view delay for full-screen ads when standardMode is false. AWAIT_AD_WND_MS
     * above bounds how long after showing an ad an ad activity may resume and still be hooked.
     */
    private static final long INTERSTITIAL_SKIP_DELAY_MS = 10000L;
    /**
     * This is the time from the rewarded-video request until onTimeout falls back to a full-screen
     * ad. An error or a cached video from the SDK cancels it first.
     */
    private static final long REWARD_LOAD_TIMEOUT_MS = 15000L;

    /**
     * It is created lazily in getInstance; the constructor is private.
     */
    private static RewardAdManager instance;
    /**
     * Timeouts and delayed skip attachment are posted here so that they run on the main thread,
     * where views may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 广告 Activity 前缀列表 */
    private final List<String> adActivityPrefixes = Arrays.asList(
            "com.baidu.mobads.sdk.api.",
            "com.qq.e.ads.",
            "com.bytedance.sdk.openadsdk."
    );

    /** 允许挂载跳过按钮的 Activity 前缀列表 */
    private final List<String> adPrefixList = adActivityPrefixes;

    /**
     * The listener classes log under this tag too.
     */
    String TAG = "adutilstest";
    /**
     * deliverPendingReward copies pendingCallback here and then calls resetState(false), which
     * keeps it. The listeners compare it with pendingCallback to tell whether a result was already
     * sent.
     */
    RewardResultCallback lastCallback;
    /**
     * This is the callback of the rewarded request in flight. resetState sets it to null.
     */
    RewardResultCallback pendingCallback;
    /**
     * Only onRewardArrived sets this to true. It is read when the ad closes or is skipped.
     */
    boolean rewardGranted;
    /**
     * This is true from onRewardVideoCached until resetState. deliverPendingReward does nothing
     * while it is false.
     */
    boolean rewardShowing;
    private Activity currentActivity;
    private Runnable skipDelayRunnable;
    /**
     * onTimeout sets this flag and startTimeout clears it. Listener callbacks return early while
     * it is set, so a late SDK event cannot report after the fallback result.
     */
    boolean timedOut;
    private Runnable timeoutRunnable;
    /**
     * loadAd fills this from prefs. Index 4 holds the ad rule, 8 and 12 hold full-screen code ids,
     * 11 holds the reward mode, and 13 holds the skip switch.
     */
    private String[] configArr;
    private View skipButton;
    /**
     * shouldHookActivity sets this flag and attachSkipButtonIfPending consumes it, so each hook
     * attaches the button at most once.
     */
    private boolean skipAttachPending;
    /**
     * startAwaitingAd sets this to true. shouldHookActivity sets it to false on the first matching
     * ad activity or once the deadline has passed.
     */
    private boolean awaitingAdActivity;
    private boolean requestSkipOverlay;
    private long awaitDeadline;
    private long skipDelayMs;
    private FullScreenVideoLoader fullScreenLoader;
    /**
     * loadAd sets this to true only for adType 1 when the user is new or has a low splash count.
     * It gates the skip overlay and picks the full-screen code id.
     */
    boolean standardMode = true;
    /**
     * The value 1 is the only one that can take the standard or blacklist checks in loadAd.
     */
    int adType = 1;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private boolean callbacksRegistered;

    private RewardAdManager() {
    }

    /**
     * 判断 activity 名称是否以任一广告前缀开头
     */
    private boolean isEligibleActivity(String activityName) {
        // A null or empty name is never eligible.
        if (TextUtils.isEmpty(activityName)) {
            return false;
        }
        // adPrefixList refers to the same list as adActivityPrefixes, so any class matched in
        // shouldHookActivity also passes here.
        for (String prefix : adPrefixList) {
            if (activityName.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * Cancelling the delayed runnable keeps an old activity from getting a button later. An
     * attached button and awaitDeadline are left as they are.
     */
    private void resetAwaitState() {
        awaitingAdActivity = false;
        skipAttachPending = false;
        requestSkipOverlay = false;
        skipDelayMs = 0L;
        if (skipDelayRunnable != null) {
            mainHandler.removeCallbacks(skipDelayRunnable);
            skipDelayRunnable = null;
        }
    }

    /**
     * skipDelayMs: 0 means immediate, positive delays showing
     */
    void startAwaitingAd(boolean requestSkipOverlay, long skipDelayMs) {
        // For example, a call at elapsed time 5000 ms sets the deadline to 15000 ms. A resume
        // after that clears the wait instead of hooking.
        awaitingAdActivity = true;
        awaitDeadline = SystemClock.elapsedRealtime() + AWAIT_AD_WND_MS;
        this.requestSkipOverlay = requestSkipOverlay;
        // A negative delay is clamped to 0, which means the button is attached immediately.
        this.skipDelayMs = Math.max(0L, skipDelayMs);
        Log.d(TAG, "Awaiting ad activity, deadline=" + awaitDeadline + ", requestSkipOverlay=" + requestSkipOverlay
                + ", skipDelayMs=" + this.skipDelayMs);
    }

    /**
     * 获取或创建单例实例
     */
    public static RewardAdManager getInstance() {
        // The outer check skips the lock once the instance exists. The inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (RewardAdManager.class) {
                if (instance == null) {
                    instance = new RewardAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * 安全地回调结果，避免空指针异常
     */
    public void notifyCallback(RewardResultCallback callback, boolean result, boolean rewardGranted) {
        if (callback != null) {
            callback.onResult(result, rewardGranted);
        }
    }

    /**
     * 判断用户是否为新用户（2小时内）
     */
    public boolean isNewUser(Context context) {
        long lastInstallTime = AppPrefs.getInstallTime(context);
        // The window is 2*60*60*1000 = 7,200,000 ms. An install one hour and 59 minutes ago counts
        // as new; at exactly two hours the strict greater-than makes it false.
        return lastInstallTime + 2 * 60 * 60 * 1000 > System.currentTimeMillis();
    }

    /**
     * 加载激励视频广告
     */
    private void loadRewardAd(Activity activity, final RewardResultCallback callback) {
        try {
            // Per-request flags are reset before loading so that state from an earlier ad cannot
            // leak into this result.
            pendingCallback = callback;
            lastCallback = null;
            rewardShowing = false;
            rewardGranted = false;
            String codeId = activity.getString(R.string.adv_uuid_2);
            Log.d(TAG, "激励视频加载：" + codeId);
            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
            //前置设置超时，15秒未回调 onRewardVideoCached 则走兜底
            startTimeout(activity, callback);
            // The listener gets the same activity and callback so that its error path can call
            // failRewardAd with them.
            adNative.loadRewardVideoAd(buildRewardSlot(codeId), new RewardLoadListener(this,
                    activity, callback));
        } catch (Throwable e) {
            Log.d(TAG, "加载激励视频异常: " + e.getMessage());
            // Any exception while setting up the load falls back to a full-screen ad and answers
            // the caller with (true, false).
            failRewardAd(activity, callback, "loadRewardAd_error: " + e.getMessage());
            resetState(true);
        }
    }

    /**
     * 加载全屏视频广告
     */
    private void loadFullScreenAd(final Context context) {
        try {
            // The context is cast to Activity. A non-Activity context throws, and the catch at the
            // end only logs, so no ad shows.
            fullScreenLoader = new FullScreenVideoLoader((Activity) context, new TTAdNative.FullScreenVideoAdListener() {
                @Override
                public void onError(int code, String message) {
                    // A load failure is only logged, because callers of this method have already
                    // been answered or are answered separately.
                    Log.d(TAG, "loadGroMore插全屏加载失败"+code+", "+message);
                }

                //加载完成，准备好
                @Override
                public void onFullScreenVideoCached() {
                    // empty
                }

                @Override
                public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                    try {
                        // Logs the eCPM through the loader once the ad object arrives, before
                        // caching finishes.
                        fullScreenLoader.logEcpmInfo(ad);
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }

                //视频缓存完成，在此展示
                @Override
                public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
                    try {
                        // The ad is shown as soon as its video is cached. The interaction listener
                        // is attached right after the show call.
                        ad.showFullScreenVideoAd((Activity) context);
                        ad.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                            @Override
                            public void onAdShow() {
                                try {
                                    MediationBaseManager manager = ad.getMediationManager();
                                    if (manager != null) {
                                        MediationAdEcpmInfo ecpmInfo = manager.getShowEcpm();
                                        if (ecpmInfo != null) {
                                            Log.d(TAG,"插全屏展示："+manager.getShowEcpm().getEcpm());
                                        }
                                    }
                                } catch (Throwable e) {
                                }
                            }

                            @Override
                            public void onAdVideoBarClick() {
                                try{
                                    // Click tracking runs only when recording is enabled. It
                                    // records action 5 and sends a click request tagged with the
                                    // ad platform, the kind of ad and the current adType.
                                    if(AppPrefs.isRecordUserActionEnabled(context)){
                                        AdLoader.recordAction(context,5);
                                        HttpClient2.sendRequest(context, SearchTracker.buildUrl(context,"click")+"&adplatform=gromore&adtype=插全屏"+RewardAdManager.this.adType);
                                    }
                                }catch (Throwable e){
                                }
                            }
                            @Override
                            public void onAdClose() {
                            }

                            @Override
                            public void onVideoComplete() {}

                            @Override
                            public void onSkippedVideo() {
                            }
                        });
                        // The overlay is requested only in standard mode. Even then, a config with
                        // at least 14 entries turns it off unless entry 13 is "1". A null or
                        // shorter config keeps it on.
                        boolean shouldDisplaySkipButton = standardMode;

                        //动态控制显示跳过按钮
                        if (shouldDisplaySkipButton) {
                            boolean shouldDisplay = (configArr == null || configArr.length < 14 || configArr[13].equals("1"));
                            shouldDisplaySkipButton = shouldDisplay;
                            Log.d(TAG,"显示跳过按钮--" + shouldDisplaySkipButton);
                        }
                        // Standard mode attaches the button immediately. Otherwise the overlay
                        // flag is false, so the 10 s delay only takes effect in the Baidu case
                        // decided in shouldHookActivity.
                        long skipDelay = (standardMode) ? 0L : INTERSTITIAL_SKIP_DELAY_MS;
                        startAwaitingAd(shouldDisplaySkipButton, skipDelay);
                    } catch (Throwable e) {
                        Log.d(TAG,"showFullScreenVideoAd 异常: " + e.getMessage());
                    }
                }
            });
            String codeId;
            // For example, adType 1 in standard mode uses configArr[8] when the config has at
            // least 9 entries, and otherwise adv_uuid_10. Every other case uses configArr[12] when
            // there are at least 13 entries, and otherwise adv_uuid_11.
            if (adType != 1 || !standardMode) {
                codeId = (configArr == null || configArr.length < 13) ? context.getString(R.string.adv_uuid_11) : configArr[12];
            }else {
                codeId = (configArr == null || configArr.length < 9) ? context.getString(R.string.adv_uuid_10) : configArr[8];
            }
            Log.d(TAG,"loadGroMore:codeId--" + codeId);
            fullScreenLoader.requestAd(codeId);
        } catch (Throwable e) {
            Log.d(TAG,"loadGroMore 异常: " + e.getMessage());
        }
    }

    /**
     * 启动 skipAttachPending 的延迟或即刻处理流程
     */
    private void scheduleSkipAttach(Activity activity) {
        if (activity == null) return;
        if (!skipAttachPending) return;
        // A delay of zero or less attaches the button at once. A positive delay posts a runnable,
        // which resetAwaitState can cancel.
        if (skipDelayMs <= 0L) {
            attachSkipButtonIfPending(activity);
        } else {
            skipDelayRunnable = () -> {
                // The delayed attach is dropped if the ad activity is already finishing. The
                // runnable clears its own reference either way.
                if (!activity.isFinishing()) {
                    attachSkipButtonIfPending(activity);
                }
                skipDelayRunnable = null;
            };
            mainHandler.postDelayed(skipDelayRunnable, skipDelayMs);
        }
    }

    /**
     * 加载失败时的统一处理：回退到全屏并通知结果、重置状态
     */
    void failRewardAd(Activity activity, RewardResultCallback callback, String reason) {
        Log.d(TAG, "激励视频加载失败：" + reason);
        // Falls back to a full-screen ad and then answers (true, false), so the caller proceeds
        // without a reward. All reward state is cleared, including lastCallback.
        loadFullScreenAd(activity);
        notifyCallback(callback, true, false);
        resetState(true);
    }

    /**
     * 当 rewardShowing 为 true 时, 通知最终结果并重置状态（用于广告关闭或跳过等场景）
     */
    private void deliverPendingReward() {
        // This runs only while a rewarded ad is showing, which keeps a skip on a full-screen ad
        // from sending a second result.
        if (!rewardShowing) return;
        cancelTimeout();
        // The callback is copied into lastCallback before resetState(false) clears
        // pendingCallback, so the listeners can still see which callback was answered.
        lastCallback = pendingCallback;
        notifyCallback(lastCallback, rewardGranted, rewardGranted);
        resetState(false);
    }

    /**
     * 处理用户点击跳过后要执行的逻辑
     */
    private void onSkipClicked(Activity activity) {
        if (activity == null) return;
        Log.d(TAG, "Skip button clicked for activity: " + activity.getClass().getName());
        removeSkipButton(activity);
        try {
            activity.finish();
        } catch (Exception e) {
            // ignore
        } finally {
            // The finally block delivers the result even if finish throws.
            deliverPendingReward();
        }
    }

    /**
     * 判断是否应该对 activity 进行 hook（并决定是否将添加跳过按钮）
     */
    private boolean shouldHookActivity(Activity activity) {
        if (activity == null) return false;
        // Without an active wait window, no activity is hooked.
        if (!awaitingAdActivity) return false;
        String cls = activity.getClass().getName();
        Log.d(TAG, "Awaiting ad activity resumed: " + cls);
        // Once the 10 s window has expired, the wait is cleared, so a later ad activity is
        // ignored.
        if (SystemClock.elapsedRealtime() > awaitDeadline) {
            resetAwaitState();
            return false;
        }
        // 判断是否是需要跳过的广告类型
        boolean isAd = false;
        for (String prefix : adActivityPrefixes) {
            if (cls.startsWith(prefix)) { isAd = true; break; }
        }
        // Only the first resumed activity that matches a prefix is hooked, because the wait flag
        // is cleared here. Non-matching activities, such as the host screen, leave the wait open.
        if (isAd) {
            awaitingAdActivity = false;
            boolean isBaidu = cls.startsWith("com.baidu.mobads.sdk.api.");
            boolean overlayNotRequested = !requestSkipOverlay;
            boolean isNonHomePageAd = adType != 1;
            // For example, a requested overlay always sets this flag. Without a request, it is set
            // only for a Baidu class when adType is not 1. A ByteDance class with adType 2 gets no
            // button.
            skipAttachPending = (requestSkipOverlay || (isBaidu && overlayNotRequested && isNonHomePageAd));
            if (skipAttachPending && !isEligibleActivity(cls)) {
                skipAttachPending = false;
            }
            Log.d(TAG, "Hooking ad activity: " + cls + ", willAttachSkip=" + skipAttachPending
                    + ", isBaidu=" + isBaidu + ", isInterstitial=" + overlayNotRequested + ", isNonHomePage=" + isNonHomePageAd);
            return true;
        }
        Log.d(TAG, "shouldHookActivity false: class=" + cls);
        return false;
    }

    /**
     * 在广告 activity 上添加跳过按钮（如果满足条件）

     */
    private void attachSkipButton(Activity activity) {
        if (activity == null) return;

        String cls = activity.getClass().getName();
        if (!isEligibleActivity(cls)) {
            Log.d(TAG, "attachSkipButton: activity is not eligible, skip: " + cls);
            return;
        }
        // The button goes into the window's content frame. Without a window or content frame,
        // nothing is attached.
        FrameLayout contentFrame = activity.getWindow() != null ? (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content) : null;
        if (contentFrame == null) return;
        // Passing null removes any earlier button whatever its activity, so at most one skip view
        // exists.
        removeSkipButton(null);
        TextView skipView = new TextView(activity);
        skipView.setText("跳过");
        skipView.setTextColor(Color.parseColor("#EEEEEE"));
        skipView.setTextSize(12);
        skipView.setTypeface(Typeface.DEFAULT);
        int horizontalPadding = dpToPx(activity, 10);
        int verticalPadding = dpToPx(activity, 5);
        skipView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#66000000"));
        background.setCornerRadius(dpToPx(activity, 18));
        background.setStroke(dpToPx(activity, 1), Color.parseColor("#33FFFFFF"));
        skipView.setBackground(background);
        skipView.setOnClickListener(v -> onSkipButtonClick(activity, v));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view sits at the bottom-end corner with 10 dp side margins, a 15 dp top margin and a
        // 55 dp bottom margin.
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        int sideMargin = dpToPx(activity, 10);
        layoutParams.setMargins(sideMargin, dpToPx(activity, 15), sideMargin, dpToPx(activity, 55));
        try {
            contentFrame.addView(skipView, layoutParams);
            // The button and activity are recorded only after addView succeeds, so
            // removeSkipButton and onActivityDestroyed match the right activity.
            skipButton = skipView;
            currentActivity = activity;
            Log.d(TAG, "Skip button attached for activity: " + cls);
        } catch (Throwable e) {
            Log.d(TAG, "Failed to add skip button: " + e.getMessage());
        }
    }

        /**
         * 将延迟或即时展示跳过按钮；可能需要给 activity 添加控制按钮

     */
    private void attachSkipButtonIfPending(Activity activity) {
        if (!skipAttachPending) return;
        // The flag is cleared before attaching, so a second resume or a delayed runnable cannot
        // attach a second button.
        skipAttachPending = false;
        attachSkipButton(activity);
    }

    /**
     * 便捷构建 AdSlot（用于注入广告请求与配置）

     */
    private AdSlot buildRewardSlot(String codeId) {
        // Builds a vertical, unmuted slot for the given code id.
        return new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(TTAdConstant.VERTICAL)
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(false)
                        .build())
                .build();
    }

    /**
     * 简单 dp 转 px 工具

     */
    private int dpToPx(Context ctx, float dp) {
        if (ctx == null) return (int) dp;
        try {
            float density = ctx.getResources().getDisplayMetrics().density;
            // For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px. A null context or a
            // failure returns the dp value unscaled.
            return (int) (dp * density + 0.5f);
        } catch (Throwable e) {
            return (int) dp;
        }
    }

    /**
     * 移除跳过按钮（若存在）

     */
    private void removeSkipButton(Activity activityParam) {
        if (skipButton == null) return;
        // Given an activity, only the activity that holds the button can remove it. Null removes
        // whatever button exists.
        if (activityParam != null) {
            if (activityParam != currentActivity) return;
        }
        ViewGroup parent = (ViewGroup) skipButton.getParent();
        if (parent != null) parent.removeView(skipButton);
        Log.d(TAG, "Skip button removed for activity: " + (currentActivity != null ? currentActivity.getClass().getName() : "null"));
        skipButton = null;
        currentActivity = null;
    }

    /**
     * 跳过按钮点击事件的代理方法

     */
    private void onSkipButtonClick(Activity activity, View v) {
        onSkipClicked(activity);
    }

    /**
     * 超时发生时的处理：失败降级到全屏并回调

     */
    private void onTimeout(Context context, RewardResultCallback callback) {
        // The flag is set before the fallback so that any SDK callback arriving later returns
        // early.
        timedOut = true;
        failRewardAd((Activity) context, callback, "timeout");
    }

    /**
     * 启动限时回调（在配置的超时毫秒后触发 timeout 回调）

     */
    private void startTimeout(Context context, RewardResultCallback callback) {
        // Any earlier timeout is replaced and timedOut is cleared. The runnable keeps this
        // request's context and callback.
        cancelTimeout();
        timedOut = false;
        timeoutRunnable = () -> onTimeout(context, callback);
        mainHandler.postDelayed(timeoutRunnable, REWARD_LOAD_TIMEOUT_MS);
    }

    /**
     * 取消已存在的超时 Runnable

     */
    void cancelTimeout() {
        if (timeoutRunnable != null) {
            mainHandler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
    }

    /**
     * 重置内部状态，根据参数决定是否清除 lastCallback

     */
    void resetState(boolean clearLast) {
        // Clearing the flags and the timeout leaves the manager ready for the next loadAd.
        // clearLast is false only from deliverPendingReward.
        rewardShowing = false;
        rewardGranted = false;
        pendingCallback = null;
        if (clearLast) {
            lastCallback = null;
        }
        cancelTimeout();
    }

    /**
     * 根据广告判断策略与配置，决定使用哪种广告（激励 / 全屏）并发起加载

     */
    public void loadAd(Context context, int newAdType, final RewardResultCallback callback) {
        // The splash count is recorded before it is read further down.
        AppPrefs.recordSplashCount(context);
        configArr = AppPrefs.getSccConfig(context);
        // A null config or one with fewer than 5 entries gives an empty rule, which matches
        // neither "5" nor "3".
        String adRule = (configArr != null && configArr.length > 4) ? configArr[4] : "";
        adType = newAdType;
        if (adType == 1) {
            // Blacklisted users get an immediate (true, false) and no ad.
            if (AppPrefs.isWyBlack(context)) {
                notifyCallback(callback, true, false);
                return;
            }
            // 安装2小时内或打开次数<=3的用户给标准跳过按钮
            boolean newUser = isNewUser(context);
            long splashCnt = AppPrefs.getSplashCount(context);
            boolean standard = newUser || splashCnt <= 3;
            standardMode = standard;
            // For example, adType 1, installed 3 hours ago, splash count 2: the user is standard,
            // and with rule "5" the request ends here with (true, false) and no ad.
            if ("5".equals(adRule)) {
                // 5：标准用户直接放行
                if (standard) {
                    notifyCallback(callback, true, false);
                    return;
                }
            }
        } else {
            standardMode = false;
        }
        // A config with fewer than 12 entries defaults to "0". A non-numeric value also parses as
        // 0, which means full-screen.
        String rewardConfig = (configArr != null && configArr.length >= 12) ? configArr[11] : "0";
        int rewardVideoConfig;
        try {
            rewardVideoConfig = Integer.parseInt(rewardConfig);
        } catch (Exception e) {
            rewardVideoConfig = 0;
        }
        Log.d(TAG,"广告参数：adType--" + adType + ",configArr[4]--" + adRule + ",rewardVideoConfig--" + rewardVideoConfig + ",_isStandard--" + standardMode);
        boolean useFullScreen;

        // 0 means full-screen and 2 means rewarded. Any other value, such as 1, chooses
        // full-screen only when adType is at most 1 and the rule is not "3". So 1 with rule "3"
        // and adType 1 gives a rewarded video, and adType 2 also gives a rewarded video.
        if (rewardVideoConfig == 0) {
            useFullScreen = true;
        } else {
            if (rewardVideoConfig == 2) {
                useFullScreen = false;
            } else {
                useFullScreen = (adType <= 1 && !"3".equals(adRule));
            }
        }
        // The rewarded path answers later through the listeners or the timeout. The full-screen
        // path answers (true, false) at once while its ad loads in the background.
        if (!useFullScreen) {
            loadRewardAd((Activity) context, callback);
        } else {
            loadFullScreenAd(context);
            //直接放行
            notifyCallback(callback, true, false);
        }
    }

    /**
     * 注册 Activity 生命周期回调，用于在广告容器打开时自动添加跳过按钮（仅注册一次）

     */
    public void registerLifecycle(Application app) {
        if (app == null) return;
        // Callbacks are registered once for the process. A null app is ignored.
        if (callbacksRegistered) return;
        lifecycleCallbacks = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "Activity resumed: " + activity.getClass().getName());
                if (shouldHookActivity(activity)) {
                    // Only an activity accepted by shouldHookActivity gets an immediate or delayed
                    // skip attach.
                    scheduleSkipAttach(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "Activity destroyed: " + activity.getClass().getName());
                // Cleanup runs only for the activity that carries the button. resetAwaitState then
                // cancels any delayed attach still queued.
                if (activity == currentActivity) {
                    removeSkipButton(activity);
                    resetAwaitState();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "Activity paused: " + activity.getClass().getName());
                 // 暂停时不做操作
            }

        };
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        callbacksRegistered = true;
    }


    /**
     * 空壳的生命周期适配器，供覆盖具体方法使用
     */
    private static abstract class ActivityLifecycleAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { /* 空实现 */ }

        @Override
        public void onActivityStarted(Activity activity) { /* 空实现 */ }

        @Override
        public void onActivityStopped(Activity activity) { /* 空实现 */ }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /* 空实现 */ }
    }
}
