/*
 * Drives the phone browser screen on top of BrowserPageView. It switches tabs through a nav screen
 * that animates in and out, and shows and hides a search overlay and a history view in
 * quickBarLayout. It applies day and night themes and sends the hardware back key through a fixed
 * chain of overlays before page history and a two-press exit. It hosts one in-page video player at
 * a time, either inside the web view's parent or as an overlay window, and moves it to and from
 * the bottom-bar video buttons. Video download clicks from the page are stored through a
 * DownloadTaskDao and handed to the VideoDownloadManager singleton, whose listener, registered in
 * the constructor, writes progress back to the store and to the player; shared fields such as
 * videoPlayer, videoUrl, floatingMode and historyView are null-checked by several of these paths.
 */
package com.tormetra.ebrowser.core.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.jzvd.JZDataSource;
import cn.jzvd.Jzvd;

import com.tormetra.ebrowser.AddFavoriteActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.FeedbackActivity;
import com.tormetra.ebrowser.ZxingResultActivity;
import com.tormetra.ebrowser.event.WebPageInfo;
import com.tormetra.ebrowser.fragment.HomeFragment;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.AppFlags;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.utils.ImageDownloader;
import com.tormetra.ebrowser.utils.ToolbarFader;
import com.tormetra.ebrowser.utils.VideoRecordUtils;
import com.tormetra.ebrowser.view.BrowserWebView;
import com.tormetra.ebrowser.view.HistoryView;
import com.tormetra.ebrowser.view.NavScreen;
import com.tormetra.ebrowser.view.NewSearchScreen;
import com.tormetra.ebrowser.view.TitleBar;
import com.tormetra.ebrowser.view.dialog.ExitDialog;
import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;
import com.tormetra.ebrowser.webViewVideo.WebVideoUtils;
import com.tormetra.ebrowser.webViewVideo.WebVideoDao;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbManager;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.StatusBarUtils;
import com.tormetra.publiccode.view.FeedbackDialog;
import com.media.cache.model.VideoTaskItem;
import com.media.cache.VideoDownloadManager;
import com.media.cache.listener.DownloadListener;

import download.task.data.db.DownloadDbHelper;
import download.task.data.db.DownloadTaskDao;

import java.net.URLEncoder;
import java.util.UUID;

import org.adblockplus.libadblockplus.R;

public class PhoneUiController extends BrowserPageView {

    /**
     * Rebuilt on every showNavScreen call; while it is still null, isNavShown treats the nav
     * screen as not shown.
     */
    private NavScreen navScreen;
    private NewSearchScreen searchScreen;
    private HistoryView historyView;
    /**
     * The controller passed to the constructor, kept so startVideoPlayer can build a new MyJzvdStd
     * with it.
     */
    private final TabController host;
    /**
     * Last index handled by showTabAt, after -1 has already been replaced by the selected index.
     */
    private int tabIndex;

    /**
     * True only while the hide animation from animateNavHide runs; showTabAt does nothing during
     * that time, so a second call cannot start a second hide.
     */
    private boolean navAnimating;
    /**
     * Set by showNavScreen and cleared at the top of showTabAt; bindTab reads it to decide whether
     * to detach the current tab.
     */
    boolean navShown = false;
    /**
     * Written only by setDownloadEnabled.
     */
    private boolean enabledFlag = true;

    private final String TAG = "PhoneUI";

    /**
     * The context menu from the last showContextMenu call; each call replaces it, and
     * dismissContextMenu and showContextMenuText act on that latest one.
     */
    private com.tormetra.ebrowser.view.cachesize.ReadModeUtil popupMenu;


    // Video player components
    private MyJzvdStd videoPlayer;

    // navigation behavior state
    private int backPressState = 0;

    /**
     * Reused between calls to showPromptDialog until the dialog's callback runs clearPromptDialog,
     * after which the next call builds a fresh dialog.
     */
    private ExitDialog promptDialog;



    /**
     * The bottom bar gets its back reference before the listeners are set, and the task store is
     * only created when the download database opens; otherwise taskStore stays null until
     * reopenTaskStore succeeds.
     */
    public PhoneUiController(Activity activity, TabController controller) {
        super(activity, controller);
        host = controller;
        bottomBar.setPhoneUI(this);

        initListeners();

        final SQLiteDatabase downloadDb = DownloadDbHelper.getInstance(activity).getDatabase();
        if (downloadDb != null) taskStore = new DownloadTaskDao(downloadDb, activity);
    }

    /**
     * Re-reads theme attributes after applyThemeMode has set the activity theme, so the resolved
     * colors come from the new style; the search screen only gets its color when it already
     * exists.
     */
    private void applyTheme() {

        TypedValue searchScreenBackground = new TypedValue();
        TypedValue menuRowBackground = new TypedValue();
        TypedValue menuRowSecondaryBackground = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        theme.resolveAttribute(R.attr.searchScreenBackground, searchScreenBackground, true);
        theme.resolveAttribute(R.attr.menuRowBackground, menuRowBackground, true);
        theme.resolveAttribute(R.attr.menuRowSecondaryBackground, menuRowSecondaryBackground, true);


        bottomBar.applyTheme();

        bottomMoreMenu.applyTheme(menuRowBackground);

        titleBar.applyTheme();
        if (searchScreen != null) {
            searchScreen.applyColor(searchScreenBackground);
        }
        // Home主题切换
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        // Each tab's state is reset, and its home fragment is looked up by the tag "home" followed
        // by the tab's hashCode; tabs with no such fragment are skipped.
        for (int i = 0; i < getTabManager().getTabCount(); i++) {
            getTabManager().getTab(i).resetState();
            HomeFragment fragment = (HomeFragment) fm.findFragmentByTag("home" + getTabManager().getTab(i).hashCode());
            if(fragment != null){
                fragment.applyTheme();
            }
        }

        // Sends a GET to the clickChangeModel path under WebUtils.logUrl with the package name;
        // any exception is printed so a failed request does not stop the theme change.
        try{HttpClient2.get(activity, WebUtils.logUrl + "clickChangeModel?browsertype=" + activity.getPackageName());
        } catch(Exception e){ e.printStackTrace(); }

    }

    /**
     * Passed to ExitDialog as its callback, so the cached dialog is dropped when that callback
     * runs.
     */
    private void clearPromptDialog() {
        promptDialog = null;
    }

    /**
     * On Android 12 (API 31) and above this returns without showing anything.
     */
    private void showBrightnessDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return;
        final AlertDialog brightnessDialog = new AlertDialog.Builder(activity).create();
        brightnessDialog.setCanceledOnTouchOutside(true);
        brightnessDialog.show();
        Window window = brightnessDialog.getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay(); //获取屏幕宽、高用
        WindowManager.LayoutParams lp = window.getAttributes();
        // Full display width; the 1.0 factor leaves the width unchanged.
        lp.width = (int) (display.getWidth() * 1.0);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置高度
        window.setAttributes(lp);
        // With dim at zero the page behind stays undimmed while the mask is adjusted.
        window.setDimAmount(0f);
        window.setGravity(Gravity.CENTER_VERTICAL);
        window.setContentView(R.layout.brightness_dialog);

        final TextView brightnessValue = window.findViewById(R.id.brightness_value);
        final SeekBar bar = window.findViewById(R.id.brightness_value_seekbar);


        // The saved slider position comes back from ConfigPrefs.getNightColorMd5 and is shown both
        // as a percent and as the bar progress.
        int distance = ConfigPrefs.getNightColorMd5(activity);
        brightnessValue.setText(toPercent(distance) + "%");
        bar.setProgress(distance);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessValue.setText(toPercent(progress) + "%");
                // The alpha byte is 169 minus progress, in hex: progress 0 gives "#a9000000" and
                // 153 gives "#10000000", so a higher slider gives a less opaque mask; both ends
                // stay two hex digits.
                String colorString = "#" + Integer.toHexString(153 - progress + 16) + "000000";
                themeSwitcher.setMaskColor(colorString);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // 对话框取消时保存当前亮度
        brightnessDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Only a cancel, by touching outside or pressing back, saves the position; the mask
            // itself has already been applied live while dragging.
            public void onCancel(DialogInterface dialog) {
                ConfigPrefs.setNightColorMd5(activity, bar.getProgress());
            }
        });
    }


    /**
     * Skipped while the activity is finishing; any exception from building or showing the dialog
     * is printed instead of thrown.
     */
    private void showPromptDialog() {
        try {
            if(activity.isFinishing()) return;
            if(promptDialog == null) promptDialog = new ExitDialog(activity, browserContext, this::clearPromptDialog);
            promptDialog.setCanceledOnTouchOutside(false);
            promptDialog.show();

        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Gives the tab's web view this controller and mainLayout; a tab without a web view is left
     * alone. showTabAt clears navShown before calling here, so on that path the detach step is
     * skipped.
     */
    private void bindTab(Tab newTab) {
        if (navShown) {
            detachTab(currentTab);
        }
        BrowserWebView webView = newTab.getWebView();
        if (webView == null) {
            return;
        } else {
            webView.setController(mainLayout, this);
        }
    }

    /**
     * Registers the download listener on the VideoDownloadManager singleton and routes secondary
     * button clicks through onVideoIconClick.
     */
    private void initListeners() {
        VideoDownloadManager.getInstance().setDownloadListener(downloadListener);

        secondaryButton.setOnClickListener(this::onVideoIconClick);

    }

    /**
     * A different tab is selected in browserContext first and then shown by index; the current tab
     * is passed as -1, which showTabAt replaces with the selected index. Either way the index and
     * tab count are saved to ConfigPrefs, while showTabAt itself only acts while the nav screen is
     * visible.
     */
    public void switchToTab(Tab tab) {

        int index = getTabManager().indexOfTab(tab);
        if (tab != getCurrentTab()) {
            browserContext.selectTab(tab);
            showTabAt(index, false, true);
        } else {
            showTabAt(-1, false, true);
        }
        ConfigPrefs.setCurrentPosition(activity, index);
        ConfigPrefs.setTabCount(activity, getTabManager().getTabCount());
    }

    /**
     * Exceptions from the toggle are printed and not rethrown to the click handler.
     */
    private void onVideoIconClick(View view) {

        try {
            toggleVideoDownload();
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Maps the slider range 0..153 to 0..100 with integer division: 153 gives 100, and 76 gives
     * 7600 / 153 = 49.
     */
    private int toPercent(int distance) {
        return (distance * 100) / 153;
    }

    /**
     * Fades the frame and nav screen out over 370 ms while sliding the nav screen right by half
     * the stored screen width, then marks both GONE. navAnimating is set just after start and
     * cleared in onAnimationEnd.
     */
    private void animateNavHide() {
        ObjectAnimator frameFade = ObjectAnimator.ofFloat(topFrame, "alpha", 1f, 0f);
        ObjectAnimator navSlide = ObjectAnimator.ofFloat(navScreen, "x", 0, ConfigPrefs.getSysWidth(activity) / 2);
        ObjectAnimator navFade = ObjectAnimator.ofFloat(navScreen, "alpha", 1f, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(370);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.playTogether(navFade, navSlide, frameFade);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                navAnimating = false;
                navScreen.setVisibility(View.GONE);
                topFrame.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
        navAnimating = true;
    }

    /**
     * Checks the view's visibility rather than the navShown field, so it stays true during the
     * hide animation until onAnimationEnd sets GONE.
     */
    private boolean isNavShown() {
        return (navScreen != null) && (navScreen.getVisibility() == View.VISIBLE);
    }

    private void handleScanResult(String result) {
        if (TextUtils.isEmpty(result)) { Toast.makeText(activity, "Scan failed!", Toast.LENGTH_SHORT).show(); }
        else {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("result", result);
            resultIntent.putExtras(bundle);
            if (result.startsWith("http://") || result.startsWith("https://") || result.startsWith("www.")) {
                if ((result.toLowerCase().startsWith("http://weixin.qq.com/r/")) && ToastUtil.isAppInstalled(activity, "com.tencent.mm")) {
                    ToastUtil.openWeixin(activity);
                } else {
                    browserContext.loadUrl(null, result);
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(activity, ZxingResultActivity.class);
                intent.putExtra("qrcode_result", result);
                WebUtils.startActivitySafely(activity, intent);
            }
        }
    }


    /**
     * Reuses the player stored on the web view, or builds one and stores it there, so a web view
     * keeps one player across calls. videoUrl is recorded because updateVideoState only forwards
     * download events for that URL. The store's state for the URL goes to the player with -2 sent
     * as 0, the same mapping updateVideoState uses; errors go to ErrorReporter.
     */
    private void startVideoPlayer(String url, final String title, int videoMode, BrowserWebView webView) {
        try{

            JZDataSource jzDataSource = new JZDataSource(url, title);
            videoPlayer = webView.getMyJzvdStd();
            if (videoPlayer == null) {
                videoPlayer = new MyJzvdStd(activity, host);
                videoPlayer.setUI(this);
                webView.setMyJzvdStd(videoPlayer);
            }
            videoPlayer.setLeftSuspendAutoPlaying(1);
            videoPlayer.setCurrentUrl(webView.getUrl());
            videoUrl = url;

            // Jzvd.SAVE_PROGRESS is a static field, so this setting applies to every Jzvd player,
            // not only this one.
            Jzvd.SAVE_PROGRESS = false;
            videoPlayer.setUp(jzDataSource, 0, AppFlags.getMediaEngine());
            int state = taskStore.getTaskState(url);
            if (state == -2) state = 0;
            if (videoPlayer != null) videoPlayer.setDownloadState(state);
            // The secondary button is hidden while the player is up; collapseVideoToIcon and
            // closeVideoPlayer are the paths that bring it back.
            secondaryButton.setVisibility(View.INVISIBLE);
        }catch (Exception e){
            ErrorReporter.report(activity, e);
        }
    }


    /**
     * Slides the nav screen in from half the stored width to x 0 while the frame fades from 0.3 to
     * full, decelerating over 370 ms. No listener is attached, so navAnimating stays false during
     * this animation.
     */
    private void animateNavShow() {
        ObjectAnimator frameFade = ObjectAnimator.ofFloat(topFrame, "alpha", 0.3f, 1f);
        ObjectAnimator navSlide = ObjectAnimator.ofFloat(navScreen, "x", ConfigPrefs.getSysWidth(activity) / 2, 0F);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(370);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(frameFade, navSlide);
        animatorSet.start();
    }

    /**
     * Permission results are forwarded only to the title bar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        titleBar.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        super.onResume();
        if (searchScreen != null) {
            // The quick-copy flag here mirrors whether the search screen is visible.
            BrowserApplication.offerQuickCopy = searchScreen.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Does nothing if the screen is already visible. The first call creates it for tabIndex and
     * adds it filling quickBarLayout; later calls reuse it, select the page for tabIndex and
     * refresh it. Either way quickBarLayout is shown and brought to the front.
     */
    public void showSearchScreen(int tabIndex) {
        if (isSearchShown()) return;
        if (searchScreen == null) {
            searchScreen = new NewSearchScreen(activity, browserContext, this, tabIndex);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            quickBarLayout.addView(searchScreen, layoutParams);
            quickBarLayout.bringToFront();
            quickBarLayout.setVisibility(View.VISIBLE);
        } else {
            searchScreen.setVisibility(View.VISIBLE);
            searchScreen.setVpSelectItem(tabIndex);
            searchScreen.refresh();
            quickBarLayout.setVisibility(View.VISIBLE);
            quickBarLayout.bringToFront();
        }
        // With an empty URL field any existing history view is removed and dropped; onUrlLoaded
        // builds a new one for the next non-empty text.
        if ((historyView != null) && (TextUtils.isEmpty(titleBar.urlEdit.getText().toString()))) {
            quickBarLayout.removeView(historyView);
            historyView = null;
        }
    }

    @Override
    public void showExitDialog() {
        showPromptDialog();
    }

    /**
     * Clears the search input, hides the overlay, restores the title bar and returns focus to the
     * web view. Any exception along the way is swallowed, so the remaining steps are skipped
     * silently.
     */
    @Override
    public void hideSearchScreen() {
        try {
            if (searchScreen != null) {
                searchScreen.setVisibility(View.GONE);
                searchScreen.clearInput();
            }
            quickBarLayout.setVisibility(View.GONE);
            titleBar.showIndexOrWebsite();
            webViewOrNull().requestFocus();
        } catch(Exception e) {}
    }

    /**
     * Shows the in-page player for the bundle's videoUrl. It returns at once in test builds,
     * leaves an existing player untouched when it already plays the same URL, and otherwise
     * removes the old player and attaches a new one either inline over the web view or as an
     * overlay window, as floatingMode says.
     */
    @Override
    public void playVideo(Bundle bundle) {
        if (BrowserApplication.isTestBuild) return;
        com.tormetra.publiccode.util.ConfigPrefs.increaseOpenVideoTimes(activity);

        // A toast is shown only when the network check returns false; a null result gives no
        // toast.
        if ((ToastUtil.isNetworkConnected(activity) != null) && (!ToastUtil.isNetworkConnected(activity))) { Toast.makeText(activity, "正在使用流量播放", Toast.LENGTH_SHORT).show(); }
        ConfigPrefs.setMyVideoPlayerNoStory(activity, true);
        // Portrait is requested here; closeVideoPlayer later restores the orientation saved in
        // ConfigPrefs.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            if (!ConfigPrefs.isReviewed(activity) && !ConfigPrefs.getShowAd(activity)) {
                ConfigPrefs.updateWatchTvNum(activity, 1);
            }

            String videoUrl = bundle.getString("videoUrl");

            // Any URL without "mp3" in it gets the bottom video button with the background-play
            // icon.
            if (bottomBar != null && !videoUrl.contains("mp3")) {
                bottomBar.videoButtonShown = true;
                videoButton.setVisibility(View.VISIBLE);
                videoButton.setImageResource(R.drawable.video_icon_bkplay);
            }

            // Taken from the application context; the same manager removes an old overlay and adds
            // the new one.
            WindowManager windowManager = ((WindowManager) BrowserApplication.appContext.getSystemService(Context.WINDOW_SERVICE));

            try {
                if(videoPlayer != null) {
                    // Same URL as the current player: return before anything is detached or
                    // rebuilt.
                    if (videoPlayer.jzDataSource.getCurrentUrl().toString().equals(videoUrl)) return;
                    // The old player is removed in the mode it was attached with: its LinearLayout
                    // wrapper comes off the window manager, or the player leaves its inline
                    // parent.
                    if (floatingMode) {
                        LinearLayout playerLayout = (LinearLayout) videoPlayer.getParent();
                        playerLayout.removeAllViews();
                        windowManager.removeView(playerLayout);
                    } else ((ViewGroup) videoPlayer.getParent()).removeView(videoPlayer);

                    videoPlayer = null;
                }
            } catch(Exception e) { e.printStackTrace(); }
            // The new player is attached in the mode set now; the old one came off in its own.
            floatingMode = com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(activity);

            // Inline size is 16:9 of the screen width: a width of 1080 gives 1080 * 9 / 16 = 607
            // px.
            int width = WebUtils.getScreenWidth(activity);
            int height = width * 9 / 16;

            // The current tab's web view hosts the player and supplies its title and page URL.
            BrowserWebView webView = browserContext.getCurrentTab().webView;
            int videoMode = DisplayUtils.getVideoMode(activity);

            startVideoPlayer(videoUrl, webView.getTitle(), videoMode, webView);

            // Mode 2 always enters fullscreen; mode 1 only while pendingAutoFullscreen is set, and
            // that flag is cleared a few lines below once the player has been set up.
            if (videoMode == 2 || (videoMode == 1 && pendingAutoFullscreen)) { videoPlayer.enterFullscreen(); }

            if (bundle.getBoolean("autoPlay")) {
                videoPlayer.startVideo();
                // Only autoplayed starts are recorded here.
                VideoRecordUtils.record(activity, 1, webView.getUrl());
            }
            pendingAutoFullscreen = false;
            // Overlay window: APPLICATION_OVERLAY from API 26, TYPE_PHONE below. The flags keep it
            // from taking focus and let touches outside it reach the windows below; size and
            // position come from ConfigPrefs.
            if (floatingMode) {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
                WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
                }

                wmParams.format = PixelFormat.RGBA_8888;
                wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
                wmParams.gravity = Gravity.TOP;
                wmParams.width = com.tormetra.publiccode.util.ConfigPrefs.getVideoPipWidth(activity);
                wmParams.height = com.tormetra.publiccode.util.ConfigPrefs.getVideoPipHeight(activity);
                wmParams.x = com.tormetra.publiccode.util.ConfigPrefs.getVideoPipX(activity);
                wmParams.y = com.tormetra.publiccode.util.ConfigPrefs.getVideoPipY(activity);
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.addView(videoPlayer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                videoPlayer.setWindowHost(wmParams, windowManager);
                windowManager.addView(linearLayout, wmParams);
            } else {
                // Inline: the player sits in a LinearLayout added at the top-left of the web
                // view's parent, sized width by height, and starts GONE before ToolbarFader.fadeIn
                // runs on it.
                FrameLayout webParent = (FrameLayout) webView.getParent();
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, 0, 0);
                LinearLayout playerLayout = new LinearLayout(activity);
                playerLayout.addView(videoPlayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                webParent.addView(playerLayout, params);
                webView.setTag("0");
                AppFlags.videoShowing = true;
                playerLayout.setVisibility(View.GONE);

                ToolbarFader.fadeIn(playerLayout);
            }
            // A saved activity-finish flag sends the new player straight into fullscreen once and
            // is then cleared.
            if(ConfigPrefs.getActivityFinishState(activity)) {
                videoPlayer.enterFullscreen(); ConfigPrefs.setActivityFinishState(activity, false);
            }
            ErrorReporter.reportEvent(activity, "video_playvideo");
        } catch(Exception e) {
            // On any failure the global video-showing flag is cleared.
            AppFlags.videoShowing = false;
            e.printStackTrace();
        }
    }


    public TabManager getTabManager() {
        return tabManager;
    }

    /**
     * Moves the history view just below the last child of quickBarLayout. With children
     * [searchScreen, historyView], removal leaves one child, so it is re-added at index 0 and
     * searchScreen draws above it. onUrlLoaded only builds the view; this method adds it.
     */
    public void reattachHistoryView() {
        if (historyVisible && (historyView != null)) {
            quickBarLayout.removeView(historyView);
            quickBarLayout.addView(historyView, quickBarLayout.getChildCount() - 1, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void clearSearchFocus() {
        titleBar.clearFocuses();
    }

    /**
     * A search screen not yet created counts as hidden.
     */
    public boolean isSearchShown() {
        return (searchScreen != null) && (searchScreen.getVisibility() == View.VISIBLE);
    }

    /**
     * Same attach step as bindTab but without the nav-screen detach.
     */
    @Override
    public void onTabLoaded(Tab newTab) {
        BrowserWebView webView = newTab.getWebView();
        if (webView != null) {
            webView.setController(mainLayout, this);
        }
    }

    @Override
    public void dismissContextMenu() {
        if (popupMenu != null) popupMenu.dismiss();
    }



    /**
     * Jzvd.releaseAllVideos acts on the library as a whole, but it is only called when this
     * controller holds a player; videoPlayer itself is not cleared.
     */
    public void releaseVideo() {
        try{ if (videoPlayer != null) Jzvd.releaseAllVideos();
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Needs a player. It saves progress with false, animates the player into videoButton, and at
     * the end marks no video showing and makes the secondary button visible and clickable. Unlike
     * closeVideoPlayer the player stays attached and referenced, so toggleVideoDownload can
     * animate it back.
     */
    public void collapseVideoToIcon() {
        videoPlayer.saveVideoProgress(false);
        ToolbarFader.animateVideoToIcon(videoPlayer, (View) videoPlayer.getParent(), videoButton, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                AppFlags.videoShowing = false;
                secondaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }



    /**
     * Theme, mask, nav background and the global night flag are set per mode, then the navigation
     * bar and the themed views follow through applyTheme.
     */
    @Override
    public void applyThemeMode(String mode) {
        if ("day".equals(mode)) {
            activity.setTheme(R.style.MainTheme);
            themeSwitcher.setDay();
            navLayout.setBackgroundColor(Color.WHITE);
            BrowserApplication.isNightMode = false;


        } else if ("night".equals(mode)) {
            activity.setTheme(R.style.MainTheme_bt_night);

            themeSwitcher.setNight();
            // Only the night branch opens the brightness dialog. An unknown mode still reruns
            // applyTheme with the current mode.
            showBrightnessDialog();
            navLayout.setBackgroundColor(Color.BLACK);
            BrowserApplication.isNightMode = true;

        }
        StatusBarUtils.setNavigationBarDark(activity, BrowserApplication.isNightMode);
        applyTheme();
    }


    /**
     * The view must be a BrowserWebView; the cast throws for any other WebView.
     */
    @Override
    public void attachWebView(WebView view) {
        BrowserWebView browserWebView = ((BrowserWebView) view);
        browserWebView.setController(mainLayout, this);
    }

    /**
     * Closes the more menu, builds a fresh NavScreen as the only child of topFrame on a
     * translucent black backdrop, hides the current tab's web view and animates the screen in.
     */
    @Override
    public void showNavScreen() {
        if (bottomMoreMenu.isMenuShowing()) bottomMoreMenu.closeMenu();
        navShown = true;
        navScreen = new NavScreen(activity, browserContext, this);
        topFrame.removeAllViews();
        topFrame.addView(navScreen, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        topFrame.setVisibility(View.VISIBLE);

        currentTab.hideWebView();
        topFrame.bringToFront();
        topFrame.setBackgroundColor(Color.parseColor("#c3000000"));
        animateNavShow();

    }


    /**
     * The video icon shows while either the download or the image notice flag is set in
     * ConfigPrefs; setPageInfo sets the download notice just before calling here.
     */
    @Override
    public void updateBottomBarIcons() {
        bottomBar.setVideoIconVisible(ConfigPrefs.getShowDownloadNotice(activity) ||
                ConfigPrefs.getShowImgNotice(activity));
        bottomBar.setSearchIconVisible(BrowserApplication.isUmengReady);
    }

    /**
     * Rereads floatingMode from ConfigPrefs and, when a player exists, shows the feedback dialog
     * for the page and then removes the player one of three ways: animated into videoButton when
     * enabled and not floating, taken off the window manager when floating, or removed from its
     * inline parent. The buttons are then set, the orientation is restored and the page's video
     * mask script runs.
     */
    @Override
    public void closeVideoPlayer(boolean enabled) {
        try {
            floatingMode = com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(activity);
            if (videoPlayer != null) {
                String pageUrl = "";

                // A page URL that cannot be read stays empty; the dialog and its callback still
                // get a value.
                try{ pageUrl = getCurrentTab().webView.getUrl(); } catch(Exception e) { e.printStackTrace(); }

                final String feedbackUrl = pageUrl;
                // Opens FeedbackActivity with the page URL under recentlyurl when the dialog calls
                // back.
                final FeedbackDialog.FeedbackCallback listener = () -> {
                    Intent intent = new Intent(activity, FeedbackActivity.class);
                    intent.putExtra("recentlyurl", feedbackUrl);
                    activity.startActivity(intent);
                };

                FeedbackDialog.showDialog(activity, pageUrl, 1, listener);

                // In this path the player is removed and cleared in onAnimationEnd, so videoPlayer
                // is still set when the orientation and script steps below run.
                if (enabled && !floatingMode) {
                    videoPlayer.saveVideoProgress(false);
                    MyJzvdStd.resetWebViewVideo(getCurrentTab().webView);
                    ToolbarFader.animateVideoToIcon(videoPlayer, (View) videoPlayer.getParent(), videoButton, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            try {
                                ((ViewGroup) videoPlayer.getParent()).removeView(videoPlayer);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                AppFlags.videoShowing = false;
                                // After the animation, an mp3 source brings back the secondary
                                // button and any other source the play icon on videoButton, both
                                // only while the own-player setting is on; otherwise both buttons
                                // are hidden.
                                if (videoPlayer != null && com.tormetra.publiccode.util.ConfigPrefs.isOpenOurVideoPlayer(activity)) {
                                    if (videoPlayer.jzDataSource.getCurrentUrl().toString().contains("mp3")) {
                                        secondaryButton.setVisibility(View.VISIBLE);
                                        secondaryButton.setClickable(true);
                                    } else {
                                        videoButton.setVisibility(View.VISIBLE);
                                        videoButton.setImageResource(R.drawable.video_play_bottom_bt);
                                        videoButton.setClickable(true);
                                    }
                                } else {
                                    videoButton.setVisibility(View.GONE);
                                    secondaryButton.setVisibility(View.GONE);
                                }
                                PhoneUiController.this.videoPlayer = null;
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                }
                else {
                    if (floatingMode) {
                        videoPlayer.saveVideoProgress(false);
                        MyJzvdStd.resetWebViewVideo(getCurrentTab().webView);
                        AppFlags.videoShowing = false;
                        LinearLayout playerLayout = (LinearLayout) videoPlayer.getParent();
                        playerLayout.removeAllViews();
                        WindowManager windowManager = ((WindowManager) BrowserApplication.appContext.getSystemService(Context.WINDOW_SERVICE));
                        windowManager.removeView(playerLayout);
                    }
                    else {
                        MyJzvdStd.resetWebViewVideo(getCurrentTab().webView);
                        AppFlags.videoShowing = false;

                        ((ViewGroup) videoPlayer.getParent()).removeView(videoPlayer);
                    }

                    // The page's stored video URL decides the buttons: when it equals the closed
                    // player's source, the build is not a test build and the own-player setting is
                    // on, a button is offered again; otherwise both are hidden.
                    SQLiteDatabase db = VideoDbManager.getInstance().getDatabase();
                    String videoUrl = new WebVideoDao(db, BrowserApplication.appContext).getVideoUrlByPage(browserContext.getCurrentTab().getUrl());

                    if (videoPlayer != null && videoPlayer.jzDataSource.getCurrentUrl().equals(videoUrl) && !BrowserApplication.isTestBuild && com.tormetra.publiccode.util.ConfigPrefs.isOpenOurVideoPlayer(activity)) {
                        if (videoPlayer.jzDataSource.getCurrentUrl().toString().contains("mp3")) {
                            secondaryButton.setVisibility(View.VISIBLE);
                            secondaryButton.setClickable(true);
                        } else {
                            videoButton.setVisibility(View.VISIBLE);
                            videoButton.setImageResource(R.drawable.video_play_bottom_bt);
                            videoButton.setClickable(true);
                        }
                    }


                    else {

                        if (videoPlayer != null) {

                            if (videoPlayer.jzDataSource.getCurrentUrl().equals(videoUrl) && !BrowserApplication.isTestBuild) {
                                videoButton.setImageResource(R.drawable.video_play_bottom_bt);
                            }
                        }
                        videoButton.setVisibility(View.GONE);
                        secondaryButton.setVisibility(View.GONE);
                    }

                    videoPlayer = null;
                }

                ConfigPrefs.setMyVideoPlayerNoStory(activity, false);


                // Undoes the portrait lock from playVideo with the orientation saved in
                // ConfigPrefs, then runs WebUtils.removeVideoMaskJs in the page.
                ToastUtil.setOrientation(activity, ConfigPrefs.getOriStatus(activity));
                getCurrentTab().webView.evaluateJs(WebUtils.removeVideoMaskJs);
            }
        } catch(Exception e) { e.printStackTrace(); }
    }




    /**
     * Runs on secondary button clicks. With no player it looks up the stored video URL for the
     * current page, sets it on the tab, enables downloads on the fragment and marks a video as
     * showing. With a player it saves progress and animates the player back out of videoButton,
     * the reverse of collapseVideoToIcon.
     */
    public void toggleVideoDownload() {
        if (videoPlayer == null) {
            try{
                SQLiteDatabase db = VideoDbManager.getInstance().getDatabase();
                WebVideoDao dao = new WebVideoDao(db, BrowserApplication.appContext);
                browserContext.getFragment().setDownloadEnabled(true);
                String url =  dao.getVideoUrlByPage(browserContext.getCurrentTab().getUrl());
                browserContext.getCurrentTab().setVideoUrl(url);
                AppFlags.videoShowing = true;
                // In this branch the secondary button is hidden and made unclickable at once; in
                // the other branch that happens when the animation ends.
                secondaryButton.setVisibility(View.INVISIBLE);
                secondaryButton.setClickable(false);
            }catch (Exception e){
                e.printStackTrace();
            }

        } else {
            videoPlayer.saveVideoProgress(false);
            ToolbarFader.animateIconToVideo(videoPlayer, (View) videoPlayer.getParent(), videoButton, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    AppFlags.videoShowing = true;
                    secondaryButton.setVisibility(View.INVISIBLE);
                    secondaryButton.setClickable(false);

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
        }
    }


    @Override
    public void setDownloadEnabled(boolean enabled) {
        enabledFlag = enabled;
    }

    /**
     * Start, default and pending events only refresh the player; progress, speed and total size
     * events only persist the item; pause and success do both. Prepare, added and no-space events
     * are ignored, and store writes are skipped while taskStore is null.
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(VideoTaskItem item) {
            String logStr = "onDownloadStart: " + item.getFileName();
            updateVideoState(item);
        }

        @Override
        public void onDownloadPause(VideoTaskItem item) {
            String logStr = "onDownloadPause: " + item.getFileName();
            updateVideoState(item);

            if (taskStore != null) taskStore.update(item);
        }

        @Override
        public void onDownloadProgress(VideoTaskItem item) {
            if (taskStore != null) taskStore.update(item);
        }

        @Override
        public void onDownloadDefault(VideoTaskItem item) {
            String logStr = "onDownloadDefault: " + item.getFileName();
            updateVideoState(item);

        }

        @Override
        public void onDownloadPrepare(VideoTaskItem item) {

        }

        @Override
        public void onDownloadAdded(VideoTaskItem item) {

        }

        @Override
        public void onDownloadNoSpace(VideoTaskItem item) {

        }

        @Override
        public void onDownloadSuccess(VideoTaskItem item) {
            String logStr = "onDownloadSuccess: " + item.getFileName();
            updateVideoState(item);
            if (taskStore != null) taskStore.update(item);
        }

        @Override
        public void onDownloadPending(VideoTaskItem item) {
            updateVideoState(item);


        }

        @Override
        public void onDownloadSpeed(VideoTaskItem item) {
            if (taskStore != null) taskStore.update(item);
        }

        @Override
        public void onDownloadTotalSize(VideoTaskItem item) {
            if (taskStore != null) taskStore.update(item);
        }

        @Override
        public void onDownloadError(VideoTaskItem item) {
            String logStr = "onDownloadError: " + item.getFileName();
            // Errors refresh the player and also send a GET to the videodownfail path with the
            // package name and the URL-encoded video and page URLs; a failure of that report is
            // printed.
            updateVideoState(item);

            try {
                HttpClient2.get(activity, WebUtils.logUrl + "videodownfail?browsertype=" + activity.getPackageName()
                        + "&videourl=" + URLEncoder.encode(item.getUrl(), "utf-8")
                        + "&weburl=" + URLEncoder.encode(browserContext.getCurrentTab().webView.getUrl(), "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Null when the download database does not open; reopenTaskStore tries again.
     */
    private DownloadTaskDao taskStore;


    public void updateAdblockRules(Context context) {
        browserContext.updateAdblockRules(context);
    }

    /**
     * Hides the search overlay first, then loads the URL through browserContext with a null first
     * argument, the same call handleScanResult uses.
     */
    public void openUrlInCurrentTab(String currentUrl) {
        hideSearchScreen();
        browserContext.loadUrl(null, currentUrl);
    }

    /**
     * Does nothing without a player; handleKeyDown calls it to leave video fullscreen on back.
     */
    public void toggleVideoFullscreen() {
        if (videoPlayer != null) videoPlayer.toggleFullscreen(1, true);
    }


    /**
     * Replaces the store only when the database opens; otherwise the previous store, possibly
     * null, is kept.
     */
    @Override
    public void reopenTaskStore() {
        SQLiteDatabase downloadDb = DownloadDbHelper.getInstance(activity).getDatabase();
        if (downloadDb != null) taskStore = new DownloadTaskDao(downloadDb, activity);
    }

    /**
     * Handles two page event types; any other type falls through the switch and is ignored.
     */
    @Override
    public void setPageInfo(WebPageInfo pageInfo) {
        switch(pageInfo.getType()) {
            case "ClickDownload":
                {
                    try {
                        // Without a task store the task cannot be recorded. The player is told STATE_ERROR,
                        // the same value used when insert fails.
                        if (activity == null || taskStore == null) {
                            if (videoPlayer != null) { videoPlayer.setDownloadState(VideoTaskItem.STATE_ERROR); }
                            return;
                        }

                        VideoTaskItem item = pageInfo.getTaskItem();
                        // The fly animation is started before the task is stored, and only begins
                        // moving after its own 500 ms delay.
                        playDownloadAnimation();
                        Boolean wifi = ToastUtil.isNetworkConnected(activity);

                        // A true network result stores connect type 0 and false stores 1; a null
                        // result leaves the item's type as it was.
                        if (wifi != null) { item.setConnectType(wifi ? 0 : 1); }
                        ConfigPrefs.setShowDownloadNotice(activity, true);
                        updateBottomBarIcons();
                        // The task is inserted into the store before being handed to the
                        // downloader, and the player shows downloading only after both calls
                        // return.
                        taskStore.insert(item);
                        VideoDownloadManager.getInstance().startDownload(item);
                        if (videoPlayer != null) { videoPlayer.setDownloadState(VideoTaskItem.STATE_DOWNLOADING); }
                    } catch(Exception e) {
                        if (activity != null) {
                            Toast.makeText(activity, "缓存失败，请重新缓存", Toast.LENGTH_SHORT).show();

                            if (videoPlayer != null) { videoPlayer.setDownloadState(VideoTaskItem.STATE_ERROR); }
                        }
                    }
                }
                break;

            case "ClickWaitWifiDownload":
                {
                    // Without a task store the task cannot be recorded, as in ClickDownload.
                    if (activity == null || taskStore == null) {
                        if (videoPlayer != null) { videoPlayer.setDownloadState(VideoTaskItem.STATE_ERROR); }
                        return;
                    }

                    VideoTaskItem item = pageInfo.getTaskItem();
                    ToastUtil.showDelayedToast(activity, "缓存任务已创建，将在接入WIFI后缓存", 4000);
                    Boolean wifi = ToastUtil.isNetworkConnected(activity);

                    if (wifi != null) { item.setConnectType(wifi ? 0 : 1); }
                    // The task is stored as paused and not submitted to the downloader here.
                    item.setTaskState(VideoTaskItem.STATE_PAUSE);
                    taskStore.insert(item);
                    ConfigPrefs.setShowDownloadNotice(activity, true);
                    updateBottomBarIcons();
                }
                break;
        }
    }

    /**
     * True after onUrlLoaded gets a non-empty URL; reattachHistoryView only re-adds the view while
     * it is true.
     */
    private boolean historyVisible = false;


    /**
     * Random name with an extension chosen in showContextMenu; kept from the previous menu when
     * the new one has no image URL.
     */
    private String imageFileName = "";

    /**
     * Source URL last given to startVideoPlayer; updateVideoState only applies download events for
     * this URL. The local variable of the same name in playVideo shadows it.
     */
    private String videoUrl = "";

    /**
     * Whether the current player lives in an overlay window; reread from ConfigPrefs in playVideo
     * and closeVideoPlayer.
     */
    private Boolean floatingMode = false;

    /**
     * Lets video mode 1 enter fullscreen in playVideo, which clears it after use.
     */
    private boolean pendingAutoFullscreen;

    /**
     * Opens AddFavoriteActivity with the current page title and URL, collect type 2, parent folder
     * id 0 and a fixed folder name; nothing happens without a current tab.
     */
    @Override
    public void addFavorite() {
        if (currentTab != null) {
            Intent intent = new Intent(activity, AddFavoriteActivity.class);
            String title = currentTab.getPageInfo().title;
            String url = currentTab.getPageInfo().url;
            intent.putExtra("collecttype", 2);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            intent.putExtra("parentfileid", 0);
            intent.putExtra("createfoldername", "收藏");
            WebUtils.startActivitySafely(activity, intent);
        }
    }


    /**
     * Opens the search overlay on its first page.
     */
    public void showHomeSearch() {
        showSearchScreen(0);
    }

    /**
     * Also drops historyView, so onUrlLoaded builds a new one next time.
     */
    @Override
    public void removeHistoryView() {
        if ((historyView != null) && (quickBarLayout != null)) {
            quickBarLayout.removeView(historyView);
            historyView = null;
        }
    }

    @Override
    public void startVideoDownload() {
        if (videoPlayer != null) { videoPlayer.startVideoDownload(); }
    }

    /**
     * Clears the first-press state, so the next back press shows the first exit tip again.
     */
    @Override
    public void resetBackPress() {
        backPressState = 0;
    }


    @Override
    public MyJzvdStd getVideoPlayer() {
        return videoPlayer;
    }


    /**
     * The menu key opens the menu unless the nav or search screen is up, and still returns false.
     * The back key is always consumed and is tried, in order, against the custom view, nav screen,
     * search screen, title-bar search panel, more menu, video fullscreen, NovelMode, page history,
     * then the exit flow.
     */
    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) { if(! isNavShown() && !isSearchShown()) showMenu(); }
        else if(keyCode == KeyEvent.KEYCODE_BACK) {
            // The flag set when the long-press menu closes is for the next press only.
            boolean menuClosed = BrowserApplication.contextMenuClosed;
            BrowserApplication.contextMenuClosed = false;
            if(hasCustomView()) { hideCustomView(); return true; }

            if(isNavShown()) {
                // Leaving the nav screen returns to the selected tab.
                showTabAt(tabManager.getSelectedIndex(), false, true);
                return true;
            }

            if(isSearchShown()) {
                hideSearchScreen();
                return true;
            }

            if(titleBar != null && titleBar.isSearchShowing()) {
                titleBar.hideSearchPanel();
                return true;
            }

            if (bottomMoreMenu.isMenuShowing()) {
                // The open menu is handled with showMenu(2), while showMenu opens it with 1.
                bottomMoreMenu.showMenu(2);
                return true;
            }

            if (WebVideoUtils.isFullScreen(activity)) { toggleVideoFullscreen(); return true; }

            if (NovelMode.enabled) {
                browserContext.exitBook(true);
                return true;
            }

            Tab currentTab = getCurrentTab();
            boolean canGoBack = currentTab.canGoBack();

            // History with canGoBack true goes back one page. canGoBack true without history
            // enters the exit flow: with the no-notice setting the exit dialog opens at once;
            // otherwise the first press shows a toast and tip and sets backPressState to 1, and
            // the second shows another tip and resets it to 0.
            if (currentTab.hasHistory() && canGoBack) {
                currentTab.goBack();
                return true;
            } else if (canGoBack) {
                if (ConfigPrefs.getNoNotice(activity)) {
                    showPromptDialog();
                } else if (backPressState == 0) {
                    ToastUtil.showShortToast(activity.getString(R.string.press_back_again_to_exit));
                    backPressState = 1;
                    tipPresenter.show(R.integer.tip_back_exit_first, 2000);
                } else {
                    tipPresenter.show(R.integer.tip_back_exit_second, 100);
                    backPressState = 0;
                }
            } else {
                // This goes through the tab's own back handling unless the context menu has just
                // been closed.
                if (!menuClosed) { currentTab.navigateBack(); }
                // With isMiuiDevice set, onFindAction(4) runs after the back step.
                if(BrowserApplication.isMiuiDevice) onFindAction(4);
            }
            return true;
        }
        return false;
    }


    public void downloadAdblockLibrary(Context context) {
        browserContext.downloadAdblockLibrary(context);
    }

    @Override
    public void refreshSearchScreen() {
        if (searchScreen != null) {
            searchScreen.refresh();
        }
    }

    /**
     * Builds a new popup for the long-pressed element and places it 60 px up and left of the last
     * raw touch point recorded by BrowserWebView. Flag 2 returns early while the long-press menu
     * setting is off, but only after the image name has been chosen.
     */
    @Override
    public void showContextMenu(View webView, final String imageUrl, final String title, final int flag) {
        if (imageUrl != null) {
            // Extension by substring, checked in order: a URL containing both ".gif" and ".png"
            // gets .gif, and one with neither gets .jpg.
            if (imageUrl.contains(".gif")) {
                imageFileName = UUID.randomUUID().toString() + ".gif";
            } else if (imageUrl.contains(".png")) {
                imageFileName = UUID.randomUUID().toString() + ".png";
            } else {
                imageFileName = UUID.randomUUID().toString() + ".jpg";
            }
        }

        String chapterTitle = getCurrentTab().getUrl();
        if ((flag == 2) && !ConfigPrefs.isLongPressMenuEnabled(activity)) return;

        popupMenu = new com.tormetra.ebrowser.view.cachesize.ReadModeUtil(activity, 5, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, imageUrl != null, flag, title, chapterTitle);
        popupMenu.setActionListener(new com.tormetra.ebrowser.view.cachesize.ReadModeUtil.ActionListener() {
            @Override
            public void onScanCode(String url) {
                handleScanResult(url);
            }

            // Without storage permission only a toast appears; otherwise the image is saved under
            // AppConfig.rootDir, appDir and downloadDir as imageFileName, with the page URL passed
            // along.
            @Override
            public void onDownloadImage() {
                // 首先判断是否有读写权限
                if (!ToastUtil.hasStoragePermission(activity, com.tormetra.publiccode.util.PermissionRequest.STORAGE_PERMISSIONS)) {
                    Toast.makeText(activity, activity.getString(R.string.storage_or_network_unavailable), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    ImageDownloader.download(tipPresenter, currentTab.webView.getUrl(), imageUrl, AppConfig.rootDir + AppConfig.appDir + java.io.File.separator + AppConfig.downloadDir + java.io.File.separator + imageFileName);
                }
            }

            // Posted to the main looper. With room for another tab it creates one from title and
            // switches to it; otherwise it calls showDevelopingToast and redisplays the current
            // tab. browserContext.exitBook(false) runs in both cases.
            @Override
            public void onOpenNewTab() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getTabManager().canAddTab()) {
                            Tab currentTab = getTabManager().createTab(title, false);
                            switchToTab(currentTab);
                            updateTabCount();
                        } else {
                            showDevelopingToast();
                            showTabAt(-1, false, true);
                        }
                        browserContext.exitBook(false);
                    }
                });
            }

            // Like onOpenNewTab but stays on the current tab and plays the fly animation instead;
            // exitBook is not called.
            @Override
            public void onOpenBackgroundTab() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getTabManager().canAddTab()) {
                            getTabManager().createTab(title, false);
                            playFlyAnimation();
                        } else {
                            showDevelopingToast();
                        }
                    }
                });
            }

            // Sets the flag that handleKeyDown reads on the next back press, so that press skips
            // navigateBack.
            @Override
            public void onDismiss() {
                BrowserApplication.contextMenuClosed = true;
                BrowserWebView webView = getCurrentTab().getWebView();
                hideTitlePanel();
                webView.updateHitArea();
                hideAdTip();
            }
        });

        try {
            int touchDownRawX = (int) BrowserWebView.touchDownRawX;
            int touchDownRawY = (int) BrowserWebView.touchDownRawY;
            popupMenu.showAtLocation(webView, Gravity.NO_GRAVITY, touchDownRawX - 60, touchDownRawY - 60);
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Plays the "added to download" fly animation from the last touch
     * point. setPageInfo calls it before inserting the task.
     */
    @Override
    public void playDownloadAnimation() {
        // The icon starts at the last raw touch point and ends near the bottom centre, dis pixels
        // above the bottom edge.
        float startX = BrowserWebView.touchDownRawX;
        float startY = BrowserWebView.touchDownRawY;

        // 创建一个ImageView
        ImageView imageView = new ImageView(activity);

        // 设置ImageView的图片
        imageView.setImageResource(R.drawable.fly_download_icon);

        // 计算图片的宽度和高度
        int imageWidth = DisplayUtils.dpToPx(35);
        int imageHeight = DisplayUtils.dpToPx(35);


        // These are dp values before conversion. 75 is used by default and 120 when mainLayout is
        // visible, but when isFullscreen is set both are replaced by 15.
        int navHeight = 75;

        if (mainLayout != null && mainLayout.getVisibility() == View.VISIBLE) navHeight = 120;
        int dis = DisplayUtils.dpToPx(BrowserApplication.isFullscreen ? 15 : navHeight);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageWidth, imageHeight);
        // The margins put the 35 dp icon a third of its width left of the touch point and one icon
        // height above it.
        layoutParams.setMargins((int) startX - imageWidth / 3, (int) startY - imageHeight, AppConfig.sWidth - (int) startX, AppConfig.sHeight - (int) startY);

        // 将ImageView添加到你的布局中
        webContainer.addView(imageView, layoutParams);

        int sWidth = AppConfig.sWidth;
        int sHeight = AppConfig.sHeight;

        //路径动画
        final AnimatorSet set = new AnimatorSet();
        // Phase one covers 2/5 of the vertical distance in 250 ms. With sHeight 2000, startY 800
        // and dis 225, the drop is 2000 - 800 - 225 = 975, so ob1 ends at 390 and ob2 at 965.
        ObjectAnimator ob1 = ObjectAnimator.ofFloat(imageView, "translationY", 0, (sHeight - (int) startY - dis) * 2 / 5);
        ob1.setInterpolator(new LinearInterpolator());
        ob1.setDuration(250);
        // The horizontal target is the screen centre less a fifth of the icon width: with sWidth
        // 1080, startX 300 and a 105 px icon, 540 - 300 - 21 = 219, and phase one reaches 2/3 of
        // it, 146.
        ObjectAnimator ob1x = ObjectAnimator.ofFloat(imageView, "translationX", 0, (sWidth / 2 - (int) startX - imageWidth / 5) * 2 / 3);
        ob1x.setInterpolator(new LinearInterpolator());
        ob1x.setDuration(250);

        ObjectAnimator ob2 = ObjectAnimator.ofFloat(imageView, "translationY", (sHeight - (int) startY - dis) * 2 / 5, sHeight - (int) startY - dis - 10);
        ob2.setInterpolator(new LinearInterpolator());
        ob2.setDuration(300);
        ObjectAnimator ob2x = ObjectAnimator.ofFloat(imageView, "translationX", (sWidth / 2 - (int) startX - imageWidth / 5) * 2 / 3, sWidth / 2 - (int) startX - imageWidth / 5);
        ob2x.setInterpolator(new LinearInterpolator());
        ob2x.setDuration(300);

        // Holds the end position for 1500 ms while ob9 and ob10 scale the icon to 1.2.
        ObjectAnimator ob3 = ObjectAnimator.ofFloat(imageView, "translationY", sHeight - (int) startY - dis - 10, sHeight - (int) startY - dis - 10);
        ob3.setInterpolator(new LinearInterpolator());
        ob3.setDuration(1500);

        // Drops the icon 120 px in 600 ms, and its end listener removes the icon from
        // webContainer.
        ObjectAnimator ob4 = ObjectAnimator.ofFloat(imageView, "translationY", sHeight - (int) startY - dis - 10, sHeight - (int) startY - dis + 110);
        ob4.setInterpolator(new LinearInterpolator());
        ob4.setDuration(600);

        // ob5 and ob6 give a 50 px bounce up and back, 100 ms each.
        ObjectAnimator ob5 = ObjectAnimator.ofFloat(imageView, "translationY", sHeight - (int) startY - dis - 10, sHeight - (int) startY - dis - 60);
        ob5.setInterpolator(new LinearInterpolator());
        ob5.setDuration(100);
        ObjectAnimator ob6 = ObjectAnimator.ofFloat(imageView, "translationY", sHeight - (int) startY - dis - 60, sHeight - (int) startY - dis - 10);
        ob6.setInterpolator(new LinearInterpolator());
        ob6.setDuration(100);

        //点击动画

        ob4.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                webContainer.removeView(imageView);
            }
        });

        ObjectAnimator ob7 = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 0.7f);
        ObjectAnimator ob8 = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 0.7f);
        ob8.setInterpolator(new LinearInterpolator());
        ob7.setInterpolator(new LinearInterpolator());
        ob7.setDuration(100);
        ob8.setDuration(100);

        ObjectAnimator ob9 = ObjectAnimator.ofFloat(imageView, "scaleX", 1f, 1.2f);
        ObjectAnimator ob10 = ObjectAnimator.ofFloat(imageView, "scaleY", 1f, 1.2f);
        ob10.setInterpolator(new LinearInterpolator());
        ob9.setInterpolator(new LinearInterpolator());
        ob9.setDuration(100);
        ob10.setDuration(100);
        // 延迟500毫秒后开始执行
        set.setStartDelay(500);
        // After the 500 ms delay the order is ob1 with ob1x, ob2 with ob2x, ob5, ob6, then ob9 and
        // ob10 with ob3, then ob4: 3350 ms in all.
        set.play(ob1).with(ob1x);
        set.play(ob2).with(ob2x).after(ob1);
        set.play(ob5).after(ob2);
        set.play(ob6).after(ob5);
        set.play(ob9).with(ob10).with(ob3).after(ob6);
        set.play(ob4).after(ob3);
        set.start();
    }


    /**
     * Forwards a download item's state to the player only when a player exists, the store is open
     * and the item URL equals videoUrl. A stored state of -2 is sent as 0, as in startVideoPlayer;
     * other states come from the item itself.
     */
    public void updateVideoState(VideoTaskItem item) {
        if (videoPlayer != null && item != null) {
            if (taskStore != null && !TextUtils.isEmpty(videoUrl) && videoUrl.equals(item.getUrl())) {
                if (taskStore != null && taskStore.getTaskState(item.getUrl()) == -2) {

                    videoPlayer.setDownloadState(0);
                } else {
                    videoPlayer.setDownloadState(item.getTaskState());
                }
            }
        }
    }

    /**
     * Non-empty text keeps one HistoryView, built on first use, and updates its search text; null
     * or empty text marks history hidden and removes the view.
     */
    @Override
    public void onUrlLoaded(String url) {
        super.onUrlLoaded(url);
        if ((url != null) && !url.equals("")) {
            historyVisible = true;
            if (historyView == null) {
                historyView = new HistoryView(activity, this);
            }
            historyView.setSearchText(url);
        } else {
            historyVisible = false;
            if (historyView != null) { removeHistoryView(); }
        }
    }

    /**
     * Acts only while the nav screen is visible and not already animating out; -1 means the
     * selected tab. When mode is false or the index has no tab, it selects and binds the tab,
     * shows webContainer and animates the nav screen out. With mode true and a real tab only the
     * later steps run: exitBook when displayMode is set, storing tabIndex and onResume.
     */
    public void showTabAt(int index, boolean mode, boolean displayMode) {
        navShown = false;
        if (isNavShown()) { if (!navAnimating) {
                if (index == -1) index = tabManager.getSelectedIndex();
                Tab newTab = browserContext.getTabManager().getTab(index);
                if ((newTab == null) || !mode) {
                    if (newTab != null) {
                        onTabSelected(newTab);
                        bindTab(newTab);
                    } else if (tabManager.getTabCount() > 0) {
                        // With no tab at the index, the selected tab is used if any tab exists;
                        // with none, only the container and animation steps run.
                        onTabSelected(tabManager.getSelectedTab());
                        bindTab(tabManager.getSelectedTab());
                    }
                    webContainer.setVisibility(View.VISIBLE);
                    animateNavHide();
                }
                if (displayMode) {
                    browserContext.exitBook(false);
                }
                tabIndex = index;
                // onResume is rerun so the quick-copy flag follows the search screen's visibility
                // after the switch.
                onResume();
            }
        }
    }

    public void showMenu() {
        bottomMoreMenu.showMenu(1);
    }

    /**
     * Null or empty text is ignored; if no popup has been created yet, the resulting exception is
     * printed.
     */
    @Override
    public void showContextMenuText(String text) {
        try {
            if (!TextUtils.isEmpty(text)) {
                popupMenu.showText(text);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
