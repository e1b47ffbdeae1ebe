/*
 * The main browser screen: it hands its lifecycle callbacks and its key, touch, permission and
 * activity-result events to a Controller built in createController, which is paired with a
 * PhoneUiController. In onCreate it first checks whether the browser has already been opened. If
 * not, it forwards any incoming URL to SplashActivity and finishes before anything else is set up.
 * Rating and feedback prompts are driven by launch counters, stored dates and a comment state kept
 * in SettingsStore and ConfigPrefs. When storage permission changes, in onResume, onActivityResult
 * or onPermissionsGranted, the shared storage paths and database helpers are rebuilt and the
 * controller is restarted. EventBus subscriptions are registered in onStart and removed in
 * onDestroy.
 */
package com.tormetra.ebrowser;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import cn.jzvd.Jzvd;

import com.cy.browser.push.PushReporter;
import com.google.android.exoplayer2.util.VideoCacheRoot;
import com.google.android.exoplayer2.util.PathProvider;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.hms.push.HmsMessaging;
import com.tormetra.ebrowser.ad.RewardAdManager;
import com.tormetra.ebrowser.callback.ReadModeUtil;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.core.controller.ActivityEventListener;
import com.tormetra.ebrowser.core.controller.Controller;
import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.database.DatabaseHelper;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.event.ImageNoticeEvent;
import com.tormetra.ebrowser.event.MessageEvent;
import com.tormetra.ebrowser.event.WebPageInfo;
import com.tormetra.ebrowser.fragment.HomeFragment;
import com.tormetra.ebrowser.utils.CallbackHub;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.utils.StorageUtils;
import com.tormetra.ebrowser.view.dialog.ActionSheetDialog;
import com.tormetra.ebrowser.view.dialog.ConfirmDialog;
import com.tormetra.ebrowser.view.dialog.ConfirmDialog2;
import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;
import com.tormetra.ebrowser.webViewVideo.WebVideoUtils;
import com.tormetra.publiccode.dao.HitDbManager;
import com.tormetra.publiccode.dao.HitDbHelper;
import com.tormetra.publiccode.interfaces.ResultCallback;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.noveltranscode.db.NovelDbHelper;
import com.tormetra.publiccode.noveltranscode.db.NovelDbManager;
import com.tormetra.publiccode.util.AdLoader;
import com.tormetra.publiccode.util.AdSdkInitializer;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.ConfigHolder;
import com.tormetra.publiccode.util.DensityUtils;
import com.tormetra.publiccode.util.PermissionRequest;
import com.tormetra.publiccode.util.RatingUtils;
import com.tormetra.publiccode.util.SearchTracker;
import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.view.PermissionDialog;
import com.tormetra.publiccode.widget.CacheSeekBar;
import com.popapkPlugin.popup.PopupDialog;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.adblockplus.libadblockplus.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

import shared.lib.core.config.PathConfig;
import shared.lib.core.db.SharedDbHelper;
import shared.lib.core.db.SharedDbManager;

/**
 * Acts as the EasyPermissions callback for request codes 5000, 5005, 5006 and 5007, and as the
 * HomeFragment callback that opens a chosen URL in the current tab.
 */
public class BrowserActivity extends UmengStatisticsBaseActivity implements EasyPermissions.PermissionCallbacks, HomeFragment.HomeCallback {
    /**
     * Static handles assigned in onCreate by initTencentSdk and registerWxApi, so they can be
     * reached without a reference to this activity.
     */
    public static Tencent tencentApi;
    public static IWXAPI wxApi;
    /**
     * Declared as the listener interface but always holds the Controller returned by
     * createController; onFloatViewClick casts it back to Controller.
     */
    private ActivityEventListener browserController;
    /**
     * Assigned as a side effect of createController, so it is null until browserController has
     * been created in onCreate.
     */
    private PhoneUiController uiController;
    private PermissionDialog progressDialog;
    private ConfirmDialog2 loadingDialog;
    private ConfirmDialog commentDialog;
    /**
     * Set when the comment dialog is shown in this launch; checkRatingAndFeedback reads it so the
     * feedback dialog can't appear in the same onCreate.
     */
    private boolean commentShown = false;
    private ActionSheetDialog feedbackDialog;

    /**
     * True only on the first run counted by the new-run counter, when the comment state is nonzero
     * and more than 4 total launches are stored. Example: new-run count 1, state 1 and 5 launches
     * gives true; 4 launches gives false.
     */
    private boolean isEligibleForRating() {
        int state = SettingsStore.getInstance().getMarketCommentState();
        long runCount = SettingsStore.getInstance().getAppNewRunNumber();
        int versionCode = getVersionCode();
        // On that first counted run, the current version code is stored so that
        // checkVersionUpgrade has a baseline to compare against.
        if (runCount == 1) {
            ConfigPrefs.setVersionCode(this, versionCode);
        }
        long launches = SettingsStore.getInstance().getAppRunNumber();
        return runCount == 1 && state != 0 && launches > 4;
    }

    private void registerWxApi() {
        wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_appid), true);
        wxApi.registerApp(getString(R.string.weixin_appid));
    }

    /**
     * Despite its name, this measures time since the feedback dialog last stored its date, because
     * showFeedbackDialog is the only place here that writes that date.
     */
    private boolean isInstalledOverThirtyDays() {
        String dateStr = ConfigPrefs.getCommentDate(this);
        // The string "0" means no date has been stored yet, so the 30-day window has not started.
        if (dateStr.equals("0")) {
            return false;
        } else {
            return ToastUtil.daysSince(dateStr) > 30;
        }
    }

    /**
     * Builds a non-cancelable two-button sheet; both buttons set the comment state to 3, which
     * keeps the state < 2 test in checkRatingAndFeedback from passing again.
     */
    private void showFeedbackDialog() {
        // The timestamp is written before the dialog shows, which starts the 30-day window read by
        // isInstalledOverThirtyDays.
        ConfigPrefs.setCommentDate(this, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        feedbackDialog = new ActionSheetDialog(this, new ActionSheetDialog.ActionListener() {
            @Override
            public void onFirstAction() {
                SettingsStore.getInstance().setMarketCommentState(3);
                Intent feedbackIntent = new Intent(BrowserActivity.this, FeedbackActivity.class);
                startActivity(feedbackIntent);
            }

            @Override
            public void onSecondAction() {
                SettingsStore.getInstance().setMarketCommentState(3);
                try {
                    // Opens the store listing for this package through a market: URI; if starting
                    // it throws, the exception is printed and the dialog simply closes.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                    rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(rateIntent);
                    RatingUtils.openRatingPage(BrowserActivity.this);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void close() {
            }
        }, R.style.CommonDialog);

        feedbackDialog.setMessage("365度打滚求好评，我们会不断进步的，如果您对此版本有任何意见，可以吐槽我们~~");
        feedbackDialog.setCancelText("我要吐槽");
        feedbackDialog.setConfirmText("马上去评分");
        // With cancel disabled, back or an outside touch won't dismiss it; only one of the two
        // actions or close ends it.
        feedbackDialog.setCancelable(false);
        feedbackDialog.show();
        feedbackDialog.showOverlay();
        feedbackDialog.adjustTitlePadding();
    }

    /**
     * Moves the comment state to 1 when isEligibleForRating passes; this also runs that method's
     * side effect of storing the version code on the first counted run.
     */
    private void recordRatingEligibility() {
        if (isEligibleForRating()) {
            SettingsStore.getInstance().setMarketCommentState(1);
        }
    }

    /**
     * Compares the stored version code with the installed one. A newer version with a nonzero
     * state sets state 2, which blocks the feedback dialog. Once the feedback dialog date is more
     * than 30 days old, that same upgrade resets the counters and sets state back to 1.
     */
    private void checkVersionUpgrade() {
        int savedVersion = ConfigPrefs.getVersionCode(this);
        int currentVersion = getVersionCode();
        // A saved value of 0 means no baseline exists, so it is never treated as an upgrade.
        // Example: saved 40 and current 41 gives true; saved 0 and current 41 gives false.
        boolean versionChanged = savedVersion != 0 && currentVersion > savedVersion;

        int state = SettingsStore.getInstance().getMarketCommentState();
        // State 0 is left untouched, so a state never raised above 0 stays there across upgrades.
        if (versionChanged && state != 0) {
            SettingsStore.getInstance().setMarketCommentState(2);
        }

        // Without a stored feedback date older than 30 days, the upgrade is not committed: the
        // saved version stays unchanged and the comparison repeats on each launch.
        if (!isInstalledOverThirtyDays()) return;

        // Saving the new version ends versionChanged for later launches, and resetting the new-run
        // counter restarts the count that checkRatingAndFeedback tests against 5, 10 and 15.
        if (versionChanged) {
            ConfigPrefs.setVersionCode(this, currentVersion);
            SettingsStore.getInstance().resetAppNewRunNumber();
            SettingsStore.getInstance().setMarketCommentState(1);
        }
    }

    /**
     * Shows the comment prompt only when no comment is recorded, the session counter equals
     * exactly 2 and shouldShowCommentPrompt allows it by the spacing rules.
     */
    private void showCommentDialog() {
        int sessionCount = ConfigPrefs.getRunNumNight(this);
        if (ConfigPrefs.getHasComment(this)) {
            return;
        }
        boolean show = shouldShowCommentPrompt();
        // Both conditions must hold: for example, a session count of 3 or an interval not yet
        // passed skips the dialog entirely.
        if (sessionCount == 2 && show) {
            commentShown = true;
            ConfigPrefs.setCommentDateNight(this, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // The counter is moved to 1000 so that the same value no longer matches 2, and the
            // times counter is raised, which makes the next prompt wait longer.
            ConfigPrefs.setRunNumNight(this, 1000);
            ConfigPrefs.incrementDialogTimes(this);

            commentDialog = new ConfirmDialog(this, new ConfirmDialog.ConfirmListener() {
                @Override
                public void onLeft() {
                    DisplayUtils.reportEvent("no_comment");
                    // Declining stores false, so the early return at the top does not block later
                    // prompts; they remain gated only by the session count and interval.
                    ConfigPrefs.setHasComment(BrowserActivity.this, false);
                }

                @Override
                public void onRight() {
                    ConfigPrefs.setHasComment(BrowserActivity.this, true);
                    try {
                        DisplayUtils.reportEvent("comment");
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(rateIntent);
                        RatingUtils.openRatingPage(BrowserActivity.this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, R.style.CommonDialog);

            commentDialog.setMessage("给五星10分好评，解锁" + DisplayUtils.getVipCount(BrowserActivity.this) + "全部VIP功能");
            commentDialog.setLeftText("不评以后花钱买");
            commentDialog.setRightText("去评分免费解锁");
            commentDialog.setCancelable(false);
            commentDialog.show();
        }
    }

    /**
     * Registers the single listener held by ConfigHolder; only results 1 and -1 have handlers, and
     * every other value is ignored.
     */
    private void setupLoadingListener() {
        ConfigHolder.getInstance().setListener(new ResultCallback() {
            @Override
            public void onResult(int result) {
                switch (result) {
                    case 1:
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, 1000);
                        break;
                    // On -1 the controller's low-memory handling runs first, and then the
                    // permission-style dialog appears 500 ms later on a Handler for the current
                    // thread's looper.
                    case -1:
                        browserController.onLowMemory();
                        // Handler() with no argument binds to the calling thread's looper, so this
                        // callback has to arrive on a thread that has one, such as the main
                        // thread.
                        new Handler().postDelayed(() -> showProgressDialog(), 500);
                        break;
                    default:
                        break;
                }
            }

            private void showProgressDialog() {
                // Guards against stacking dialogs: a new one is built only when there is no dialog
                // or the previous one is no longer showing.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    PermissionDialog.DialogBuilder builder = new PermissionDialog.DialogBuilder(BrowserActivity.this);
                    builder.setStyle(1);
                    progressDialog = builder.create();
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Stores the instance in the static tencentApi, keyed by the package_name string resource.
     */
    private void initTencentSdk() {
        tencentApi = Tencent.createInstance(getString(R.string.package_name), getApplicationContext());
    }

    /**
     * Stores the display's pixel width and height in ConfigPrefs for other parts of the app to
     * read.
     */
    private void saveScreenSize() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenHeight = outMetrics.heightPixels;
        int screenWidth = outMetrics.widthPixels;
        ConfigPrefs.setSysWidth(this, screenWidth);
        ConfigPrefs.setSysHeight(this, screenHeight);
    }

    /**
     * Picks the video cache folder, clears any recorded seek-bar cache ranges and hands the folder
     * to the VideoCacheRoot singleton through a PathProvider.
     */
    private void initVideoCache() {
        DisplayUtils.initDirs(this);

        String cacheDir;
        try {
            // Without external storage getExternalCacheDir() is null and getPath() throws, so the
            // internal cache is used.
            cacheDir = getExternalCacheDir().getPath() + "/video";
        } catch (Exception e) {
            cacheDir = getCacheDir() + "/video";
        }

        // The static range map is cleared on each call, so cached-range marks left from a previous
        // activity instance are discarded.
        HashMap<String, HashSet<Integer>> ranges = CacheSeekBar.cacheRanges;
        if (ranges != null) {
            ranges.clear();
        }
        StorageUtils.ensureDirectory(cacheDir);

        // The anonymous PathProvider needs an effectively final variable, so the chosen path is
        // copied here; it returns the same folder for as long as that provider stays installed.
        final String finalCacheDir = cacheDir;
        VideoCacheRoot proxy = VideoCacheRoot.getInstance();
        proxy.setPathProvider(new PathProvider() {
            @Override
            public String getPath() {
                return finalCacheDir;
            }
        });
    }

    /**
     * Does nothing unless the push-notice preference is on. Otherwise it enables at most one
     * vendor push SDK, chosen by device type, and any exception from those SDKs is printed and
     * swallowed.
     */
    private void registerPushService() {
        if (!ConfigPrefs.getShowPushNotice(this)) {
            return;
        }
        try {
            // The branches are checked in order, so a device matching an earlier check never
            // reaches a later one; a device matching none gets no push registration.
            if (AppConfig.isHuaweiDevice()) {
                HmsMessaging.getInstance(this).setAutoInitEnabled(true);
            } else if (AppConfig.isXiaomiDevice()) {
                MiPushClient.registerPush(this, getString(R.string.APP_ID), getString(R.string.APP_KEY));
            } else if (AppConfig.isVivoDevice()) {
                if (PushClient.getInstance(this).isSupport()) {
                    PushClient.getInstance(this).initialize();
                    PushClient.getInstance(this).turnOnPush(new IPushActionListener() {
                        @Override
                        public void onStateChanged(int state) {
                            onPushTurnedOn(state);
                        }
                    });
                }
            } else if (AppConfig.isOppoDevice() && HeytapPushManager.isSupportPush(this)) {
                HeytapPushManager.register(this, getString(R.string.APP_KEY_OPPO), getString(R.string.APP_SECRET_OPPO), new ICallBackResultService() {
                    @Override
                    public void onRegister(int responseCode, String registerId) {
                        String message = "onRegister：" + responseCode + "_" + registerId;
                        // A successful registration sends the registration id and the stored push
                        // city to PushReporter with the constant 4; the response code is not
                        // checked first.
                        PushReporter.report(com.tormetra.publiccode.util.ConfigPrefs.getPushCity(BrowserApplication.appContext), registerId, 4);
                    }

                    @Override
                    public void onUnRegister(int responseCode) {
                    }

                    @Override
                    public void onSetPushTime(int responseCode, String pushTime) {
                    }

                    @Override
                    public void onGetPushStatus(int responseCode, int status) {
                    }

                    @Override
                    public void onGetNotificationStatus(int responseCode, int status) {
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPushTurnedOn(int state) {
        String message = "turnOnPush：" + state;
        if (state == 0) {
            String regId = " regId= " + PushClient.getInstance(this).getRegId();
        }
    }

    /**
     * The first two prompts (times 0 or 1) are always allowed. After that, more than 1.54 days
     * must pass for the third prompt, 3.54 for the fourth and 7.54 for every later one. Example:
     * times 3, last prompt 2 days ago gives 2 > 3.54, which is false.
     */
    private boolean shouldShowCommentPrompt() {
        int times = ConfigPrefs.getDialogTimes(this);
        boolean shouldShow = true;
        if (times == 0 || times == 1) {
            shouldShow = true;
        } else {
            double interval;
            switch (times) {
                case 2:
                    interval = 1.54;
                    break;
                case 3:
                    interval = 3.54;
                    break;
                default:
                    interval = 7.54;
                    break;
            }

            String lastDate = ConfigPrefs.getCommentDateNight(this);
            // With no stored prompt date ("0"), the interval can't be measured, so the prompt is
            // allowed.
            if (lastDate.equals("0")) {
                shouldShow = true;
            } else {
                double daysDiff = DisplayUtils.daysSinceDouble(lastDate);
                shouldShow = daysDiff > interval;
            }
        }
        return shouldShow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application keeps a reference to this instance, and it is set before super.onCreate
        // so it is already present while the base class initializes.
        BrowserApplication.getInstance().browserActivity = this;
        // The no-title feature has to be requested before any content view is installed, which is
        // why it comes before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initVideoCache();

        // When the browser has not been marked as opened, this launch only relays the incoming URL
        // to SplashActivity and ends.
        if (!AppConfig.browserOpened) {
            Intent splashIntent = new Intent(this, SplashActivity.class);
            Intent intent = getIntent();
            if (intent != null) {
                // A link another app opens comes as the intent's data.
                String url = intent.getStringExtra("url") != null ? intent.getStringExtra("url") : intent.getDataString();
                if (!TextUtils.isEmpty(url)) {
                    if (!url.contains("://")) {
                        url = "http://" + url;
                    }
                    splashIntent.putExtra("url", url);
                }
            }
            WebUtils.startActivitySafely(BrowserActivity.this, splashIntent);
            // finish() plus return means none of the controller setup below runs for this
            // instance.
            finish();
            return;
        }

        // Clears the flag that onWindowFocusChanged uses, so the first focus after each onCreate
        // records the screen width instead of saving tab URLs.
        ConfigPrefs.setFullFirstOpen(this, false);
        ToastUtil.setOrientation(this, ConfigPrefs.getOriStatus(this));

        // Rating prompts run only when WebUtils allows them and the build is not the Huawei
        // channel. Their order matters: showCommentDialog may set commentShown, which
        // checkRatingAndFeedback then reads.
        if (WebUtils.shouldPromptRating(this) && !WebUtils.isHuaweiChannel(this)) {
            showCommentDialog();
            recordRatingEligibility();
            checkRatingAndFeedback();
        }

        BrowserApplication.isActivityDestroyed = false;
        browserController = createController();
        saveScreenSize();

        // The controller receives the launch intent only on a fresh start; after a recreation from
        // saved state it receives null.
        Intent intent = (savedInstanceState == null) ? getIntent() : null;
        browserController.onNewIntent(intent);
        ConfigPrefs.setRestoreTag(BrowserActivity.this, 0);

        // Registers a read-mode callback that routes toggle() to DisplayUtils.onLoaded for this
        // activity.
        CallbackHub.getInstance().register(new ReadModeUtil() {
            @Override
            public void toggle() {
                DisplayUtils.onLoaded(BrowserActivity.this);
            }
        });

        setupLoadingListener();

        // When recording user actions is enabled, an "open" report URL is built and sent.
        if (AppPrefs.isRecordUserActionEnabled(this)) {
            String url = SearchTracker.buildUrl(this, "open");
            HttpClient2.sendReport(this, url);
        }

        DisplayUtils.initAppState(this);
        new PopupDialog(this, R.drawable.popup_image, 1, null).show();
        // uiController is assigned inside createController, so these calls must stay after
        // browserController = createController().
        uiController.downloadAdblockLibrary(this);
        uiController.updateAdblockRules(this);
        browserController.onCreate();

        // Vendor push registration is attempted only after the stored review flag is set.
        if (ConfigPrefs.isReviewed(this)) {
            registerPushService();
        }

        // Polls every 50 ms until the ad SDK is ready or 100 attempts have passed, then loads the ad
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int count = 0;

            @Override
            public void run() {
                count++;
                // The task runs on the Timer's background thread, so after at most 100 ticks
                // (about 5 seconds at 50 ms) it stops the timer and loads the ad on the UI thread,
                // even if the SDK never reports it is ready.
                if (AdSdkInitializer.isInitialized || count >= 100) {
                    timer.cancel();
                    runOnUiThread(() -> {
                        RewardAdManager.getInstance().loadAd(BrowserActivity.this, 1, null);
                    });
                }
                String message = "遍历的次数：" + count + "_" + AdSdkInitializer.isInitialized;
            }
        }, 0, 50);

        // WeChat and Tencent handles are created last, after the controller and UI are in place.
        registerWxApi();
        initTencentSdk();
    }

    @Override
    protected void onDestroy() {
        // The destroyed flag is set right after super.onDestroy so code checking
        // BrowserApplication can see that the activity is gone.
        super.onDestroy();
        BrowserApplication.isActivityDestroyed = true;
        try {
            browserController.onDestroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Requests a garbage collection and finalization pass when a controller existed; failures
        // are ignored.
        try {
            if (browserController != null) {
                System.gc();
                System.runFinalization();
            }
        } catch (Exception e) {
        }

        // Each dialog is cancelled and its field nulled so no dialog window outlives the activity.
        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        if (feedbackDialog != null) {
            feedbackDialog.cancel();
            feedbackDialog = null;
        }
        if (commentDialog != null) {
            commentDialog.cancel();
            commentDialog = null;
        }
        com.tormetra.ebrowser.utils.ResourceCleaner.release();
        // Undoes the registration made in onStart, checked first because onStart may not have run.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Closes the database opened through DatabaseManager, which onResume may have
        // re-initialized on a permission change.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * New intents delivered to the running activity are passed straight to the controller's share
     * handling; exceptions are printed rather than thrown.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            browserController.onShareIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            browserController.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any permission dialog shown by PermissionRequest is closed once the system result
        // arrives, whatever the request code.
        if (PermissionRequest.getCurrentDialog() != null) {
            PermissionRequest.getCurrentDialog().dismiss();
        }
        // Codes 5000, 5005, 5006 and 5007 go to EasyPermissions, which calls back
        // onPermissionsGranted or onPermissionsDenied; every other code goes only to the
        // controller.
        switch (requestCode) {
            case 5005:
            case 5006:
            case 5007:
            case 5000:
                break;
            default:
                browserController.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            browserController.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean currentPermission = ToastUtil.hasStoragePermission(BrowserActivity.this, PermissionRequest.STORAGE_PERMISSION);

        // A one-shot flag: once privacy acceptance is seen, the controller is started and the flag
        // is cleared so this branch runs once.
        if (BrowserApplication.isPrivacyAccepted) {
            BrowserApplication.isPrivacyAccepted = false;
            browserController.onStart();
        }

        // The storage setup is rebuilt only when the current permission differs from the last
        // stored value, for example after the user toggles it in system settings; the new value is
        // stored at once so the rebuild happens once per change.
        if (ConfigPrefs.getManualStoragePermission(BrowserActivity.this) != currentPermission) {
            DisplayUtils.resetPermissionFlag(BrowserActivity.this);
            ConfigPrefs.setManualStoragePermission(BrowserActivity.this, currentPermission);

            // Without permission, files go under the app-specific external files folder, and
            // packageName is set to the literal "packagename".
            if (!currentPermission) {
                PathConfig.rootPath = getExternalFilesDir("") + File.separator;
                AppConfig.storageRoot = getExternalFilesDir("") + File.separator;
                AppConfig.packageName = "packagename";
            } else {
                // With permission, public Downloads is used when scoped storage limits access;
                // only the other branch also sets packageName from the real package.
                if (WebUtils.isScopedStorageLimited(this)) {
                    PathConfig.rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                    AppConfig.storageRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                } else {
                    PathConfig.rootPath = Environment.getExternalStorageDirectory() + File.separator;
                    AppConfig.storageRoot = Environment.getExternalStorageDirectory() + File.separator;
                    AppConfig.packageName = getPackageName();
                }
            }

            // Every derived path is rebuilt from the new storageRoot, and both fullDirPath and
            // cacheDirPath end up with the same value.
            AppConfig.tempPicPath = AppConfig.storageRoot + "temp.png";
            AppConfig.fullDirPath = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
            AppConfig.cacheDirPath = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
            DensityUtils.dataDir = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
            DisplayUtils.initDirs(BrowserActivity.this);
            DatabaseHelper.prepareDbPath(BrowserActivity.this);
            DatabaseManager.init(new DatabaseHelper(BrowserActivity.this));
            NovelDbHelper.init(BrowserActivity.this);
            NovelDbManager.setHelper(new NovelDbHelper(BrowserActivity.this));
            SharedDbHelper.init(BrowserActivity.this);
            SharedDbManager.setStore(new SharedDbHelper(BrowserActivity.this));
            HitDbManager.setHelper(HitDbHelper.create(BrowserActivity.this, true));
            DisplayUtils.initAppCaches(BrowserActivity.this);
            // Directories and all four database helpers are re-created against the new root before
            // the controller restarts, so the controller's onStart runs with them already set up.
            AdLoader.load(BrowserActivity.this);
            browserController.onStart();
        }

        try {
            // The stored orientation is reapplied only while web video is not fullscreen, so a
            // fullscreen video keeps its own orientation.
            if (!WebVideoUtils.isFullScreen(this)) {
                ToastUtil.setOrientation(BrowserActivity.this, ConfigPrefs.getOriStatus(this));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base implementation is not called, so the saved bundle holds only what the controller
     * writes into it.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            browserController.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendMessageEvent(MessageEvent event) {
        String message = event.getMessage();
        // Only the "onCkeckVideoUrlReplay" message is handled: its bundle's videoUrl becomes the
        // tab title. Other messages and a missing bundle are ignored.
        switch (message) {
            case "onCkeckVideoUrlReplay":
                Bundle bundle = event.getBundle();
                if (bundle != null) {
                    String url = bundle.getString("videoUrl");
                    browserController.setTabTitle(url);
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateImageNotice(ImageNoticeEvent event) {
        browserController.refreshBottomBarIcons();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is guarded because onStart runs on every return to the foreground, and
        // registering the same subscriber twice makes EventBus throw.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The first focus after onCreate only stores the screen width and sets the flag. Every
        // later focus change calls the controller's saveTabUrls.
        if (!ConfigPrefs.getFullFirstOpen(this)) {
            ConfigPrefs.setScreenWidth(this, getWindowManager().getDefaultDisplay().getWidth());
            ConfigPrefs.setFullFirstOpen(this, true);
        } else {
            try {
                browserController.saveTabUrls();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for any code except 5005, 5006 and 5007 go to the controller; those three are
        // handled here as storage-permission returns.
        if (requestCode != 5005 && requestCode != 5006 && requestCode != 5007) {
            try {
                browserController.onActivityResult(requestCode, resultCode, intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            String message = "onActivityResult：" + requestCode;
            boolean newPermission = ToastUtil.hasStoragePermission(BrowserActivity.this, PermissionRequest.STORAGE_PERMISSION);
            // If permission is now granted, paths and databases are rebuilt the same way as in
            // onResume. Then the original request code decides the follow-up: 5006 calls
            // onStopped, 5007 calls startVideoDownload and 5005 calls attachHomeFragment.
            if (newPermission) {
                DisplayUtils.resetPermissionFlag(BrowserActivity.this);
                ConfigPrefs.setManualStoragePermission(BrowserActivity.this, true);

                if (WebUtils.isScopedStorageLimited(this)) {
                    PathConfig.rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                    AppConfig.storageRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                } else {
                    PathConfig.rootPath = Environment.getExternalStorageDirectory() + File.separator;
                    AppConfig.storageRoot = Environment.getExternalStorageDirectory() + File.separator;
                }

                AppConfig.packageName = getPackageName();
                AppConfig.fullDirPath = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
                AppConfig.cacheDirPath = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
                DensityUtils.dataDir = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
                DisplayUtils.initDirs(BrowserActivity.this);
                DatabaseHelper.prepareDbPath(BrowserActivity.this);
                DatabaseManager.init(new DatabaseHelper(BrowserActivity.this));
                NovelDbHelper.init(BrowserActivity.this);
                NovelDbManager.setHelper(new NovelDbHelper(BrowserActivity.this));
                SharedDbHelper.init(BrowserActivity.this);
                SharedDbManager.setStore(new SharedDbHelper(BrowserActivity.this));
                HitDbManager.setHelper(HitDbHelper.create(BrowserActivity.this, true));
                DisplayUtils.initAppCaches(BrowserActivity.this);
                AdLoader.load(BrowserActivity.this);
                browserController.onStart();

                if (requestCode == 5006) {
                    browserController.onStopped();
                } else if (requestCode == 5007) {
                    browserController.startVideoDownload();
                } else if (requestCode == 5005) {
                    browserController.attachHomeFragment();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            browserController.onConfigChanged(newConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            boolean handled = browserController.onKeyDown(keyCode, event);
            // The controller sees the key first; the default handling runs only when the
            // controller did not consume it.
            return handled || super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            e.printStackTrace();
            // A controller exception is printed and the key is reported as handled, so the default
            // handling does not run for it.
            return true;
        }
    }

    /**
     * Sticky, so a String posted before registration is delivered when onStart registers; each
     * message is matched exactly and any others are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void changeUpLoadViewState(String message) {
        try {
            if (message != null) {
                // Closes the player and hides both the title bar and the bottom bar.
                if (message.equals("remove_myvideoplayer")) {
                    uiController.closeVideoPlayer(false);
                    uiController.titleBar.setVisibility(View.GONE);
                    uiController.bottomBar.setVisibility(View.GONE);
                } else if (message.equals("change_keepautovideoplayer")) {
                    MyJzvdStd videoPlayer = uiController.getVideoPlayer();
                    if (videoPlayer != null) {
                        videoPlayer.setLeftSuspendAutoPlaying(3);
                    }
                } else if (message.equals("change_suspendvideoplayer")) {
                    uiController.closeVideoPlayer(false);
                } else if (message.equals("gson_SystemUI")) {
                    Jzvd videoPlayer = uiController.getVideoPlayer();
                    // The system UI is hidden only when the player's screen field equals 1.
                    if (videoPlayer != null && videoPlayer.screen == 1) {
                        hideSystemUi();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            boolean handled = browserController.dispatchTouchEvent(event);
            // When the controller consumes the touch, super is skipped, so the view hierarchy
            // never receives that event; an exception likewise makes the event count as handled.
            return (handled || super.dispatchTouchEvent(event));
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void isDownloadVideo(WebPageInfo event) {
        // Page info events from EventBus go to the controller on the main thread.
        browserController.onPageInfo(event);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The storage root is chosen as in onResume and onActivityResult: public Downloads when
        // scoped storage limits access, else the external storage root.
        boolean newPermission = ToastUtil.hasStoragePermission(BrowserActivity.this, PermissionRequest.STORAGE_PERMISSION);
        // Only acts if the permission check now passes. The rebuild matches onActivityResult, and
        // the request code then picks the controller follow-up: 5006 calls onStopped, 5007 calls
        // startVideoDownload and 5005 calls attachHomeFragment.
        if (newPermission) {
            DisplayUtils.resetPermissionFlag(BrowserActivity.this);
            ConfigPrefs.setManualStoragePermission(BrowserActivity.this, true);
            if (WebUtils.isScopedStorageLimited(this)) {
                PathConfig.rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                AppConfig.storageRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
            } else {
                PathConfig.rootPath = Environment.getExternalStorageDirectory() + File.separator;
                AppConfig.storageRoot = Environment.getExternalStorageDirectory() + File.separator;
            }
            AppConfig.packageName = getPackageName();
            AppConfig.fullDirPath = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
            AppConfig.cacheDirPath = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
            DensityUtils.dataDir = AppConfig.storageRoot + AppConfig.appDirName + File.separator;
            DisplayUtils.initDirs(BrowserActivity.this);
            DatabaseHelper.prepareDbPath(BrowserActivity.this);
            DatabaseManager.init(new DatabaseHelper(BrowserActivity.this));
            NovelDbHelper.init(BrowserActivity.this);
            NovelDbManager.setHelper(new NovelDbHelper(BrowserActivity.this));
            SharedDbHelper.init(BrowserActivity.this);
            SharedDbManager.setStore(new SharedDbHelper(BrowserActivity.this));
            HitDbManager.setHelper(HitDbHelper.create(BrowserActivity.this, true));
            DisplayUtils.initAppCaches(BrowserActivity.this);
            AdLoader.load(BrowserActivity.this);
            browserController.onStart();

            if (requestCode == 5006) {
                browserController.onStopped();
            } else if (requestCode == 5007) {
                browserController.startVideoDownload();
            } else if (requestCode == 5005) {
                browserController.attachHomeFragment();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            // 5006 has no break, so it calls onPostCreate and then runs the same shared branch as
            // 5005, 5007 and 5000.
            case 5006:
                browserController.onPostCreate();
            case 5005:
            case 5007:
            case 5000:
                // The shared branch sets the storage-permission preference to true the first time;
                // both paths then return, and other codes do nothing.
                if (!ConfigPrefs.getStoragePermission(BrowserActivity.this)) {
                    ConfigPrefs.setStoragePermission(BrowserActivity.this, true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs the upgrade check first, since that can change the state read here. Then it shows the
     * feedback dialog when no comment prompt appeared this launch, the state is below 2 and the
     * new-run count is a multiple of 5 below 20. Counts 0, 5, 10 and 15 pass, while 20 and above
     * never do.
     */
    void checkRatingAndFeedback() {
        checkVersionUpgrade();
        long count = SettingsStore.getInstance().getAppNewRunNumber();
        int state = SettingsStore.getInstance().getMarketCommentState();
        boolean condition = !commentShown &&
                (state < 2) &&
                (count % 5 == 0) &&
                (count < 20);
        if (condition) {
            showFeedbackDialog();
        }
    }

    @Override
    public void onUrlChosen(String url) {
        try {
            browserController.openInCurrentTab(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A click on the full-screen mode's floating button: the button hides and the bars come back
     * until the page is tapped again.
     */
    public void onFloatViewClick() {
        // The cast holds because createController always returns a Controller.
        FloatWindow.hideFloatView(this);
        ((Controller) browserController).getFragment().showWebController();
    }

    public void hideSystemUi() {
        try {
            // From API 12 to 18 the value of View.GONE is passed as the visibility flags; below 12
            // nothing changes.
            if (android.os.Build.VERSION.SDK_INT > 11 && android.os.Build.VERSION.SDK_INT < 19) {
                getWindow().getDecorView().setSystemUiVisibility(View.GONE);
            } else if (android.os.Build.VERSION.SDK_INT >= 19) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Controller createController() {
        // The order is needed: the UI controller takes the Controller in its constructor, and the
        // Controller is then given the UI controller as its view.
        Controller controller = new Controller(this);
        uiController = new PhoneUiController(this, controller);
        controller.setBrowserView(uiController);
        return controller;
    }

    private int getVersionCode() {
        String appPackageName = getPackageName();
        int versionCode = 0;
        try {
            android.content.pm.PackageInfo packageInfo = getPackageManager().getPackageInfo(appPackageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
