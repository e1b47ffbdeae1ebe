/*
 * A custom video player view built on the cn.jzvd JzvdStd base, which the browser shows for web
 * page videos in three layouts: inline, fullscreen, and a floating window hosted by a
 * WindowManager while the keep-suspend preference is on. Surface touches go through handleTouch(),
 * which picks the fullscreen gesture handler (seek, brightness, volume, hold for 2x, pinch zoom)
 * or a fallback handler that can also drag the floating window. Playback positions are stored per
 * page through WebVideoDao: startVideo() loads a stored position into seekToInAdvance, and
 * onStatePlaying() seeks to it and writes the record back. One Handler runs the delayed work by
 * message code. Static fields and Jzvd.CURRENT_JZVD let checkPendingResume() and
 * pauseCurrentVideo() pause and restore whichever player is current. setWindowHost() must supply
 * the window manager and layout params before any floating-window path runs.
 */
package com.tormetra.ebrowser.webViewVideo;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jzvd.JZTextureView;
import cn.jzvd.Jzvd;
import cn.jzvd.JzvdStd;
import cn.jzvd.JZMediaSystem;
import cn.jzvd.JZDataSource;
import cn.jzvd.ProgressChangedListener;

import com.cy.browser.webViewVideo.view.ScaleImage;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.DownloadManagerActivity;
import com.tormetra.ebrowser.adapter.VideoHistoryStdAdapter;
import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.core.controller.BrowserPageView;
import com.tormetra.ebrowser.core.controller.TabController;
import com.tormetra.ebrowser.message.PageController;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.AppFlags;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.utils.StorageUtils;
import com.tormetra.ebrowser.utils.ToolbarFader;
import com.tormetra.ebrowser.utils.VideoStats;
import com.tormetra.ebrowser.view.dialog.ActionSheetDialog;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbManager;
import com.tormetra.publiccode.adapter.BaseAdapter;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.RatingUtils;
import com.tormetra.publiccode.util.StatusBarUtils;
import com.tormetra.publiccode.util.ViewUtils;
import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.view.BaseDialog;
import com.tormetra.publiccode.view.DownloadStateDialog;
import com.tormetra.publiccode.view.FloatWindowPermission;
import com.tormetra.publiccode.view.PermissionDialog;
import com.tormetra.publiccode.widget.CacheSeekBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.adblockplus.libadblockplus.R;
import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own pinch listener (ScaleGestureDetector), progress listener
 * (ProgressChangedListener) and resize listener for the floating window's ScaleImage handle, so
 * all three kinds of callback share the view's state directly.
 */
public class MyJzvdStd extends JzvdStd implements ScaleGestureDetector.OnScaleGestureListener, ProgressChangedListener,
        ScaleImage.OnScaledListener {
    /**
     * Static, so all player instances share it. It holds the SystemClock uptime of the last single
     * click on the surface in floating mode. A second click less than 300 ms later counts as a
     * double tap.
     */
    private static long lastClickTime;
    /**
     * Set by checkPendingResume(). pauseCurrentVideo() does nothing while it is false, and clears
     * it only after restoring a player that was in STATE_PAUSE.
     */
    public static boolean pendingResume;
    /**
     * Set to true only when the user pauses from state 4. updateStartImage() reads it in state 5 to keep the big
     * start button hidden.
     */
    public static boolean pausedByUser;
    public View surfaceContainer;
    private TextView stretchFullText;
    private TextView speedText;
    private TextView speedTipText;
    private ImageView floatButton;
    RelativeLayout topBarLayout;
    /**
     * The window brightness set by the last drag, as a fraction from 0.01 to 1.0. On release it is
     * stored multiplied by 255, and restoreScreenBrightness() reads that stored value back.
     */
    private float brightnessValue;
    private SpeedAdapter speedAdapter;
    /**
     * Counts the one-second ticks of the fullscreen guide tip. Nothing resets it, so once it
     * reaches 5, any later message 101 hides the tip at once.
     */
    private int tickCount;
    private ObjectAnimator rotateAnimator;
    private View dialogCancelView;
    private TextView speed1Text;
    /**
     * Set when a brightness drag begins in the fullscreen handler and cleared once the value has
     * been saved on ACTION_UP. An unlocked touch that never adjusted brightness therefore writes
     * nothing.
     */
    private boolean brightnessChanging;
    /**
     * True while the guide-tip tick loop is running. setScreenFullscreen() checks it so that a
     * second entry does not start a parallel chain of 101 messages.
     */
    private boolean controlsShowing;
    private RelativeLayout download_container;
    private WindowManager.LayoutParams windowParams;
    private TextView autoPlayText;
    private CacheSeekBar bottomSeekBar;
    public ImageView musicPlayButton;
    private ImageView closeHistoryButton;
    private Button confirmButton;
    /**
     * Filled in the order 1x, 2x, 3x, so a button's index is the seek multiplier minus one.
     */
    private List<TextView> speedButtons;
    private ImageView orientationButton;
    private ImageView miracastButton;
    private View tipView;
    private String currentPageUrl;
    private View hintView;
    private LinearLayout settingsPanel;
    private PhoneUiController uiController;
    private TextView ratio150Button;
    private PermissionDialog systemUiDialog;
    private TextView ratio050Button;
    /**
     * Filled in the order default, crop, full. This differs from the display-type numbers that
     * onClick passes to Jzvd.
     */
    private List<TextView> stretchButtons;
    private ImageView center_play_image;
    private RecyclerView historyRecycler;
    private TextView ratio125Button;
    /**
     * Assigned only in loadPlayTime(), so every member that reads it depends on startVideo()
     * having run at least once for this view.
     */
    private WebVideoDao webVideoDao;
    private RelativeLayout historyButtonLayout;
    private ImageView bottom_play_image;
    private DownloadStateDialog speedDialog;
    private ImageView extra_icon;
    public ImageView loopButton;
    private Button cancelButton;
    private TextView speed2Text;
    private TextView totalTimeText;
    private VideoHistoryStdAdapter historyAdapter;
    private RelativeLayout bottomControlLayout;
    private ImageView shareImage;
    private TextView stretchDefaultText;
    private TextView ratio075Button;
    private RecyclerView speedRecycler;
    private TextView leftSuspendText;
    private ImageView album_image;
    private ImageView backImage;
    /**
     * The last speed-tip type passed to setTv2xSpeedType: 0 none, 1 short tip with icon, 2 full
     * message. Several UI refresh methods re-apply it after the base class has redrawn the
     * controls.
     */
    private int speedMode;
    private Context context;
    /**
     * The swipe's angle from horizontal in whole degrees (0 to 90). It is computed on ACTION_UP
     * and compared against 45.
     */
    private int swipeAngle;
    private LinearLayout historyPanel;
    private RelativeLayout speedPanelLayout;
    private TextView speed3Text;
    private View shortcutView;
    /**
     * Filled in the order 1.5, 1.25, 1.0, 0.75, 0.5, which is the index onClick passes to
     * setVideoSizeButton for each zoom ratio.
     */
    private List<TextView> sizeButtons;
    private ImageView lock_btn;
    private TextView stretchCropText;
    private PermissionDialog overlayDialog;
    private TextView ratio100Button;
    public ImageView downloadButton;
    private LinearLayout speedTipLayout;
    private ScaleImage scaleImage;
    /**
     * Speed entries keyed by list position. SpeedAdapter.onSpeedSelected changes the bgId of the
     * entries in place.
     */
    private HashMap<Integer, WebVideoDoubleSpeed> speedMap;
    private RelativeLayout lockLayout;
    private ImageView downloadVideoButton;
    private ImageView clearHistoryButton;
    private WindowManager windowManager;
    public View dialogView;
    private ImageView fast_forward_icon;
    /**
     * While true, the gesture handlers skip seek, brightness, volume and the hold-for-2x boost,
     * and setAllControlsVisiblity shows only the lock button.
     */
    private boolean isLocked = false;
    /**
     * Raw screen coordinates for checkSwipeDirection(). A value of 0 means the point is not
     * recorded yet, so its final check waits until both the down and the up point exist.
     */
    float downX = 0.0F;
    float downY = 0.0F;
    float upX = 0.0F;
    float upY = 0.0F;
    float moveX = 0.0F;
    float moveY = 0.0F;
    /**
     * 0 is no boost, 1 is armed on ACTION_DOWN in the fullscreen handler, 2 is running at 2x after
     * message 100 succeeded. restoreSpeedOnRelease() undoes state 2.
     */
    private int speedBoostState = 0;
    /**
     * These name the uiHandler message codes, but the handler and its senders use the literals 100
     * to 103, so the two must be kept in step.
     */
    private final int msgSpeedBoost = 100;
    private final int msgHideTip = 101;
    private final int msgCheckReplay = 102;
    private final int msgRestoreOrientation = 103;
    /**
     * The last value given to setDownloadState(). onClick uses 0 to start a download and any other
     * value to show the status dialog. Both layout methods re-apply it.
     */
    private int downloadState = 0;
    /**
     * Cleared after the first entry into the fullscreen branch of toggleFullscreen(), or after the
     * hint is shown once in onControlsShown().
     */
    private boolean showTipOnce = true;
    /**
     * Passed to the base setAllControlsVisiblity in place of the loading argument.
     * onStatePlaying() sets it to INVISIBLE and onControlsShown() to VISIBLE.
     */
    public int controlVisibility = 0;
    /**
     * The seek multiplier (1 to 3) used by both gesture handlers. Field initializers run only
     * after the superclass constructor returns, so this read sees whatever context init() stored
     * by then. The seek-speed buttons later update it and the preference together.
     */
    private int playbackSpeed = ConfigPrefs.getForwardBackSpeed(context);
    /**
     * Marks that the current touch produced a seek preview. ACTION_UP then skips the tap toggle,
     * and onStatePlaying() skips its control reset.
     */
    private boolean hasSeekGesture = false;
    public boolean isFloating = false;
    /**
     * Set when a pinch begins and cleared by message 103, which is posted 300 ms after
     * setScreenFullscreen(). It tells setScreenNormal() whether to restore a 1.0 ratio.
     */
    private boolean isSizeReset = false;
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            if (what == 100) {
                // The boost is skipped while pinching. It counts only when setSpeed reports
                // success, so a player that cannot change speed stays at state 1 with no tip.
                if (mediaInterface != null && !isZooming && mediaInterface.setSpeed(2.0F)) {
                    speedBoostState = 2;
                    updateSpeedState();
                }
            } else if (what == 101) {
                // Re-posts itself once a second while tickCount stays below 5, so the guide tip
                // stays up about five seconds before it hides. In screen == 1 the player then resumes.
                if (tickCount < 5) {
                    sendEmptyMessageDelayed(101, 1000L);
                    tickCount++;
                    controlsShowing = true;
                } else {
                    if (screen == SCREEN_FULLSCREEN) {
                        resumePlayer();
                    }
                    tipView.setVisibility(GONE);
                    controlsShowing = false;
                }
            } else if (what == 102) {
                try {
                    // Looks up the video URL stored for the current tab's page and loads it in
                    // that tab with replayingVideo set. Any failure, such as a null webVideoDao,
                    // is only printed.
                    String videoUrl = webVideoDao.getVideoUrlByPage(webViewController.getCurrentTab().getUrl());
                    webViewController.getCurrentTab().replayingVideo = true;
                    webViewController.getCurrentTab().loadUrl(videoUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (what == 103) {
                // Runs 300 ms after setScreenFullscreen(), so the orientation read here matches
                // the rotation just requested. The icon shows landscape for orientation 2 and
                // portrait for 1, the Configuration values.
                isSizeReset = false;
                orientationButton.setVisibility(VISIBLE);
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == 2) {
                    orientationButton.setImageResource(R.drawable.jz_orientation_landscape);
                } else if (orientation == 1) {
                    orientationButton.setImageResource(R.drawable.jz_orientation_portrait);
                }
            }
        }
    };
    /**
     * Wall-clock milliseconds of ACTION_DOWN. Move events compare against it, and a drag within
     * 500 ms of touch-down seeks by fixed steps.
     */
    long touchDownTime = 0L;
    /**
     * The last raw pointer position while dragging the floating window. Each move adds only the
     * difference since the previous event to the window position.
     */
    private int lastRawX = 0;
    private int lastRawY = 0;
    /**
     * Set by a single click in floating mode and by HideControlsTask. In floating mode,
     * setAllControlsVisiblity hides the bottom controls if they are visible and this is set, and
     * shows them otherwise.
     */
    private boolean controlsHidden = false;
    /**
     * Lets setBufferProgress pass an update to the seek bar at most once per second.
     */
    private long lastBufferUpdateTime = 0L;
    boolean isScaling = false;
    int windowWidth = 0;
    int windowHeight = 0;
    /**
     * Limits for the floating window, all based on screen width at 16:9. With a width of 1080 px
     * the maximum is 1080x607 and the minimum 540x303.
     */
    int maxWidth = WebUtils.getScreenWidth(context);
    int maxHeight = WebUtils.getScreenWidth(context) * 9 / 16;
    int minWidth = WebUtils.getScreenWidth(context) / 2;
    int minHeight = minWidth * 9 / 16;
    /**
     * Ensures the pinch-to-zoom hint toast from the orientation button appears once per view.
     */
    private boolean toastShown = false;
    /**
     * Set by resetProgressAndTime(). onProgress() then does its network check and start report
     * once and clears it.
     */
    private boolean isFirstPlay = true;
    /**
     * The zoom ratio committed at the end of a pinch or by the ratio buttons. onScale multiplies
     * it by the gesture's running factor for the live preview.
     */
    private Double ratio = 1.0;
    /**
     * True between onScaleBegin and onScaleEnd. During that span the fullscreen handler starts no
     * new gesture and applies no seek, volume or brightness change, and message 100 does not
     * boost.
     */
    private Boolean isZooming = Boolean.FALSE;
    private final TabController webViewController;
    /**
     * Fed only from handleTouch's fullscreen branch, so pinch zoom works only in fullscreen.
     */
    private final ScaleGestureDetector scaleDetector;

    /**
     * Both constructors store the tab controller and build the pinch detector after the base
     * constructor, so neither exists while the base class runs.
     */
    public MyJzvdStd(Context context, TabController webViewController) {
        super(context);
        this.webViewController = webViewController;
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    public MyJzvdStd(Context context, AttributeSet attrs, TabController webViewController) {
        super(context, attrs);
        this.webViewController = webViewController;
        scaleDetector = new ScaleGestureDetector(context, this);
    }

    /**
     * 1 shows the icon with the short tip, 2 shows the full message without the icon, and 0 or
     * less hides the layout. Each case records the type in speedMode so later UI refreshes can
     * restore it.
     */
    private void setTv2xSpeedType(int speedType) {
        if (speedType > 0) {
            LinearLayout.LayoutParams tipParams = (LinearLayout.LayoutParams) speedTipText.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) speedTipLayout.getLayoutParams();
            layoutParams.topMargin = WebUtils.dpToPx(context, 30);
            speedTipLayout.setLayoutParams(layoutParams);
            if (speedType == 1) {
                speedTipLayout.setVisibility(VISIBLE);
                fast_forward_icon.setVisibility(VISIBLE);
                tipParams.leftMargin = WebUtils.dpToPx(context, 5);
                tipParams.rightMargin = WebUtils.dpToPx(context, 15);
                speedTipText.setText("2倍速");
                speedTipText.setTextColor(getResources().getColor(R.color.tv_2x_color));
                speedTipLayout.setBackgroundResource(R.drawable.video_fastforward_bg1);
                speedTipText.setLayoutParams(tipParams);
                speedMode = 1;
            } else if (speedType == 2) {
                speedTipLayout.setVisibility(VISIBLE);
                SpannableString sp = new SpannableString("当前已是 2倍速 播放");
                // Colours three ranges of the message, [0,4) and [9,11) white and [5,8) in the tip
                // colour. The offsets are tied to the literal, so a change to the text must move
                // them too. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(com.kwad.sdk.R.color.white)), 0, 4, 33);
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tv_2x_color)), 5, 8, 33);
                sp.setSpan(new ForegroundColorSpan(getResources().getColor(com.kwad.sdk.R.color.white)), 9, 11, 33);
                fast_forward_icon.setVisibility(GONE);
                speedTipText.setText(sp);
                speedTipLayout.setBackgroundResource(R.drawable.video_fastforward_bg2);
                tipParams.leftMargin = WebUtils.dpToPx(context, 15);
                tipParams.rightMargin = WebUtils.dpToPx(context, 15);
                speedTipText.setLayoutParams(tipParams);
                speedMode = 2;
            }
        } else {
            speedMode = 0;
            speedTipLayout.setVisibility(GONE);
        }
    }

    /**
     * Gives the button at pos the selected background and every other one the plain background. A
     * pos outside the list leaves all buttons plain. The speed and stretch versions below follow
     * the same rule.
     */
    private void setVideoSizeButton(int pos) {
        for (int i = 0; i < sizeButtons.size(); i++) {
            if (i != pos) {
                sizeButtons.get(i).setBackgroundResource(R.drawable.novel_oval_gray_background);
            } else {
                sizeButtons.get(i).setBackgroundResource(R.drawable.round_blue_bg);
            }
        }
    }

    private void setVideoSpeedButton(int pos) {
        for (int i = 0; i < speedButtons.size(); i++) {
            if (i != pos) {
                speedButtons.get(i).setBackgroundResource(R.drawable.novel_oval_gray_background);
            } else {
                speedButtons.get(i).setBackgroundResource(R.drawable.round_blue_bg);
            }
        }
    }

    private void setVideoStretchButton(int pos) {
        for (int i = 0; i < stretchButtons.size(); i++) {
            if (i != pos) {
                stretchButtons.get(i).setBackgroundResource(R.drawable.novel_oval_gray_background);
            } else {
                stretchButtons.get(i).setBackgroundResource(R.drawable.round_blue_bg);
            }
        }
    }

    /**
     * The WebView tag marks that a video view is attached. The tag is cleared only after Jzvd.releaseAllVideos()
     * returns without throwing.
     */
    public static void resetWebViewVideo(WebView webView) {
        try {
            if (webView != null && webView.getTag() != null) {
                Jzvd.releaseAllVideos();
                webView.setTag(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLockVisibility() {
        // In screen == 1 with the lock on, only the lock button is hidden and the rest of the controls
        // stay as they are.
        if (screen == SCREEN_FULLSCREEN && isLocked) {
            lock_btn.setVisibility(INVISIBLE);
            topBarLayout.setVisibility(GONE);
            updateStartImage();
        } else {
            hideControlsLayout();
        }
    }

    /**
     * Goes through onStatePlaying(), so resuming also rewrites the history record with the current
     * position and reapplies the saved speed.
     */
    private void resumePlayer() {
        JZMediaSystem player = mediaInterface;
        if (player != null) {
            player.start();
        }
        onStatePlaying();
    }

    private void setBottomControlsVisibility(int visibility) {
        // While the mobile-data dialog is showing, the bottom controls stay hidden whatever the
        // caller asks.
        if (dialogView.getVisibility() == VISIBLE) {
            ViewUtils.setVisibility(bottomControlLayout, GONE);
        } else {
            ViewUtils.setVisibility(bottomControlLayout, visibility);
        }
    }

    /**
     * The inline layout uses 30 dp buttons with tighter margins and a 110 dp album image for
     * audio. The fullscreen layout uses 38 dp and 174 dp. Both end by re-applying downloadState,
     * because the icon may have changed while the button was hidden.
     */
    private void applySmallLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
        params.height = DisplayUtils.dp2px(30);
        params.width = DisplayUtils.dp2px(30);
        params.rightMargin = DisplayUtils.dp2px(6);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) loopButton.getLayoutParams();
        params2.height = DisplayUtils.dp2px(30);
        params2.width = DisplayUtils.dp2px(30);
        params2.rightMargin = DisplayUtils.dp2px(6);
        params2.topMargin = DisplayUtils.dp2px(10);
        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) musicPlayButton.getLayoutParams();
        params3.height = DisplayUtils.dp2px(30);
        params3.width = DisplayUtils.dp2px(30);
        params3.rightMargin = DisplayUtils.dp2px(6);
        params3.topMargin = DisplayUtils.dp2px(10);
        if (isAudioPlaying()) {
            musicPlayButton.setVisibility(VISIBLE);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(album_image.getLayoutParams());
            params4.width = DisplayUtils.dp2px(110);
            params4.height = DisplayUtils.dp2px(110);
            params4.addRule(RelativeLayout.CENTER_IN_PARENT);
            album_image.setLayoutParams(params4);
        }
        setDownloadState(downloadState);
    }

    private boolean handleTouch(View v, MotionEvent event) {
        // In screen == 1, a tap while the settings or history panel is open only closes that panel.
        // Otherwise the gesture goes to handleSurfaceTouch and then to the pinch detector, whose
        // result is returned.
        if (screen == SCREEN_FULLSCREEN) {
            if (settingsPanel.getVisibility() == VISIBLE) {
                ToolbarFader.animateVisibility(settingsPanel, false);
            } else {
                if (historyPanel.getVisibility() != VISIBLE) {
                    handleSurfaceTouch(v, event);
                    return scaleDetector.onTouchEvent(event);
                }
                ToolbarFader.animateVisibility(historyPanel, false);
            }
        } else if (historyPanel.getVisibility() == VISIBLE) {
            ToolbarFader.animateVisibility(historyPanel, false);
        } else {
            handleTouchFallback(v, event);
        }
        return false;
    }

    /**
     * Skipped when playback is already at STATE_AUTO_COMPLETE. It runs right after
     * super.startVideo(), before onStatePlaying() reads seekToInAdvance.
     */
    private void loadPlayTime() {
        if (state == STATE_AUTO_COMPLETE) {
            return;
        }
        try {
            if (uiController != null) {
                SQLiteDatabase db = VideoDbManager.getInstance().getDatabase();
                webVideoDao = new WebVideoDao(db, BrowserApplication.getInstance());
                String pageUrl = uiController.getCurrentTab().webView.getUrl();
                // A stored position greater than 0 is put in seekToInAdvance, which onStatePlaying() seeks to and then
                // clears. Otherwise a fresh record with play time 0 is written.
                long playTime = webVideoDao.getPlayTime(pageUrl);
                if (playTime > 0L) {
                    seekToInAdvance = playTime;
                } else {
                    // With no stored position, a record is written for the page at play time 0,
                    // and seekToInAdvance is cleared as well.
                    saveVideoRecord();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a pending hold-for-2x boost once the finger moves far enough. Because && binds
     * tighter than ||, a vertical move past 50 px cancels it in any screen mode, while a
     * horizontal one cancels it only in fullscreen.
     */
    private void onSwipeMove(float deltaX, float deltaY) {
        if (isLocked) {
            return;
        }
        if (screen == SCREEN_FULLSCREEN && Math.abs(deltaX) > 50.0F || Math.abs(deltaY) > 50.0F) {
            uiHandler.removeMessages(100);
        }
    }

    private void applyNormalLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) downloadButton.getLayoutParams();
        params.height = DisplayUtils.dp2px(38);
        params.width = DisplayUtils.dp2px(38);
        params.rightMargin = DisplayUtils.dp2px(13);
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) loopButton.getLayoutParams();
        params2.height = DisplayUtils.dp2px(38);
        params2.width = DisplayUtils.dp2px(38);
        params2.rightMargin = DisplayUtils.dp2px(13);
        params2.topMargin = DisplayUtils.dp2px(20);
        musicPlayButton.setVisibility(GONE);
        if (isAudioPlaying()) {
            downloadVideoButton.setVisibility(GONE);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(album_image.getLayoutParams());
            params3.width = DisplayUtils.dp2px(174);
            params3.height = DisplayUtils.dp2px(174);
            params3.addRule(RelativeLayout.CENTER_IN_PARENT);
            album_image.setLayoutParams(params3);
        }
        setDownloadState(downloadState);
    }

    /**
     * Runs after message 100 switches to 2x. If the saved speed is already 2.0, the full message
     * (type 2) is shown, otherwise the short tip (type 1). Outside fullscreen, or when not
     * playing, the tip is hidden. Below API 23 nothing changes.
     */
    private void updateSpeedState() {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (state == STATE_PLAYING && screen == SCREEN_FULLSCREEN) {
            if (WebVideoUtils.getSavedDoubleSpeed(context) == 2.0F) {
                setTv2xSpeedType(2);
            } else {
                setTv2xSpeedType(1);
            }
        } else {
            setTv2xSpeedType(0);
        }
    }

    /**
     * The dialog is built once and reused on later calls, so the textRes of the first call stays
     * in effect. On confirm it opens the system overlay-permission screen for this package, which
     * requires context to be an Activity.
     */
    private void showOverlayPermissionDialog(int textRes) {
        BaseDialog dialog = overlayDialog;
        if (dialog != null) {
            dialog.show();
            return;
        }
        PermissionDialog.DialogBuilder builder = new PermissionDialog.DialogBuilder(context);
        builder.setTextRes(textRes);
        builder.setListener(new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                ((Activity) context).startActivityForResult(intent, 6009);
            }

            @Override
            public void onCancel() {
            }
        });
        overlayDialog = builder.build();
        overlayDialog.show();
    }

    /**
     * The status dialog's download action leads here. It opens DownloadManagerActivity with result
     * 1 when the state is 5 and 0 otherwise. It then leaves fullscreen so the new screen is not
     * covered.
     */
    private void onDownloadChosen(int state) {
        speedDialog.dismiss();
        if (!StorageUtils.isSdcardAvailable()) {
            Toast.makeText(context, context.getString(R.string.storage_or_network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        int result = state == 5 ? 1 : 0;
        ConfigPrefs.setShowDownloadNotice(context, false);
        Intent intent = new Intent();
        intent.setClass(context, DownloadManagerActivity.class);
        intent.putExtra("result", result);
        WebUtils.startActivitySafely(context, intent);
        if (screen == SCREEN_FULLSCREEN) {
            Jzvd.backPress();
        }
    }

    private void showSpeedPanel() {
        // The speed map is re-read on every open. The adapter is created once and afterwards
        // given the new map and told the data changed.
        HashMap<Integer, WebVideoDoubleSpeed> map = speedMap = WebVideoUtils.getDoubleSpeeds();
        RecyclerView.Adapter adapter = speedAdapter;
        if (adapter == null) {
            speedAdapter = new SpeedAdapter(map);
            speedRecycler.setAdapter(speedAdapter);
        } else {
            speedAdapter.updateSpeedMap(map);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the swipe of the gesture; returns false for a mostly horizontal swipe while the duration is still 00:00.
     */
    private boolean checkSwipeDirection(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                upX = 0;
                upY = 0;
                moveX = 0;
                moveY = 0;
                swipeAngle = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getRawX();
                moveY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                upY = event.getRawY();
                // length of the swipe (hypotenuse)
                float width = Math.abs(upX - downX);
                float height = Math.abs(upY - downY);
                double c = Math.sqrt(width * width + height * height);
                double a = height;
                // asin(height/hypotenuse) in degrees. A 300 px by 100 px swipe gives a hypotenuse
                // of about 316.2 and asin(0.316) of about 18.4, so 18. A tap without movement
                // gives NaN, which Math.round turns into 0.
                swipeAngle = Math.round((float) (Math.asin(a / c) / Math.PI * 180.0));
                break;
        }
        // Both branches apply only after ACTION_UP and only while the total time label reads
        // 00:00. A swipe of 45 degrees or less in either direction then closes the progress dialog
        // and stops the fallback handler from acting on the event.
        if (downX != 0 && downY != 0 && upX != 0 && upY != 0) {
            // swipe ended left of the start point at no more than 45 degrees
            if (upX < downX && swipeAngle <= 45 && "00:00".equals(totalTimeText.getText().toString().trim())) {
                dismissProgressDialog();
                return false;
            }
            if (upX > downX && swipeAngle <= 45 && "00:00".equals(totalTimeText.getText().toString().trim())) {
                dismissProgressDialog();
                return false;
            }
        }
        return true;
    }

    private void onDownloadAction() {
        startVideoDownload();
    }

    /**
     * The saved value is on the 0–255 scale written by the fullscreen drag. 0 means nothing has
     * been saved, and then the brightness is left alone.
     */
    private void restoreScreenBrightness() {
        try {
            float savedBrightness = AppPrefs.getVideoBrightness(context);
            if (savedBrightness != 0.0F) {
                WebUtils.setScreenBrightness(context, (int) savedBrightness);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown while playing, so the controls show the stop icon. For audio the album art is shown
     * and started spinning the first time; after that the paused animator is resumed. The music
     * button is hidden in fullscreen.
     */
    private void showPauseState() {
        startButton.setImageResource(R.drawable.jz_icon_stop);
        if (album_image.getVisibility() != VISIBLE) {
            if (isAudioPlaying()) {
                album_image.setVisibility(VISIBLE);
                if (screen == SCREEN_FULLSCREEN) {
                    musicPlayButton.setVisibility(GONE);
                } else {
                    musicPlayButton.setVisibility(VISIBLE);
                }
                rotateAnimator.start();
            }
        } else {
            rotateAnimator.resume();
        }
        center_play_image.setImageResource(R.drawable.jz_icon_stop);
        bottom_play_image.setImageResource(R.drawable.jz_icon_stop);
        mRetryLayout.setVisibility(GONE);
        startButton.setVisibility(GONE);
    }

    /**
     * Undoes checkPendingResume(). A saved ON_PLAY_PAUSE_TMP_STATE of 5 keeps the player paused, any other value resumes
     * it. The saved state is then reset to 0.
     */
    public static void pauseCurrentVideo() {
        Jzvd jzvd = Jzvd.CURRENT_JZVD;
        if (jzvd != null) {
            if (!pendingResume) {
                return;
            }
            int state = jzvd.state;
            if (state == STATE_PAUSE) {
                if (Jzvd.ON_PLAY_PAUSE_TMP_STATE == STATE_PAUSE) {
                    Jzvd.CURRENT_JZVD.onStatePause();
                    Jzvd.CURRENT_JZVD.mediaInterface.pause();
                } else {
                    Jzvd.CURRENT_JZVD.onStatePlaying();
                    Jzvd.CURRENT_JZVD.mediaInterface.start();
                }
                Jzvd.ON_PLAY_PAUSE_TMP_STATE = 0;
                pendingResume = false;
            } else if (state == STATE_PREPARING) {
                jzvd.startVideo();
            }
            // Re-reads CURRENT_JZVD instead of using jzvd, because the calls above may have
            // replaced the current player. A fullscreen player gets its status bar hidden again.
            Jzvd current = Jzvd.CURRENT_JZVD;
            if (current.screen == SCREEN_FULLSCREEN) {
                cn.jzvd.JZUtils.hideStatusBar(current.getContext());
            }
        }
    }

    /**
     * Gesture handling for the fullscreen surface. ACTION_DOWN arms the 2x boost and resets the
     * gesture flags. The first ACTION_MOVE past 20 px commits the touch to seek, brightness or
     * volume. ACTION_UP applies a seek, saves the brightness, and treats a touch with no gesture
     * as a tap.
     */
    private void handleSurfaceTouch(View v, MotionEvent event) {
        int id = v.getId();
        float x = event.getX();
        float y = event.getY();
        if (id == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchingProgressBar = true;
                    mDownX = x;
                    mDownY = y;
                    mChangeVolume = false;
                    mChangePosition = false;
                    mChangeBrightness = false;
                    hasSeekGesture = false;
                    speedBoostState = 1;
                    scheduleSpeedBoost();
                    touchDownTime = new Date().getTime();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = x - mDownX;
                    float deltaY = y - mDownY;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    onSwipeMove(deltaX, deltaY);
                    long currentTime = new Date().getTime();
                    // While the 2x tip is visible, or with two fingers down, move events are
                    // ignored, so holding for speed or pinching never also seeks.
                    if (speedTipLayout.getVisibility() == VISIBLE || event.getPointerCount() == 2) {
                        return;
                    }
                    // The first move past 20 px picks one gesture for the rest of the touch.
                    // Horizontal seeks (not in state 7). Vertical on the left half of mScreenWidth sets
                    // brightness. Vertical on the right sets volume.
                    if (!isZooming && !mChangePosition && !mChangeVolume && !mChangeBrightness && (absDeltaX > 20.0F || absDeltaY > 20.0F)) {
                        // The progress timer is paused once a gesture is chosen, so timed updates
                        // do not overwrite the seek preview. ACTION_UP restarts it when unlocked.
                        cancelProgressTimer();
                        if (absDeltaX >= 20.0F) {
                            if (state != STATE_ERROR) {
                                mChangePosition = true;
                                mGestureDownPosition = getCurrentPositionWhenPlaying();
                            }
                        } else if (mDownX < mScreenWidth * 0.5F) {
                            mChangeBrightness = true;
                            WindowManager.LayoutParams lp = cn.jzvd.JZUtils.getWindow(getContext()).getAttributes();
                            brightnessChanging = true;
                            float screenBrightness = lp.screenBrightness;
                            // A negative window brightness means the window has no override, so
                            // the start value is read from the system setting on its 0–255 scale.
                            // Otherwise the 0–1 window value is scaled to 0–255.
                            if (screenBrightness < 0.0F) {
                                try {
                                    mGestureDownBrightness = Settings.System.getInt(getContext().getContentResolver(), "screen_brightness");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                mGestureDownBrightness = screenBrightness * 255.0F;
                            }
                        } else {
                            mChangeVolume = true;
                            mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        }
                    }
                    if (!isZooming && mChangePosition && !isLocked) {
                        long duration = getDuration();
                        Long elapsed = (currentTime - touchDownTime) * 1000L / 1000L;
                        // Within 500 ms of touch-down the seek jumps by fixed steps, scaled by
                        // playbackSpeed. With playbackSpeed 2 and a short rightward drag the step
                        // is 10000, so the target is the start position plus 20000 ms.
                        if (0L < elapsed && elapsed < 500L) {
                            long step;
                            if (deltaX > 0.0F && deltaX < mScreenHeight / 4.0F) {
                                step = 10000L;
                            } else if (deltaX > mScreenHeight / 4.0F) {
                                step = 20000L;
                            } else if (deltaX < 0.0F && deltaX > -(float) mScreenHeight / 4.0F) {
                                step = -10000L;
                            } else {
                                step = -20000L;
                            }
                            mSeekTimePosition = mGestureDownPosition + playbackSpeed * step;
                        } else {
                            // After 500 ms the offset is proportional: half the screen height of
                            // drag equals 130 s per multiplier. On a 1080 px height at speed 1, a
                            // 270 px drag adds 130000 × 270 / 540 = 65000 ms.
                            mSeekTimePosition = (int) (mGestureDownPosition + 130000.0F * deltaX * playbackSpeed / (mScreenHeight / 2.0F));
                        }
                        // The target is clamped to 0 and the duration.
                        if (mSeekTimePosition > duration) {
                            mSeekTimePosition = duration;
                        } else if (mSeekTimePosition < 0) {
                            mSeekTimePosition = 0;
                        }
                        String seekTime = cn.jzvd.JZUtils.stringForTime(mSeekTimePosition);
                        String totalTime = cn.jzvd.JZUtils.stringForTime(duration);
                        hasSeekGesture = true;
                        // Only shows the preview. The player seeks once, on ACTION_UP.
                        showProgressDialog(deltaX, seekTime, mSeekTimePosition, totalTime, duration);
                    }
                    if (!isZooming && mChangeVolume && !isLocked) {
                        // The volume change is delegated to the base onTouch, which computes it
                        // from mGestureDownVolume. showVolumeDialog is empty here, so no popup
                        // appears.
                        super.onTouch(v, event);
                    }
                    if (!isZooming && mChangeBrightness && !isLocked) {
                        float upDelta = -deltaY;
                        // A drag over the full mScreenHeight height changes brightness by 3 × 255. The result
                        // is clamped to 0.01–1.0. For example, a start of 128 plus 200 exceeds
                        // 255, so it becomes 1.0.
                        int change = (int) (upDelta * 255.0F * 3.0F / mScreenHeight);
                        WindowManager.LayoutParams lp = cn.jzvd.JZUtils.getWindow(getContext()).getAttributes();
                        float start = mGestureDownBrightness;
                        float delta = change;
                        // Downward drags lower the value. With a start of 200 and a downward drag
                        // of half mScreenHeight, the change is -382, the sum is negative, and the
                        // brightness becomes 0.01 rather than 0.
                        if ((start + delta) / 255.0F >= 1.0F) {
                            brightnessValue = 1.0F;
                        } else if ((start + delta) / 255.0F <= 0.0F) {
                            brightnessValue = 0.01F;
                        } else {
                            brightnessValue = (start + delta) / 255.0F;
                        }
                        lp.screenBrightness = brightnessValue;
                        cn.jzvd.JZUtils.getWindow(getContext()).setAttributes(lp);
                        // The dialog percent is computed on its own from the start value and the
                        // drag, without the clamp. It can therefore show values outside 0–100
                        // while the window brightness stays within range.
                        showBrightnessDialog((int) (mGestureDownBrightness * 100.0F / 255.0F + upDelta * 3.0F * 100.0F / mScreenHeight));
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    // Restores the saved speed first, so a hold-for-2x release returns to normal
                    // speed before any seek or tap toggle runs.
                    restoreSpeedOnRelease();
                    startDismissControlViewTimer();
                    if (mChangePosition) {
                        long duration = getDuration();
                        // Moves the bottom bar to the target at once, with a divisor of 1 if the
                        // duration is 0. For example 45000 ms of 180000 ms gives 25.
                        int progress = (int) (mSeekTimePosition * 100L / (duration == 0L ? 1L : duration));
                        bottomProgressBar.setProgress(progress);
                    }
                    // A touch that set none of the gesture flags and showed no seek preview counts
                    // as a tap and toggles the controls.
                    if (!mChangePosition && !mChangeVolume && !mChangeBrightness && !hasSeekGesture) {
                        onClickUiToggle();
                    }
                    mTouchingProgressBar = false;
                    dismissProgressDialog();
                    dismissVolumeDialog();
                    dismissBrightnessDialog();
                    // Seeking is skipped while locked, even though the preview flag is set. The
                    // progress value uses the same zero-duration guard as above.
                    if (mChangePosition && !isLocked) {
                        try {
                            JZMediaSystem player = mediaInterface;
                            if (player != null) {
                                player.seekTo(mSeekTimePosition);
                            }
                            long duration = getDuration();
                            int progress = (int) (mSeekTimePosition * 100L / (duration != 0L ? duration : 1L));
                            progressBar.setProgress(progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isLocked) {
                        startProgressTimer();
                    }
                    // The brightness is saved only after a brightness drag on an unlocked player.
                    // The flag is cleared so the next touch does not save again.
                    if (brightnessChanging && !isLocked) {
                        AppPrefs.saveVideoBrightness(context, brightnessValue * 255.0F);
                        brightnessChanging = false;
                    }
                    break;
            }
        } else if (id == R.id.bottom_seek_progress) {
            // Touching the bottom seek bar stops the auto-hide timer, so the controls stay up
            // while dragging, and lifting restarts it.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelDismissControlViewTimer();
                    break;
                case MotionEvent.ACTION_UP:
                    startDismissControlViewTimer();
                    break;
            }
        }
    }

    /**
     * Pairs with pauseCurrentVideo(): it marks a pending resume and saves or pauses the current
     * player. It does nothing to the player when Jzvd.CURRENT_JZVD is null, but pendingResume is
     * still set.
     */
    public static void checkPendingResume() {
        pendingResume = true;
        Jzvd jzvd = Jzvd.CURRENT_JZVD;
        if (jzvd != null) {
            int state = jzvd.state;
            // In states 6, 0 and 7 the current player is dropped. In state 1 it is re-registered.
            // Any other state is remembered in ON_PLAY_PAUSE_TMP_STATE and paused, so pauseCurrentVideo() can restore
            // it.
            if (state != STATE_AUTO_COMPLETE && state != STATE_NORMAL && state != STATE_ERROR) {
                if (state == STATE_PREPARING) {
                    Jzvd.setCurrentJzvd(jzvd);
                    Jzvd.CURRENT_JZVD.state = STATE_PREPARING;
                } else {
                    Jzvd.ON_PLAY_PAUSE_TMP_STATE = state;
                    Jzvd.CURRENT_JZVD.onStatePause();
                    Jzvd.CURRENT_JZVD.mediaInterface.pause();
                }
            } else {
                Jzvd.releaseAllVideos();
            }
        }
    }

    private void toggleLock() {
        int rotation = 0;
        // Unlocking redraws the controls only when topContainer is hidden. Locking hides the lock row,
        // download, extra and shortcut views.
        if (isLocked) {
            lock_btn.setImageResource(R.drawable.jz_icon_lock);
            isLocked = false;
            if (topContainer.getVisibility() != VISIBLE) {
                setAllControlsVisiblity(VISIBLE, VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
            }
        } else {
            lock_btn.setImageResource(R.drawable.jz_icon_unlock);
            Toast.makeText(context, "已锁定", Toast.LENGTH_SHORT).show();
            // Calls the base dissmissControlView directly, not this class's posted override, so
            // the base controls hide at once. The speed panel is closed only when a video has been
            // loaded.
            super.dissmissControlView();
            int state = this.state;
            if (state != STATE_NORMAL && state != STATE_ERROR && state != STATE_AUTO_COMPLETE) {
                speedPanelLayout.setVisibility(GONE);
            }
            isLocked = true;
            lockLayout.setVisibility(GONE);
            downloadVideoButton.setVisibility(GONE);
            extra_icon.setVisibility(GONE);
            shortcutView.setVisibility(GONE);
        }
        updateStartImage();
        JZTextureView view = textureView;
        // Applies only when view.currentVideoWidth is less than view.currentVideoHeight. The mode is 11 only when unlocked with
        // accelerometer rotation on (setting value 1). Otherwise it is 14.
        if (view != null && view.currentVideoWidth < view.currentVideoHeight) {
            try {
                rotation = Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (!isLocked && rotation == 1) {
                Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
            } else {
                Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            }
            cn.jzvd.JZUtils.setRequestedOrientation(getContext(), Jzvd.FULLSCREEN_ORIENTATION);
        }
    }

    /**
     * The download button is shown directly when a page URL is set and the channel check returns
     * false. In every other case the icons are decided by AppFlags.updateDownloadIcons, which also
     * receives the loop button.
     */
    private void refreshDownloadIcon() {
        String[] configArr = AppPrefs.getSccConfig(context);
        String configText = "configArr：" + configArr;
        if (!TextUtils.isEmpty(currentPageUrl) && !WebUtils.checkChannelConfig(context, configArr)) {
            downloadButton.setVisibility(VISIBLE);
            return;
        }
        AppFlags.updateDownloadIcons(downloadButton, loopButton, true);
    }

    /**
     * Tapping the guide tip hides it and resumes playback at once, without waiting for the 101
     * tick loop to run out.
     */
    private void onTipClicked(View v) {
        tipView.setVisibility(GONE);
        resumePlayer();
    }

    /**
     * Only fullscreen touches can arm the boost. If the boost is running and the saved speed is
     * not 2.0, that speed is restored; otherwise the pending message 100 is removed. The tip is
     * then hidden. All of this is skipped while locked.
     */
    private void restoreSpeedOnRelease() {
        if (isLocked) {
            return;
        }
        if (screen == SCREEN_FULLSCREEN) {
            float savedSpeed = WebVideoUtils.getSavedDoubleSpeed(BrowserApplication.appContext);
            if (speedBoostState == 2 && savedSpeed != 2.0F) {
                speedBoostState = 0;
                JZMediaSystem player = mediaInterface;
                if (player != null) {
                    player.setSpeed(savedSpeed);
                }
            } else {
                uiHandler.removeMessages(100);
            }
        }
        setTv2xSpeedType(0);
    }

    /**
     * The dialog's confirm goes fullscreen through this view's own gotoScreenFullscreen override
     * and records the fullscreen flag. No cancel action is given, so the player stays paused as
     * toggleFullscreen left it.
     */
    private void showFullscreenTip() {
        Activity activity = cn.jzvd.JZUtils.scanForActivity(context);
        guide.ui.dialog.fullscreen.FullscreenGuideDialog.show(context, activity, 5,
                new guide.ui.dialog.fullscreen.FullscreenGuideDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        MyJzvdStd.this.gotoScreenFullscreen();
                        WebVideoUtils.setFullScreen(context, true);
                    }
                });
    }

    /**
     * The dialog's check state follows the night-theme flag. Its cancel posts a sticky
     * "gson_SystemUI" event on the default EventBus, and confirm does nothing.
     */
    private void showSystemUiDialog() {
        PermissionDialog.DialogBuilder builder = new PermissionDialog.DialogBuilder(context);
        builder.setTextRes(3);
        builder.setChecked(BrowserApplication.nightTheme);
        builder.setListener(new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {
                EventBus.getDefault().postSticky("gson_SystemUI");
            }

            @Override
            public void onConfirm() {
            }
        });
        systemUiDialog = builder.build();
        systemUiDialog.show();
    }

    /**
     * Used outside fullscreen. The event first goes to onTouchEvent, and then the gesture logic
     * runs only for events checkSwipeDirection() accepts. Nothing past onTouchEvent runs until the
     * base class has set up mAudioManager.
     */
    private void handleTouchFallback(View v, MotionEvent event) {
        onTouchEvent(event);
        if (mAudioManager == null) {
            return;
        }
        float x = event.getX();
        float y = event.getY();
        int id = v.getId();
        if (id == R.id.surface_container && checkSwipeDirection(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    mTouchingProgressBar = true;
                    mDownX = x;
                    mDownY = y;
                    mChangeVolume = false;
                    mChangePosition = false;
                    mChangeBrightness = false;
                    hasSeekGesture = false;
                    scheduleSpeedBoost();
                    touchDownTime = new Date().getTime();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = x - mDownX;
                    float deltaY = y - mDownY;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    long currentTime = new Date().getTime();
                    onSwipeMove(deltaX, deltaY);
                    long timePassed = (currentTime - touchDownTime) * 1000L / 1000L;
                    // In floating mode, a mostly vertical drag past 50 px moves the window instead
                    // of adjusting playback. The top edge stays below the status bar, and the new
                    // position is saved so onScaled() can restore it.
                    if (absDeltaX < absDeltaY && absDeltaY > 50.0F
                            && com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                        // drag the floating window
                        int rawX = (int) event.getRawX();
                        int rawY = (int) event.getRawY();
                        int dx = rawX - lastRawX;
                        int dy = rawY - lastRawY;
                        lastRawX = rawX;
                        lastRawY = rawY;
                        windowParams.x += dx;
                        windowParams.y += dy;
                        if (windowParams.y < StatusBarUtils.getStatusBarHeight(context)) {
                            windowParams.y = StatusBarUtils.getStatusBarHeight(context);
                        }
                        com.tormetra.publiccode.util.ConfigPrefs.setVideoPipX(context, windowParams.x);
                        com.tormetra.publiccode.util.ConfigPrefs.setVideoPipY(context, windowParams.y);
                        windowManager.updateViewLayout((View) getParent(), windowParams);
                        return;
                    }
                    // The fallback uses a 120 px threshold instead of 20, and it is turned off in
                    // floating mode. The brightness branch only sets the flag here; this handler
                    // never changes brightness.
                    if (!mChangePosition && !mChangeVolume && !mChangeBrightness && (absDeltaX > 120.0F || absDeltaY > 120.0F)
                            && !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                        cancelProgressTimer();
                        if (absDeltaX >= 120.0F) {
                            if (state != STATE_ERROR) {
                                mChangePosition = true;
                                mGestureDownPosition = getCurrentPositionWhenPlaying();
                            }
                        } else if (mDownX < mScreenWidth * 0.5F) {
                            mChangeBrightness = true;
                        } else {
                            mChangeVolume = true;
                            mGestureDownVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        }
                    }
                    if (mChangePosition && !isLocked && !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                        long duration = getDuration();
                        Long timeSpent = (currentTime - touchDownTime) * 1000L / 1000L;
                        if (0L < timeSpent && timeSpent < 500L) {
                            long step = 10000L;
                            // In this handler the fixed step is measured against mScreenWidth, not mScreenHeight. The
                            // value assigned to mSeekTimePosition in the -10 s branch is overwritten by the common
                            // assignment below.
                            if (deltaX > 0.0F && deltaX < mScreenWidth / 4.0F) {
                            } else if (deltaX > mScreenWidth / 4.0F) {
                                step = 20000L;
                            } else if (deltaX < 0.0F && deltaX > -(float) mScreenWidth / 4.0F) {
                                mSeekTimePosition = mGestureDownPosition - 10000L;
                                step = -10000L;
                            } else {
                                step = -20000L;
                            }
                            mSeekTimePosition = mGestureDownPosition + playbackSpeed * step;
                        } else {
                            // Proportional seek measured on screen width. On a 1080 px wide screen
                            // at speed 2, a 540 px drag gives 130000 × 540 × 2 / 540 = 260000 ms
                            // past the start.
                            mSeekTimePosition = (int) (mGestureDownPosition + 130000.0F * deltaX * playbackSpeed / (mScreenWidth / 2.0F));
                        }
                        if (mSeekTimePosition > duration) {
                            mSeekTimePosition = duration;
                        } else if (mSeekTimePosition < 0) {
                            mSeekTimePosition = 0;
                        }
                        String seekTime = cn.jzvd.JZUtils.stringForTime(mSeekTimePosition);
                        String durationStr = cn.jzvd.JZUtils.stringForTime(duration);
                        hasSeekGesture = true;
                        showProgressDialog(deltaX, seekTime, mSeekTimePosition, durationStr, duration);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    restoreSpeedOnRelease();
                    // Unlike the fullscreen handler, only the seek-preview flag decides the tap
                    // toggle, so a committed volume or brightness gesture also toggles the
                    // controls.
                    if (!hasSeekGesture) {
                        onClickUiToggle();
                    }
                    mTouchingProgressBar = false;
                    dismissProgressDialog();
                    dismissVolumeDialog();
                    dismissBrightnessDialog();
                    if (mChangePosition && !isLocked) {
                        try {
                            JZMediaSystem player = mediaInterface;
                            if (player != null) {
                                player.seekTo(mSeekTimePosition);
                            }
                            long duration = getDuration();
                            int progress = (int) (mSeekTimePosition * 100L / (duration == 0L ? 1L : duration));
                            progressBar.setProgress(progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isLocked) {
                        startProgressTimer();
                    }
                    break;
            }
        } else if (id == R.id.bottom_seek_progress) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelDismissControlViewTimer();
                    break;
                case MotionEvent.ACTION_UP:
                    startDismissControlViewTimer();
                    break;
            }
        }
    }

    /**
     * Passes -1 to WebUtils.setScreenBrightness. setScreenNormal() calls this to undo the
     * brightness that restoreScreenBrightness() applied for fullscreen.
     */
    private void resetScreenBrightness() {
        WebUtils.setScreenBrightness(context, -1);
    }

    private void scheduleSpeedBoost() {
        // The boost fires after the finger has been held for 1 s. It needs API 23 or later and screen
        // == 1, and is skipped while locked or in state 5.
        if (!isLocked && state != STATE_PAUSE && Build.VERSION.SDK_INT >= 23 && screen == SCREEN_FULLSCREEN) {
            uiHandler.sendEmptyMessageDelayed(100, 1000L);
        }
    }

    /**
     * Runs posted from hideControlsLayout(). It hides the start, loading and thumbnail views and
     * the lock row, closes the clarity popup, and then recomputes the start image.
     */
    private void hideFavoritesPanel() {
        loadingProgressBar.setVisibility(GONE);
        thumbImageView.setVisibility(GONE);
        startButton.setVisibility(GONE);
        lockLayout.setVisibility(GONE);
        downloadVideoButton.setVisibility(GONE);
        updateStartImage();
        PopupWindow window = clarityPopWindow;
        if (window != null) {
            window.dismiss();
        }
        // The bottom progress bar stays visible only in screen == 2. speedMode is re-applied because the
        // speed tip is not among the views hidden here.
        if (screen != SCREEN_TINY) {
            bottomProgressBar.setVisibility(GONE);
        }
        setTv2xSpeedType(speedMode);
    }

    /**
     * Only type 1 acts once permission is granted: it closes the player and flips the keep-suspend
     * preference. Type 2, from the miracast button, only requests the permission.
     */
    private void checkPermissionThenDownload(int type) {
        FloatWindowPermission.request(BrowserApplication.getInstance(), type, new FloatWindowPermission.Callback() {
            @Override
            public void onGranted() {
                if (type == 1) {
                    uiController.closeVideoPlayer(false);
                    com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(BrowserApplication.getInstance(),
                            !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(BrowserApplication.getInstance()));
                }
            }
        });
    }

    /**
     * Static, so it works without a player view. It looks up the video URL stored for the
     * WebView's page and dispatches "onCkeckVideoUrlReplay" with it. An empty result or any
     * exception dispatches nothing.
     */
    public static void checkVideoUrlReplay(WebView webView) {
        try {
            SQLiteDatabase db = VideoDbManager.getInstance().getDatabase();
            String videoUrl = new WebVideoDao(db, BrowserApplication.getInstance()).getVideoUrlByPage(webView.getUrl());
            if (!TextUtils.isEmpty(videoUrl)) {
                Bundle bundle = new Bundle();
                bundle.putString("videoUrl", videoUrl);
                PageController.dispatch("onCkeckVideoUrlReplay", bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSpeedDialog(int state) {
        Dialog dialog = speedDialog;
        // A dialog that is already showing only gets the new state. A new one is sized for screen == 1:
        // 360x157 dp centered (gravity 17). Otherwise it is full width at the bottom (gravity 80).
        if (dialog != null && dialog.isShowing()) {
            speedDialog.setState(state);
            return;
        }
        speedDialog = new DownloadStateDialog(context);
        speedDialog.show();
        Window window = speedDialog.getWindow();
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (screen == SCREEN_FULLSCREEN) {
            attributes.width = DisplayUtils.dp2px(360);
            attributes.height = DisplayUtils.dp2px(157);
            window.setGravity(17);
        } else {
            attributes.width = (int) (display.getWidth() * 1.0);
            attributes.height = DisplayUtils.dp2px(157);
            window.setGravity(80);
        }
        window.setAttributes(attributes);
        speedDialog.setState(state);
        // The listener captures the state from when the dialog was created. Later setState calls
        // change the dialog's display but not the value passed to onDownloadChosen.
        speedDialog.setOnDownloadClickListener(() -> onDownloadChosen(state));
    }

    /**
     * Clears any pending seek and writes a record for the current page with play time 0. reset()
     * and the finished-state path of resetProgressAndTime() call it.
     */
    private void saveVideoRecord() {
        seekToInAdvance = 0L;
        try {
            if (uiController != null) {
                WebVideBean webVideBean = new WebVideBean();
                webVideBean.setTitle(uiController.getCurrentTab().webView.getTitle());
                webVideBean.setPageUrl(uiController.getCurrentTab().webView.getUrl());
                webVideBean.setVideoUrl(jzDataSource.getCurrentUrl().toString());
                webVideBean.setPlayTime(0L);
                webVideoDao.saveWebVideo(webVideBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The labelled block splits the clicks into three kinds. Most cases return. Those that break
     * out of the labelled block (back, cancel view, shortcut, dialog cancel) jump to the back
     * handling after the block with backMode set. Those that only break the switch (keep-float
     * text, share image) fall into the floating-window toggle. Any exception is caught and
     * printed.
     */
    @Override
    public void onClick(View v) {
        try {
            super.onClick(v);
            int id = v.getId();
            String pageUrl = "";
            int backMode;
            toggleFloat:
            {
                switch (id) {
                    case R.id.player_auto_play_text:
                        // Flips the auto-play preference and refreshes the labels. Mode 3 resets
                        // the auto-play text and recolours both toggles.
                        com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoAutoPlaying(context,
                                !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoAutoPlaying(context).booleanValue());
                        setLeftSuspendAutoPlaying(3);
                        return;
                    case R.id.player_back_image:
                    case R.id.player_dialog_cancel_view:
                    case R.id.player_shortcut_view:
                        // 0 is a plain back, 1 is the mobile-data dialog's cancel. Only backMode 1
                        // goes on to reopen the source page after leaving floating mode.
                        backMode = 0;
                        break toggleFloat;
                    case R.id.player_dialog_cancel:
                        backMode = 1;
                        break toggleFloat;
                    case R.id.player_keep_float_text:
                        break;
                    case R.id.player_share_image:
                        // Hides the bottom controls and then falls through to the floating-window
                        // toggle below the switch.
                        setBottomControlsVisibility(GONE);
                        break;
                    case R.id.player_download_video_button:
                        DownloadVideoUtil.showScreenCaptureDialog((Activity) context, download_container, state, this);
                        return;
                    case R.id.player_orientation_button: {
                        int orientation = getResources().getConfiguration().orientation;
                        // Orientation 2 is landscape, so the request switches to portrait.
                        // Orientation 1 is portrait, so it switches to sensor landscape. Both set
                        // the same fullscreen and normal orientations for later transitions.
                        if (orientation == 2) {
                            Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                            Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            cn.jzvd.JZUtils.setRequestedOrientation(context, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            orientationButton.setImageResource(R.drawable.jz_orientation_portrait);
                        } else if (orientation == 1) {
                            Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                            Jzvd.NORMAL_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            cn.jzvd.JZUtils.setRequestedOrientation(context, Jzvd.FULLSCREEN_ORIENTATION);
                            orientationButton.setImageResource(R.drawable.jz_orientation_landscape);
                        }
                        if (!toastShown) {
                            Toast.makeText(context, "可双指捏合调整视频缩放比例", Toast.LENGTH_LONG).show();
                        }
                        toastShown = true;
                        return;
                    }
                    case R.id.player_history_button_layout: {
                        ArrayList<WebVideBean> historyArr = webVideoDao.getAllWebVideos();
                        if (historyArr != null && historyArr.size() != 0) {
                            historyAdapter.setPlayingVideoUrl("");
                            historyAdapter.setPlayingPageUrl("");
                            if (mediaInterface != null) {
                                // pageUrl here holds the data source's current URL, which is
                                // compared with each entry's video URL below.
                                JZDataSource source = jzDataSource;
                                if (source != null) {
                                    pageUrl = source.getCurrentUrl().toString();
                                }
                            }
                            // Stops at the first entry whose video URL matches the playing URL or
                            // whose page URL matches currentPageUrl. That entry is scrolled to and
                            // marked as playing.
                            for (int i = 0; i < historyArr.size(); i++) {
                                if (pageUrl.equals(historyArr.get(i).getVideoUrl())) {
                                    historyRecycler.scrollToPosition(i);
                                    historyAdapter.setPlayingVideoUrl(pageUrl);
                                    break;
                                }
                                if (historyArr.get(i).getPageUrl().equals(currentPageUrl)) {
                                    historyRecycler.scrollToPosition(i);
                                    historyAdapter.setPlayingPageUrl(currentPageUrl);
                                    break;
                                }
                            }
                            historyAdapter.setData(historyArr);
                            ToolbarFader.animateVisibility(historyPanel, true);
                            return;
                        }
                        // With no history, or a null list, a toast is shown and the panel stays
                        // closed.
                        Toast.makeText(context, "暂无播放记录", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    case R.id.player_download_container: {
                        JZDataSource source = jzDataSource;
                        if (source != null && !source.urlsMap.isEmpty() && jzDataSource.getCurrentUrl() != null) {
                            int state = this.state;
                            // A play/pause toggle driven by state. Idle starts, playing pauses and
                            // sets pausedByUser, paused resumes, and finished restarts. A data
                            // source with no URLs ignores the click.
                            if (state == STATE_NORMAL) {
                                // Starting a network source in state 0 goes through startVideoOnMobileData(), which
                                // asks about mobile data. Local "file" or "/" sources, or the
                                // cases where cn.jzvd.JZUtils.isWifiConnected or Jzvd.WIFI_TIP_DIALOG_SHOWED hold, start directly.
                                if (!jzDataSource.getCurrentUrl().toString().startsWith("file")
                                        && !jzDataSource.getCurrentUrl().toString().startsWith("/")
                                        && !cn.jzvd.JZUtils.isWifiConnected(getContext()) && !Jzvd.WIFI_TIP_DIALOG_SHOWED) {
                                    startVideoOnMobileData();
                                    return;
                                }
                                startVideo();
                                return;
                            }
                            if (state == STATE_PLAYING) {
                                pausedByUser = true;
                                pauseVideo();
                                return;
                            }
                            if (state == STATE_PAUSE) {
                                resumePlayer();
                                return;
                            }
                            if (state == STATE_AUTO_COMPLETE) {
                                startVideo();
                            }
                            return;
                        }
                        return;
                    }
                    case R.id.surface_container:
                        startDismissControlViewTimer();
                        return;
                    case R.id.player_extra_icon:
                        // Hides every base control before sliding in the settings panel, so the
                        // two never overlap.
                        setAllControlsVisiblity(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
                        ToolbarFader.animateVisibility(settingsPanel, true);
                        return;
                    case R.id.player_speed_text:
                        // Toggles the speed panel. Opening it reloads the speed map into the
                        // adapter and logs an event.
                        if (speedPanelLayout.getVisibility() == GONE) {
                            speedPanelLayout.setVisibility(VISIBLE);
                            showSpeedPanel();
                            DisplayUtils.logEvent("video_speed");
                            return;
                        }
                        speedPanelLayout.setVisibility(GONE);
                        return;
                    case R.id.player_miracast_button:
                        WebUtils.reportEvent(context, "video_miracast");
                        // Outside floating mode this shows the dialog from showSystemUiDialog().
                        // In floating mode it requests the permission with type 2.
                        if (!com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                            showSystemUiDialog();
                            return;
                        }
                        checkPermissionThenDownload(2);
                        return;
                    case R.id.player_float_button:
                        setBottomControlsVisibility(GONE);
                        // When the browser is in the background, or appState is 1, in floating
                        // mode, it first brings BrowserActivity forward. If the current activity
                        // is finishing, it closes the player, opens the stored page URL (or the
                        // video URL), and returns without toggling fullscreen.
                        if ((!BrowserApplication.isBrowserForeground || BrowserApplication.appState == 1)
                                && com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                            Intent intent = new Intent(context, BrowserActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            if (cn.jzvd.JZUtils.scanForActivity(getContext()).isFinishing()) {
                                uiController.closeVideoPlayer(false);
                                String historyPageUrl = webVideoDao.getPageUrlByVideo(jzDataSource.getCurrentUrl().toString());
                                intent.putExtra("url", TextUtils.isEmpty(historyPageUrl) ? jzDataSource.getCurrentUrl().toString() : historyPageUrl);
                                BrowserApplication.appContext.startActivity(intent);
                                ConfigPrefs.setActivityFinishState(context, Boolean.TRUE);
                                return;
                            }
                            BrowserApplication.appContext.startActivity(intent);
                        }
                        toggleFullscreen(0, true);
                        return;
                    case R.id.player_bottom_play_image: {
                        JZDataSource source = jzDataSource;
                        if (source != null && !source.urlsMap.isEmpty() && jzDataSource.getCurrentUrl() != null) {
                            int state = this.state;
                            if (state == STATE_NORMAL) {
                                if (!jzDataSource.getCurrentUrl().toString().startsWith("file")
                                        && !jzDataSource.getCurrentUrl().toString().startsWith("/")
                                        && !cn.jzvd.JZUtils.isWifiConnected(getContext()) && !Jzvd.WIFI_TIP_DIALOG_SHOWED) {
                                    startVideoOnMobileData();
                                    return;
                                }
                                startVideo();
                            } else if (state == STATE_PLAYING) {
                                pausedByUser = true;
                                pauseVideo();
                            } else if (state == STATE_PAUSE) {
                                resumePlayer();
                            } else if (state == STATE_AUTO_COMPLETE) {
                                startVideo();
                            }
                            setBottomControlsVisibility(VISIBLE);
                            return;
                        }
                        return;
                    }
                    case R.id.player_close_history:
                        ToolbarFader.animateVisibility(historyPanel, false);
                        return;
                    case R.id.player_clear_history:
                        showClearHistoryDialog();
                        return;
                    case R.id.player_download_button: {
                        int state = downloadState;
                        // State 0 asks for storage permission with a callback that opens the
                        // download dialog. Any other state shows the status dialog. Either way the
                        // click is then reported by an HTTP GET to WebUtils.logUrl.
                        if (state == 0) {
                            ToastUtil.checkStoragePermission(context, 5007, () -> onDownloadAction());
                        } else {
                            showSpeedDialog(state);
                        }
                        try {
                            HttpClient2.get(context,
                                    WebUtils.logUrl + "videoclickdown?browsertype=" + context.getPackageName());
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    case R.id.player_lock_button:
                        toggleLock();
                        return;
                    case R.id.player_music_button:
                        uiController.collapseVideoToIcon();
                        return;
                    case R.id.player_loop_button:
                        // AppConfig.loopPlay is a shared flag. onAutoCompletion() and
                        // onResetPlayer() read it to restart through mRetryBtn.
                        if (AppConfig.loopPlay) {
                            AppConfig.loopPlay = false;
                            loopButton.setImageResource(R.drawable.video_icon_loop);
                            Toast.makeText(context, "已关闭循环播放", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        AppConfig.loopPlay = true;
                        loopButton.setImageResource(R.drawable.video_icon_loop_1);
                        Toast.makeText(context, "已开启循环播放", Toast.LENGTH_SHORT).show();
                        return;
                    case R.id.player_dialog_confirm:
                        // Clicks mRetryBtn before and after hiding the dialog.
                        mRetryBtn.performClick();
                        dialogView.setVisibility(GONE);
                        mRetryBtn.performClick();
                        return;
                    case R.id.player_ratio_050:
                        // Applies the ratio to the texture view and stores it as the base for the
                        // next pinch. Each size button's index matches its place in sizeButtons.
                        setVideoSizeButton(4);
                        textureView.setRatio(0.5);
                        ratio = 0.5;
                        return;
                    case R.id.player_ratio_075:
                        setVideoSizeButton(3);
                        textureView.setRatio(0.75);
                        ratio = 0.75;
                        return;
                    case R.id.player_ratio_150:
                        setVideoSizeButton(0);
                        textureView.setRatio(1.5);
                        ratio = 1.5;
                        return;
                    case R.id.player_ratio_100:
                        setVideoSizeButton(2);
                        textureView.setRatio(1.0);
                        ratio = 1.0;
                        return;
                    case R.id.player_ratio_125:
                        setVideoSizeButton(1);
                        textureView.setRatio(1.25);
                        ratio = 1.25;
                        return;
                    case R.id.player_seek_speed_1:
                        // The speed button index equals the multiplier minus one, matching the
                        // initial selection made at the end of init().
                        playbackSpeed = 1;
                        ConfigPrefs.setForwardBackSpeed(context, 1);
                        setVideoSpeedButton(0);
                        return;
                    case R.id.player_seek_speed_3:
                        playbackSpeed = 3;
                        ConfigPrefs.setForwardBackSpeed(context, 3);
                        setVideoSpeedButton(2);
                        return;
                    case R.id.player_seek_speed_2:
                        playbackSpeed = 2;
                        ConfigPrefs.setForwardBackSpeed(context, 2);
                        setVideoSpeedButton(1);
                        return;
                    case R.id.player_stretch_default:
                        // The index and the display type differ: default is index 0 and type 0,
                        // crop is index 1 and type 2, full is index 2 and type 1.
                        setVideoStretchButton(0);
                        Jzvd.setVideoImageDisplayType(0);
                        return;
                    case R.id.player_stretch_full:
                        setVideoStretchButton(2);
                        Jzvd.setVideoImageDisplayType(1);
                        return;
                    case R.id.player_stretch_crop:
                        setVideoStretchButton(1);
                        Jzvd.setVideoImageDisplayType(2);
                        return;
                    default:
                        return;
                }
                // toggle the floating window
                if (!com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                    if (WebUtils.canDrawOverlays(context)) {
                        onPlayDelayed();
                        return;
                    }
                    showOverlayPermissionDialog(6);
                    return;
                }
                String videoUrl = jzDataSource.getCurrentUrl().toString();
                String historyPageUrl = webVideoDao.getPageUrlByVideo(videoUrl);
                // When the selected tab already shows the page stored for this video and the
                // browser is in the foreground, floating mode ends in place and message 102
                // reloads the stored video in the tab. Otherwise the permission path with type 1
                // runs.
                if (uiController.getTabManager().getSelectedTab().getUrl().equals(historyPageUrl)
                        && !TextUtils.isEmpty(historyPageUrl) && !BrowserApplication.isActivityDestroyed
                        && BrowserApplication.isBrowserForeground && BrowserApplication.appState != 1) {
                    uiController.closeVideoPlayer(false);
                    com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(context,
                            !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context));
                    uiHandler.sendEmptyMessage(102);
                    return;
                }
                checkPermissionThenDownload(1);
                return;
            }
            int screen = this.screen;
            // Back in fullscreen only leaves fullscreen. Inline without floating closes the player
            // with true. Inline while floating closes with false and turns floating off.
            if (screen == SCREEN_FULLSCREEN) {
                Jzvd.backPress();
            } else if (uiController != null && screen == SCREEN_NORMAL
                    && !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                uiController.closeVideoPlayer(true);
            } else if (uiController != null && this.screen == SCREEN_NORMAL
                    && com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                uiController.closeVideoPlayer(false);
                com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(context, false);
                // A plain back stops here. Only the dialog cancel goes on to open the source page.
                if (backMode == 0) {
                    return;
                }
                if (webVideoDao != null) {
                    String videoUrl = jzDataSource.getCurrentUrl().toString();
                    if (videoUrl != null) {
                        pageUrl = webVideoDao.getPageUrlByVideo(videoUrl);
                    }
                }
                // If the stored page is already the selected tab and the activity is alive,
                // nothing more is needed. Otherwise BrowserActivity is started for that page. An
                // empty pageUrl skips this check and still starts it.
                if (!TextUtils.isEmpty(pageUrl) && pageUrl.equals(uiController.getTabManager().getSelectedTab().getUrl())
                        && !BrowserApplication.isActivityDestroyed) {
                    return;
                }
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", pageUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                WebUtils.startActivitySafely(context, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Returning false keeps the detector from resetting its baseline, so the factor stays relative
     * to the start of the pinch. The preview is ratio × factor until onScaleEnd commits it.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        textureView.setRatio(ratio * scale);
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isZooming = Boolean.TRUE;
        // Marks that zoom changed. setScreenNormal() uses this flag to reset the ratio to 1.0 when leaving
        // fullscreen.
        isSizeReset = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Commits the total factor. A ratio of 1.0 pinched out to 1.3 becomes 1.3, and the next
        // pinch starts from there.
        float scale = detector.getScaleFactor();
        isZooming = Boolean.FALSE;
        ratio = ratio * scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Read by the history panel to highlight the current page and by refreshDownloadIcon() to
     * decide whether the download button shows.
     */
    public void setCurrentUrl(String url) {
        currentPageUrl = url;
    }

    public void setDownloadState(int state) {
        try {
            ImageView view = downloadButton;
            downloadState = state;
            // An invisible download button keeps its previous icon, so a later call must re-apply
            // the stored state; both layout methods do this.
            if (view == null || view.getVisibility() != VISIBLE) {
                return;
            }
            // 5 and 6 have their own icons, and every other value uses the downloading icon. If
            // the status dialog is open it is updated too, so it matches the button.
            if (state == 5) {
                downloadButton.setImageResource(R.drawable.video_icon_downloaded);
            } else if (state == 6) {
                downloadButton.setImageResource(R.drawable.video_icon_loading_error);
            } else {
                downloadButton.setImageResource(R.drawable.video_icon_downloading);
            }
            Dialog dialog = speedDialog;
            if (dialog != null && dialog.isShowing()) {
                speedDialog.setState(downloadState);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mode 1 clears both labels once the open count is above 3. Mode 2 sets the keep-float label
     * and mode 3 the auto-play label. Every call recolours the toggles from the current
     * preferences.
     */
    public void setLeftSuspendAutoPlaying(int mode) {
        if (com.tormetra.publiccode.util.ConfigPrefs.getOpenVideoTimes(context) > 3 && mode == 1) {
            leftSuspendText.setText("");
            autoPlayText.setText("");
        }
        if (mode == 2) {
            leftSuspendText.setText("保持悬浮");
        }
        if (mode == 3) {
            autoPlayText.setText("自动播放");
        }
        leftSuspendText.setBackgroundResource(com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)
                ? R.drawable.round13_blue_bg : R.drawable.round13_lucency_bg);
        shareImage.setBackgroundResource(com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)
                ? R.drawable.round13_blue_bg : R.drawable.round13_lucency_bg);
        autoPlayText.setBackgroundResource(!com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoAutoPlaying(context).booleanValue()
                ? R.drawable.round13_lucency_bg : R.drawable.round13_blue_bg);
    }

    /**
     * Several paths read uiController, such as history saves, closing the player, and the stats
     * reports. Until this is called, loadPlayTime() and the saves skip their work.
     */
    public void setUI(PhoneUiController uiController) {
        this.uiController = uiController;
    }

    @Override
    public void changeUiToPlayingClear() {
        super.changeUiToPlayingClear();
        updateStartImage();
        // The speed tip is redrawn only outside screen == 1.
        if (screen != SCREEN_FULLSCREEN) {
            setTv2xSpeedType(speedMode);
        }
    }

    /**
     * With force set, a record is written only after more than 1000 ms of playback. Without it, a
     * record is always written when player, source and controller exist.
     */
    public void saveVideoProgress(boolean force) {
        try {
            JZMediaSystem player = mediaInterface;
            if (player != null && jzDataSource != null && uiController != null && (player.getCurrentPosition() > 1000L || !force)) {
                WebVideBean webVideBean = new WebVideBean();
                webVideBean.setTitle(uiController.getCurrentTab().webView.getTitle());
                webVideBean.setPageUrl(uiController.getCurrentTab().webView.getUrl());
                webVideBean.setVideoUrl(jzDataSource.getCurrentUrl().toString());
                webVideBean.setPlayTime(mediaInterface.getCurrentPosition());
                webVideoDao.saveWebVideo(webVideBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the base init first so its views exist, then binds this layout's extra views and
     * routes their clicks to onClick. Surface touches go to handleTouch(). At the end the
     * seek-speed button for the stored multiplier is selected.
     */
    @Override
    @SuppressLint("WrongViewCast")
    public void init(Context ctx) {
        super.init(ctx);
        context = ctx;
        speedText = (TextView) findViewById(R.id.player_speed_text);
        speedText.setOnClickListener(this);
        album_image = (ImageView) findViewById(R.id.player_album_image);
        speedRecycler = (RecyclerView) findViewById(R.id.player_speed_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        speedRecycler.setLayoutManager(layoutManager);
        speedRecycler.setItemAnimator(new DefaultItemAnimator());
        speedRecycler.setHasFixedSize(true);
        speedPanelLayout = (RelativeLayout) findViewById(R.id.player_speed_panel);
        lock_btn = (ImageView) findViewById(R.id.player_lock_button);
        lock_btn.setOnClickListener(this);
        totalTimeText = (TextView) findViewById(R.id.total);
        surfaceContainer = findViewById(R.id.surface_container);
        center_play_image = (ImageView) findViewById(R.id.player_center_play_image);
        download_container = (RelativeLayout) findViewById(R.id.player_download_container);
        bottomSeekBar = (CacheSeekBar) findViewById(R.id.bottom_seek_progress);
        bottomControlLayout = (RelativeLayout) findViewById(R.id.player_bottom_control_layout);
        backImage = (ImageView) findViewById(R.id.player_back_image);
        shareImage = (ImageView) findViewById(R.id.player_share_image);
        floatButton = (ImageView) findViewById(R.id.player_float_button);
        scaleImage = (ScaleImage) findViewById(R.id.player_scale_image);
        bottom_play_image = (ImageView) findViewById(R.id.player_bottom_play_image);
        backImage.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        bottom_play_image.setOnClickListener(this);
        floatButton.setOnClickListener(this);
        scaleImage.setOnClickListener(this);
        scaleImage.setOnScaledListener(this);
        download_container.setOnClickListener(this);
        setProgressChangedListener(this);
        surfaceContainer.setOnClickListener(this);
        // All surface touches pass through handleTouch(), which decides between the fullscreen and
        // fallback gesture handlers.
        surfaceContainer.setOnTouchListener((view, event) -> handleTouch(view, event));
        surfaceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In floating mode a double tap within 300 ms leaves floating mode, or reloads in
                // place, using the same rules as onClick's floating toggle. A single tap records
                // its time and marks the controls for hiding. Outside floating mode a click only
                // restarts the auto-hide timer.
                if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                    System.currentTimeMillis();
                    long uptimeMillis = SystemClock.uptimeMillis();
                    long interval = uptimeMillis - lastClickTime;
                    // double tap toggles the floating window
                    if (interval < 300L) {
                        setBottomControlsVisibility(GONE);
                        if (!com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                            if (WebUtils.canDrawOverlays(context)) {
                                onPlayDelayed();
                            } else {
                                showOverlayPermissionDialog(6);
                            }
                        } else {
                            try {
                                String videoUrl = jzDataSource.getCurrentUrl().toString();
                                String historyPageUrl = webVideoDao.getPageUrlByVideo(videoUrl);
                                if (uiController.getTabManager().getSelectedTab().getUrl().equals(historyPageUrl)
                                        && !TextUtils.isEmpty(historyPageUrl)
                                        && !BrowserApplication.isActivityDestroyed && BrowserApplication.isBrowserForeground
                                        && BrowserApplication.appState != 1) {
                                    uiController.closeVideoPlayer(false);
                                    com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(context,
                                            !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context));
                                    uiHandler.sendEmptyMessage(102);
                                } else {
                                    checkPermissionThenDownload(1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        String message = "onClick::::::::: " + surfaceContainer;
                        return;
                    }
                    controlsHidden = true;
                    // lastClickTime is not updated on a double tap, so a third quick tap is
                    // measured from the first tap.
                    lastClickTime = uptimeMillis;
                } else {
                    startDismissControlViewTimer();
                }
            }
        });
        // Matches onClick's float-button case, except that it leaves the bottom controls alone.
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((!BrowserApplication.isBrowserForeground || BrowserApplication.appState == 1)
                        && com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                    Intent intent = new Intent(context, BrowserActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (cn.jzvd.JZUtils.scanForActivity(getContext()).isFinishing()) {
                        uiController.closeVideoPlayer(false);
                        String historyPageUrl = webVideoDao.getPageUrlByVideo(jzDataSource.getCurrentUrl().toString());
                        intent.putExtra("url", TextUtils.isEmpty(historyPageUrl) ? jzDataSource.getCurrentUrl().toString() : historyPageUrl);
                        BrowserApplication.appContext.startActivity(intent);
                        ConfigPrefs.setActivityFinishState(context, Boolean.TRUE);
                        return;
                    }
                    BrowserApplication.appContext.startActivity(intent);
                }
                toggleFullscreen(0, true);
            }
        });
        tipView = findViewById(R.id.player_tip_view);
        speedTipLayout = (LinearLayout) findViewById(R.id.player_speed_tip_layout);
        speedTipText = (TextView) findViewById(R.id.player_speed_tip_text);
        fast_forward_icon = (ImageView) findViewById(R.id.player_fast_forward_icon);
        tipView.setOnClickListener(view -> onTipClicked(view));
        downloadButton = (ImageView) findViewById(R.id.player_download_button);
        downloadButton.setOnClickListener(this);
        loopButton = (ImageView) findViewById(R.id.player_loop_button);
        musicPlayButton = (ImageView) findViewById(R.id.player_music_button);
        loopButton.setOnClickListener(this);
        musicPlayButton.setOnClickListener(this);
        historyButtonLayout = (RelativeLayout) findViewById(R.id.player_history_button_layout);
        historyButtonLayout.setOnClickListener(this);
        lockLayout = (RelativeLayout) findViewById(R.id.player_lock_layout);
        downloadVideoButton = (ImageView) findViewById(R.id.player_download_video_button);
        downloadVideoButton.setOnClickListener(this);
        topBarLayout = (RelativeLayout) findViewById(R.id.player_top_bar);
        autoPlayText = (TextView) findViewById(R.id.player_auto_play_text);
        leftSuspendText = (TextView) findViewById(R.id.player_keep_float_text);
        leftSuspendText.setOnClickListener(this);
        autoPlayText.setOnClickListener(this);
        extra_icon = (ImageView) findViewById(R.id.player_extra_icon);
        extra_icon.setOnClickListener(this);
        shortcutView = findViewById(R.id.player_shortcut_view);
        hintView = findViewById(R.id.player_hint_view);
        shortcutView.setOnClickListener(this);
        hintView.setOnClickListener(this);
        dialogView = findViewById(R.id.player_dialog_view);
        dialogCancelView = findViewById(R.id.player_dialog_cancel_view);
        dialogCancelView.setOnClickListener(this);
        confirmButton = (Button) findViewById(R.id.player_dialog_confirm);
        confirmButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(R.id.player_dialog_cancel);
        cancelButton.setOnClickListener(this);
        historyPanel = (LinearLayout) findViewById(R.id.player_history_panel);
        closeHistoryButton = (ImageView) findViewById(R.id.player_close_history);
        clearHistoryButton = (ImageView) findViewById(R.id.player_clear_history);
        closeHistoryButton.setOnClickListener(this);
        clearHistoryButton.setOnClickListener(this);
        historyRecycler = (RecyclerView) findViewById(R.id.player_history_recycler);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        historyRecycler.setNestedScrollingEnabled(false);
        historyRecycler.setLayoutManager(layoutManager1);
        historyAdapter = new VideoHistoryStdAdapter(context);
        historyRecycler.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(new BaseAdapter.ItemClickListener<WebVideBean>() {
            @Override
            public void onItemClick(WebVideBean webVideBean, int position) {
                // Opens the entry's page in the current tab and closes the panel. The video itself
                // starts from that page, not from here.
                webViewController.getCurrentTab().openUrl(webVideBean.getPageUrl(), null);
                ToolbarFader.animateVisibility(historyPanel, false);
            }
        });
        // One full turn every 12 seconds, repeated without end (-1 is ValueAnimator.INFINITE), at
        // a constant rate. showPauseState() starts or resumes it and updateStartImage() pauses or
        // cancels it.
        rotateAnimator = ObjectAnimator.ofFloat(album_image, "rotation", 0f, 360f);
        rotateAnimator.setDuration(12000L);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(-1);
        if (isAudioPlaying()) {
            album_image.setVisibility(VISIBLE);
            if (screen == SCREEN_FULLSCREEN) {
                musicPlayButton.setVisibility(GONE);
            } else {
                musicPlayButton.setVisibility(VISIBLE);
            }
        } else {
            album_image.setVisibility(GONE);
            musicPlayButton.setVisibility(GONE);
        }
        settingsPanel = (LinearLayout) findViewById(R.id.player_settings_panel);
        stretchDefaultText = (TextView) findViewById(R.id.player_stretch_default);
        stretchCropText = (TextView) findViewById(R.id.player_stretch_crop);
        stretchFullText = (TextView) findViewById(R.id.player_stretch_full);
        stretchButtons = new ArrayList<>();
        stretchButtons.add(stretchDefaultText);
        stretchButtons.add(stretchCropText);
        stretchButtons.add(stretchFullText);
        stretchDefaultText.setOnClickListener(this);
        stretchCropText.setOnClickListener(this);
        stretchFullText.setOnClickListener(this);
        sizeButtons = new ArrayList<>();
        ratio150Button = (TextView) findViewById(R.id.player_ratio_150);
        ratio125Button = (TextView) findViewById(R.id.player_ratio_125);
        ratio100Button = (TextView) findViewById(R.id.player_ratio_100);
        ratio075Button = (TextView) findViewById(R.id.player_ratio_075);
        ratio050Button = (TextView) findViewById(R.id.player_ratio_050);
        sizeButtons.add(ratio150Button);
        sizeButtons.add(ratio125Button);
        sizeButtons.add(ratio100Button);
        sizeButtons.add(ratio075Button);
        sizeButtons.add(ratio050Button);
        ratio150Button.setOnClickListener(this);
        ratio125Button.setOnClickListener(this);
        ratio100Button.setOnClickListener(this);
        ratio075Button.setOnClickListener(this);
        ratio050Button.setOnClickListener(this);
        speedButtons = new ArrayList<>();
        speed1Text = (TextView) findViewById(R.id.player_seek_speed_1);
        speed2Text = (TextView) findViewById(R.id.player_seek_speed_2);
        speed3Text = (TextView) findViewById(R.id.player_seek_speed_3);
        speedButtons.add(speed1Text);
        speedButtons.add(speed2Text);
        speedButtons.add(speed3Text);
        speed1Text.setOnClickListener(this);
        speed2Text.setOnClickListener(this);
        speed3Text.setOnClickListener(this);
        miracastButton = (ImageView) findViewById(R.id.player_miracast_button);
        orientationButton = (ImageView) findViewById(R.id.player_orientation_button);
        orientationButton.setOnClickListener(this);
        miracastButton.setOnClickListener(this);
        // Selects the button for the stored multiplier. A stored value of 2 highlights index 1.
        setVideoSpeedButton(ConfigPrefs.getForwardBackSpeed(context) - 1);
    }

    // clears the listed playback history
    public void showClearHistoryDialog() {
        // Both actions post the same sticky event, so the system UI is restored whether or not the
        // user confirms. Only the second action deletes.
        ActionSheetDialog actionSheetDialog = new ActionSheetDialog(context, new ActionSheetDialog.ActionListener() {
            @Override
            public void onFirstAction() {
                EventBus.getDefault().postSticky("gson_SystemUI");
            }

            @Override
            public void onSecondAction() {
                EventBus.getDefault().postSticky("gson_SystemUI");
                if (webVideoDao == null) {
                    return;
                }
                try {
                    // Deletes only the entries now held by the adapter, one by one by page URL,
                    // then empties the adapter and hides the panel. Any failure is printed and the
                    // panel stays as it is.
                    List recyList = historyAdapter.getData();
                    for (int i = 0; i < recyList.size(); i++) {
                        webVideoDao.deleteWebVideo(((WebVideBean) recyList.get(i)).getPageUrl());
                    }
                    historyAdapter.clear();
                    ToolbarFader.animateVisibility(historyPanel, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void close() {
            }
        }, R.style.BaseDialogTheme);
        actionSheetDialog.setMessage(context.getString(R.string.clear_play_history_confirm));
        actionSheetDialog.setCancelText("取消");
        actionSheetDialog.setConfirmText("确认");
        actionSheetDialog.setCancelable(true);
        actionSheetDialog.show();
        // Called after show(), so the dialog opens in its secondary layout.
        actionSheetDialog.switchToSecondary();
    }

    @Override
    public void changeUiToNormal() {
        super.changeUiToNormal();
        // Hides the album art when the player returns to idle, because the base reset does not
        // know this view exists.
        album_image.setVisibility(GONE);
    }

    @Override
    public void startVideoOnMobileData() {
        // A null choice shows the mobile-data prompt. An explicit false falls back to the base
        // behaviour. A true choice (Wi-Fi connected or connecting) starts playback.
        Boolean allowed = ToastUtil.isNetworkConnected(context);
        if (allowed == null) {
            showWifiDialog();
        } else if (!allowed) {
            super.startVideoOnMobileData();
        } else {
            startVideo();
        }
    }

    /**
     * Any exception while moving the view is printed, and the player stays where it was.
     */
    @Override
    public void gotoScreenFullscreen() {
        try {
            // In floating mode the view leaves the window manager before it is detached from its
            // parent. The parent is pushed on Jzvd.CONTAINER_LIST so gotoScreenNormal() can restore it, and the view is put on
            // the activity decor view.
            if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context) && !isFloating) {
                View parent = (View) getParent();
                windowManager.removeView(parent);
                ViewGroup vp = (ViewGroup) getParent();
                vp.removeView(this);
                // cloneAJzvd fills the old container with a copy, so the page keeps a player while
                // this instance sits on the decor view.
                cloneAJzvd(vp);
                Jzvd.CONTAINER_LIST.add(vp);
                ((ViewGroup) cn.jzvd.JZUtils.scanForActivity(getContext()).getWindow().getDecorView())
                        .addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                setScreenFullscreen();
                cn.jzvd.JZUtils.hideStatusBar(getContext());
                cn.jzvd.JZUtils.setRequestedOrientation(getContext(), Jzvd.FULLSCREEN_ORIENTATION);
            } else {
                super.gotoScreenFullscreen();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startVideoDownload() {
        // Requires context to be an Activity and a data source with a current URL. The orientation
        // flag lets the download dialog fit its layout to the video.
        JZTextureView view = textureView;
        // 1 when view.currentVideoWidth is greater than view.currentVideoHeight, and 0 otherwise or with no view.
        int isHorizontal = view != null && view.currentVideoWidth > view.currentVideoHeight ? 1 : 0;
        DownloadVideoUtil.showDownloadDialog((Activity) context, jzDataSource.getCurrentUrl().toString(), jzDataSource.title, screen, isHorizontal);
    }

    @Override
    public void changeUiToPlayingShow() {
        // Shows the top and bottom bars and the bottom progress bar. The start button, loading,
        // poster and retry stay hidden.
        setAllControlsVisiblity(VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE);
        updateStartImage();
    }

    /**
     * Hides the lock button, top bar and shortcut right away. The remaining views are hidden in a
     * posted call, and only when a video is loaded.
     */
    public void hideControlsLayout() {
        lock_btn.setVisibility(INVISIBLE);
        topBarLayout.setVisibility(GONE);
        shortcutView.setVisibility(GONE);
        int state = this.state;
        if (state != STATE_NORMAL && state != STATE_ERROR && state != STATE_AUTO_COMPLETE) {
            post(() -> hideFavoritesPanel());
        }
        int state1 = this.state;
        if (state1 != STATE_NORMAL && state1 != STATE_ERROR && state1 != STATE_AUTO_COMPLETE) {
            speedPanelLayout.setVisibility(GONE);
        }
    }

    /**
     * Buffer callbacks can arrive many times a second. Passing at most one per second keeps the
     * cache bar redraws down. Updates in between are dropped, not queued.
     */
    @Override
    public void setBufferProgress(int percent) {
        if (System.currentTimeMillis() - lastBufferUpdateTime > 1000L) {
            lastBufferUpdateTime = System.currentTimeMillis();
            Object url = jzDataSource.getCurrentUrl();
            if (url != null) {
                bottomSeekBar.updateCache(url.toString(), percent);
            }
        }
    }

    /**
     * Mode 0 toggles between inline and fullscreen, and any other mode only exits. Both do nothing
     * once playback is at STATE_AUTO_COMPLETE.
     */
    public void toggleFullscreen(int mode, boolean checkRotation) {
        if (mode == 0) {
            if (state == STATE_AUTO_COMPLETE) {
                return;
            }
            if (screen == SCREEN_FULLSCREEN) {
                if (BrowserApplication.fullscreenHookEnabled) {
                    com.tormetra.ebrowser.ViewHelper.onExitFullscreen(context);
                }
                Jzvd.backPress();
                WebVideoUtils.setFullScreen(context, false);
            } else {
                if (BrowserApplication.fullscreenHookEnabled) {
                    com.tormetra.ebrowser.ViewHelper.onEnterFullscreen(context);
                }
                showTipOnce = false;
                if (checkRotation) {
                    JZTextureView view = textureView;
                    // The rotation mode is chosen only when checkRotation is true: 1 when view.currentVideoWidth
                    // is greater than view.currentVideoHeight, 6 when accelerometer rotation is on, and 0 when it
                    // is off or the setting is missing.
                    if (view != null && view.currentVideoWidth > view.currentVideoHeight) {
                        Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        int rotation;
                        try {
                            rotation = Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation");
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                            rotation = 0;
                        }
                        if (rotation == 1) {
                            Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                        } else {
                            Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        }
                    }
                }
                // The first time, with the guide not yet seen, the player is paused and the guide
                // dialog goes fullscreen on confirm. Afterwards it goes fullscreen straight away.
                // setScreenFullscreen() records that the guide has been seen.
                if (!AppPrefs.isVideoShowGuide(context)) {
                    pauseVideo();
                }
                ErrorReporter.reportEvent(context, "video_click", "fullscreen");
                if (!AppPrefs.isVideoShowGuide(context)) {
                    showFullscreenTip();
                } else {
                    gotoScreenFullscreen();
                    WebVideoUtils.setFullScreen(context, true);
                }
            }
        } else {
            if (state == STATE_AUTO_COMPLETE) {
                return;
            }
            Jzvd.backPress();
            WebVideoUtils.setFullScreen(context, false);
        }
    }

    /**
     * Calls only the base reset and skips the zero-time history write in this class's reset().
     */
    public void releaseWithoutSaving() {
        super.reset();
    }

    /**
     * Compares the stored video URL for the page with the one playing. If they differ, the
     * "onCkeckVideoUrlReplay" event is dispatched with the stored URL so the page can switch to
     * it.
     */
    public void checkReplayUrl() {
        try {
            if (mediaInterface != null && jzDataSource != null) {
                BrowserPageView controller = uiController;
                if (controller != null) {
                    String videoUrl = webVideoDao.getVideoUrlByPage(controller.getCurrentTab().webView.getUrl());
                    if (!TextUtils.isEmpty(videoUrl) && !jzDataSource.getCurrentUrl().equals(videoUrl)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("videoUrl", videoUrl);
                        PageController.dispatch("onCkeckVideoUrlReplay", bundle);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the playing state itself instead of calling the base method. It first saves the current
     * position for the page, then seeks, starts the progress timer, reapplies the saved speed, and
     * resets the controls.
     */
    @Override
    public void onStatePlaying() {
        try {
            if (mediaInterface != null && jzDataSource != null && uiController != null) {
                String message = "onStatePlaying :   " + jzDataSource.getCurrentUrl() + "_" + mediaInterface.getCurrentPosition();
                long currentPosition = mediaInterface.getCurrentPosition();
                WebVideBean webVideBean = new WebVideBean();
                webVideBean.setTitle(uiController.getCurrentTab().webView.getTitle());
                webVideBean.setPageUrl(uiController.getCurrentTab().webView.getUrl());
                webVideBean.setVideoUrl(jzDataSource.getCurrentUrl().toString());
                webVideBean.setPlayTime(currentPosition);
                webVideoDao.saveWebVideo(webVideBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Makes the loading slot passed to the base setAllControlsVisiblity invisible while
        // playing. onControlsShown() sets it back to VISIBLE.
        controlVisibility = INVISIBLE;
        if (hintView.getVisibility() == VISIBLE) {
            hintView.setVisibility(GONE);
        }
        if (replayTextView.getVisibility() == VISIBLE) {
            replayTextView.setVisibility(INVISIBLE);
        }
        try {
            // A pending showWifiDialog (from loadPlayTime) takes priority over the position stored by
            // cn.jzvd.JZUtils and is used once.
            long seekTo = seekToInAdvance;
            // seekToInAdvance is used once and cleared. For example, a stored 95000 ms from
            // loadPlayTime() seeks there, and later resumes fall back to
            // cn.jzvd.JZUtils.getSavedProgress.
            if (seekTo != 0L) {
                JZMediaSystem player = mediaInterface;
                if (player != null) {
                    player.seekTo(seekTo);
                }
                seekToInAdvance = 0L;
            } else {
                long videoPlayTime = cn.jzvd.JZUtils.getSavedProgress(getContext(), jzDataSource.getCurrentUrl());
                if (videoPlayTime != 0L) {
                    JZMediaSystem player = mediaInterface;
                    if (player != null) {
                        player.seekTo(videoPlayTime);
                    }
                }
            }
            state = STATE_PLAYING;
            startProgressTimer();
            changeUiToPlayingClear();
            // The duration in whole seconds decides whether the speed control shows. A 25 s clip
            // hides it and disables dragging on the progress bar.
            setSpeedTextVisible((int) (getDuration() / 1000L));
            float savedSpeed = WebVideoUtils.getSavedDoubleSpeed(context);
            if (savedSpeed != 1.0F) {
                JZMediaSystem player = mediaInterface;
                // The speed label changes only when the player accepts the saved speed. A failed
                // setSpeed leaves the label as it was.
                if (player != null && player.setSpeed(savedSpeed)) {
                    speedText.setText("" + savedSpeed);
                }
            }
            // Controls are reset only when this play state did not come from a seek gesture, so
            // the controls do not flash after the user seeks.
            if (!hasSeekGesture) {
                setAllControlsVisiblity(VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE);
            }
            updateStartImage();
            startDismissControlViewTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the inline player, flips the keep-suspend preference, and reloads the stored video
     * through message 102. The delay is 100 ms if floating was on before the flip and 600 ms
     * otherwise.
     */
    public void onPlayDelayed() {
        uiController.closeVideoPlayer(true);
        int delay = com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context) ? 100 : 600;
        com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(context,
                !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context));
        uiHandler.sendEmptyMessageDelayed(102, delay);
    }

    /**
     * Writes the zero-time record before the base reset clears jzDataSource, because
     * saveVideoRecord() reads it.
     */
    @Override
    public void reset() {
        saveVideoRecord();
        super.reset();
    }

    /**
     * Checks only the keep-suspend preference, unlike gotoScreenFullscreen(), which also checks
     * isFloating. Either path ends by hiding the navigation bar after a second.
     */
    @Override
    public void gotoScreenNormal() {
        try {
            // Reverses gotoScreenFullscreen(): the view leaves the decor view, is put back into the saved parent, and
            // that parent is re-added to the window manager before it is popped from Jzvd.CONTAINER_LIST.
            if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                gobakFullscreenTime = System.currentTimeMillis();
                ((ViewGroup) cn.jzvd.JZUtils.scanForActivity(getContext()).getWindow().getDecorView()).removeView(this);
                Jzvd.CONTAINER_LIST.getLast().removeAllViews();
                Jzvd.CONTAINER_LIST.getLast().addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                View last = Jzvd.CONTAINER_LIST.getLast();
                windowManager.addView(last, windowParams);
                Jzvd.CONTAINER_LIST.pop();
                setScreenNormal();
                cn.jzvd.JZUtils.showStatusBar(getContext());
                cn.jzvd.JZUtils.setRequestedOrientation(getContext(), Jzvd.NORMAL_ORIENTATION);
                cn.jzvd.JZUtils.showSystemUI(getContext());
            } else {
                super.gotoScreenNormal();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideSystemUiDelayed();
    }

    /**
     * The first-progress check in onProgress() is re-armed. A finished video writes the zero-time
     * record and skips the base reset, so its time labels stay.
     */
    @Override
    public void resetProgressAndTime() {
        try {
            isFirstPlay = true;
            dismissProgressDialog();
            if (state == STATE_AUTO_COMPLETE) {
                saveVideoRecord();
                return;
            }
            super.resetProgressAndTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgress(int percent, long seekTimePosition, long totalTimeDuration) {
        super.onProgress(percent, seekTimePosition, totalTimeDuration);
        try {
            if (isFirstPlay) {
                Boolean allowed = ToastUtil.isNetworkConnected(context);
                if (allowed != null && !allowed) {
                    pauseVideo();
                }
                isFirstPlay = false;
                BrowserPageView controller = uiController;
                if (controller != null) {
                    String pageUrl = controller.getCurrentTab().webView.getUrl();
                    VideoStats.report(context, 2, pageUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception while recording the start is ignored, so reporting never affects playback.
     */
    @Override
    public void startVideo() {
        // resetProgressAndTime() runs before the base start, and the saved position is loaded afterwards so onStatePlaying() can
        // seek to it.
        resetProgressAndTime();
        pausedByUser = false;
        super.startVideo();
        loadPlayTime();
        try {
            BrowserPageView controller = uiController;
            if (controller != null) {
                RatingUtils.record(context, 2, 1, controller.getCurrentTab().webView.getUrl());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called with side effects: it sets the unlock icon, shows the lock button in fullscreen and
     * restarts the hide timer, and then reports whether the player is locked in fullscreen.
     */
    public boolean isLockedFullscreen() {
        boolean locked = false;
        try {
            lock_btn.setImageResource(R.drawable.jz_icon_unlock);
            if (screen == SCREEN_FULLSCREEN) {
                lock_btn.setVisibility(VISIBLE);
            }
            startDismissControlViewTimer();
            // True only in screen == 1 while locked. This call also shows the lock button and restarts
            // the hide timer.
            if (screen == SCREEN_FULLSCREEN && isLocked) {
                locked = true;
            }
            return locked;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Calls only the base reset, skipping the first-play re-arm and the finished-state save of
     * this class's override. resumeBaseVideo() and updateProgressBase() follow the same pattern.
     */
    public void restartPlayback() {
        super.resetProgressAndTime();
    }

    /**
     * Picks the start, center and bottom icons and the retry layout by state. It ends by showing
     * the download container only while loading is visible on an unlocked player.
     */
    @Override
    public void updateStartImage() {
        int state = this.state;
        if (state == STATE_PLAYING) {
            showPauseState();
        } else if (state == STATE_ERROR) {
            startButton.setVisibility(INVISIBLE);
            mRetryLayout.setVisibility(GONE);
        } else if (state == STATE_AUTO_COMPLETE) {
            startButton.setVisibility(VISIBLE);
            startButton.setImageResource(R.drawable.jz_icon_refresh_bg);
            mRetryLayout.setVisibility(VISIBLE);
            lockLayout.setVisibility(GONE);
            downloadVideoButton.setVisibility(GONE);
            if (isAudioPlaying()) {
                rotateAnimator.cancel();
            }
        } else if (state == STATE_PAUSE) {
            center_play_image.setImageResource(R.drawable.jz_icon_start);
            bottom_play_image.setImageResource(R.drawable.jz_icon_start);
            mRetryLayout.setVisibility(GONE);
            // For audio, the big start button stays hidden and the album art stops spinning. For a
            // user pause it stays hidden too, with the replay text. Any other pause shows it.
            if (isAudioPlaying()) {
                startButton.setVisibility(INVISIBLE);
                startButton.setImageResource(R.drawable.jz_icon_start_bg);
                rotateAnimator.pause();
            } else if (pausedByUser) {
                replayTextView.setVisibility(INVISIBLE);
                startButton.setVisibility(INVISIBLE);
            } else {
                startButton.setVisibility(VISIBLE);
                startButton.setImageResource(R.drawable.jz_icon_start_bg);
            }
        } else {
            startButton.setImageResource(R.drawable.jz_icon_start_bg);
            center_play_image.setImageResource(R.drawable.jz_icon_start);
            bottom_play_image.setImageResource(R.drawable.jz_icon_start);
            mRetryLayout.setVisibility(GONE);
        }
        // The download container follows loadingProgressBar's visibility, but never while locked.
        if (!isLocked && loadingProgressBar.getVisibility() == VISIBLE) {
            download_container.setVisibility(VISIBLE);
        } else {
            download_container.setVisibility(GONE);
        }
    }

    /**
     * The hint appears on the first fullscreen showing and never again for this view. Inline
     * without floating it also brings back the shortcut and a replay text that onStatePlaying()
     * had hidden.
     */
    public void onControlsShown() {
        controlVisibility = VISIBLE;
        if (screen == SCREEN_FULLSCREEN && showTipOnce) {
            hintView.setVisibility(VISIBLE);
            showTipOnce = false;
        }
        if (screen != SCREEN_FULLSCREEN && !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            shortcutView.setVisibility(VISIBLE);
        }
        if (replayTextView.getVisibility() == INVISIBLE) {
            replayTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Resizes the floating window at 16:9 from the handle's drag. Whichever axis grew more sets
     * the size, and the other is derived. The result is clamped and saved, and the saved window
     * position is re-applied.
     */
    @Override
    public void onScaled(float deltaX, float deltaY, @NonNull MotionEvent motionEvent) {
        String message = "onScaled：：：：：: " + deltaX + deltaY;
        isScaling = true;
        if (!com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            return;
        }
        // keep the floating window at 16:9
        float scaledHeight = 9.0F * deltaX / 16.0F;
        // With a 540 px wide window, deltaX 60 and deltaY 10, 9×60/16 = 33.75 is greater than 10,
        // so the width becomes 600 and the height 337.
        if (scaledHeight > deltaY) {
            windowWidth = (int) (windowParams.width + deltaX);
            windowHeight = windowWidth * 9 / 16;
        } else if (scaledHeight < deltaY) {
            windowHeight = (int) (windowParams.height + deltaY);
            windowWidth = windowHeight * 16 / 9;
        }
        // When the expected and actual heights are equal, neither branch runs and the previous
        // windowWidth and windowHeight are reused before clamping.
        if (windowWidth > maxWidth) {
            windowWidth = maxWidth;
        } else if (windowWidth < minWidth) {
            windowWidth = minWidth;
        }
        if (windowHeight > maxHeight) {
            windowHeight = maxHeight;
        } else if (windowHeight < minHeight) {
            windowHeight = minHeight;
        }
        // The window position comes from the saved preferences, which the drag handler updates on
        // each move, so resizing does not undo a drag.
        windowParams.y = com.tormetra.publiccode.util.ConfigPrefs.getVideoPipY(context);
        windowParams.x = com.tormetra.publiccode.util.ConfigPrefs.getVideoPipX(context);
        windowParams.width = windowWidth;
        windowParams.height = windowHeight;
        com.tormetra.publiccode.util.ConfigPrefs.setVideoPipHeight(context, windowParams.height);
        com.tormetra.publiccode.util.ConfigPrefs.setVideoPipWidth(context, windowWidth);
        String message1 = "onScaled：：：：：: " + deltaX + "——————" + deltaY;
        String message2 = "onScaled：：：：：: " + windowParams.width + "  / " + windowParams.height;
        View parent = (View) getParent();
        windowManager.updateViewLayout(parent, windowParams);
        isScaling = false;
    }

    public void resumeBaseVideo() {
        super.startVideo();
    }

    /**
     * duration is in seconds. Below API 23 the speed control is always hidden and progressBar is
     * left as it is.
     */
    public void setSpeedTextVisible(int duration) {
        if (Build.VERSION.SDK_INT < 23) {
            speedText.setVisibility(INVISIBLE);
            return;
        }
        // The speed control is offered only for videos longer than 30 s. The same check enables or
        // disables progressBar.
        if (duration > 30) {
            speedText.setVisibility(VISIBLE);
            progressBar.setEnabled(true);
        } else {
            speedText.setVisibility(INVISIBLE);
            progressBar.setEnabled(false);
        }
    }

    /**
     * Calls the base completion directly, so unlike onAutoCompletion() it leaves the fullscreen
     * flag as it is. It still restarts through the retry button when loop play is on.
     */
    public void onResetPlayer() {
        super.onAutoCompletion();
        if (AppConfig.loopPlay) {
            mRetryBtn.performClick();
        }
    }

    /**
     * Fullscreen, floating and inline each get their own rules. In fullscreen while locked, each
     * call only toggles the lock button, so repeated calls make it blink on and off. Floating mode
     * hides every base control and only toggles the bottom bar.
     */
    @Override
    public void setAllControlsVisiblity(int topVisibility, int bottomVisibility, int startVisibility, int loadingVisibility,
                  int posterVisibility, int bottomProgressVisibility, int retryVisibility) {
        if (screen == SCREEN_FULLSCREEN) {
            topBarLayout.setVisibility(GONE);
            if (isLocked) {
                lock_btn.setVisibility(lock_btn.getVisibility() == VISIBLE ? GONE : VISIBLE);
                lock_btn.setImageResource(R.drawable.jz_icon_unlock);
            } else {
                lock_btn.setVisibility(topVisibility == INVISIBLE ? GONE : VISIBLE);
                lockLayout.setVisibility(topVisibility == INVISIBLE ? GONE : VISIBLE);
                if (isAudioPlaying()) {
                    downloadVideoButton.setVisibility(GONE);
                } else {
                    downloadVideoButton.setVisibility(topVisibility == INVISIBLE ? GONE : VISIBLE);
                }
                extra_icon.setVisibility(VISIBLE);
                lock_btn.setImageResource(R.drawable.jz_icon_lock);
                // The loading argument is replaced by controlVisibility, so the caller's loading
                // value is never used here.
                super.setAllControlsVisiblity(topVisibility, bottomVisibility, startVisibility, controlVisibility, posterVisibility,
                        bottomProgressVisibility, retryVisibility);
                if (topVisibility == INVISIBLE && speedPanelLayout.getVisibility() == VISIBLE) {
                    speedPanelLayout.setVisibility(GONE);
                }
                shortcutView.setVisibility(GONE);
                setBottomControlsVisibility(GONE);
            }
        } else if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            // A tap on the floating window hides the bottom bar if it is showing and a single
            // click was recorded. Otherwise it shows the bar and starts the 5 s hide timer.
            if (bottomControlLayout.getVisibility() == VISIBLE && controlsHidden) {
                setBottomControlsVisibility(GONE);
            } else {
                setBottomControlsVisibility(VISIBLE);
                startDismissControlViewTimer();
            }
            lock_btn.setVisibility(GONE);
            shortcutView.setVisibility(GONE);
            lockLayout.setVisibility(GONE);
            topBarLayout.setVisibility(GONE);
            downloadVideoButton.setVisibility(GONE);
            extra_icon.setVisibility(GONE);
            speedPanelLayout.setVisibility(GONE);
            super.setAllControlsVisiblity(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
        } else {
            setBottomControlsVisibility(GONE);
            lock_btn.setVisibility(GONE);
            super.setAllControlsVisiblity(topVisibility, bottomVisibility, startVisibility, controlVisibility, posterVisibility,
                    bottomProgressVisibility, retryVisibility);
            shortcutView.setVisibility(topVisibility);
            lockLayout.setVisibility(topVisibility == INVISIBLE ? GONE : VISIBLE);
            topBarLayout.setVisibility(topVisibility == INVISIBLE ? GONE : VISIBLE);
            downloadVideoButton.setVisibility(GONE);
            extra_icon.setVisibility(GONE);
            if (topVisibility == INVISIBLE && speedPanelLayout.getVisibility() == VISIBLE) {
                speedPanelLayout.setVisibility(GONE);
            }
        }
    }

    @Override
    public void showWifiDialog() {
        // A null network result uses the base Wi-Fi dialog. Any other result shows this layout's
        // dialogView, whose confirm clicks mRetryBtn.
        if (ToastUtil.isNetworkConnected(context) == null) {
            super.showWifiDialog();
        } else {
            dialogView.setVisibility(VISIBLE);
            // The MyFullScreenJzvdStd variant has no cancel button, so the confirm button is
            // centred alone. The inline variant places confirm to the left of the anchor with
            // cancel visible.
            if (this instanceof MyFullScreenJzvdStd) {
                cancelButton.setVisibility(GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmButton.getLayoutParams();
                params.removeRule(RelativeLayout.LEFT_OF);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                cancelButton.setVisibility(VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmButton.getLayoutParams();
                // R.id.player_dialog_anchor is the view the confirm button is placed to the left of.
                params.addRule(RelativeLayout.LEFT_OF, R.id.player_dialog_anchor);
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        }
    }

    /**
     * The dismiss timer may call this from its own thread, so the view changes are posted to the
     * UI thread.
     */
    @Override
    public void dissmissControlView() {
        post(() -> updateLockVisibility());
    }

    /**
     * Sets up fullscreen extras after the base switch: lock button, 38 dp layout, saved
     * brightness, and the guide tip the first time. Message 103 then shows the orientation button
     * 300 ms later.
     */
    @Override
    public void setScreenFullscreen() {
        super.setScreenFullscreen();
        lock_btn.setVisibility(VISIBLE);
        topBarLayout.setVisibility(GONE);
        setBottomControlsVisibility(GONE);
        if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            download_container.setVisibility(VISIBLE);
            setAllControlsVisiblity(VISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
            startDismissControlViewTimer();
        }
        if (isAudioPlaying()) {
            downloadVideoButton.setVisibility(GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(album_image.getLayoutParams());
            params.width = DisplayUtils.dp2px(174);
            params.height = DisplayUtils.dp2px(174);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            album_image.setLayoutParams(params);
        } else {
            downloadVideoButton.setVisibility(VISIBLE);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) speedText.getLayoutParams();
        layoutParams.rightMargin = WebUtils.dpToPx(context, 59);
        speedText.setLayoutParams(layoutParams);
        extra_icon.setVisibility(VISIBLE);
        fullscreenButton.setImageResource(R.drawable.jz_icon_fulldis);
        WebVideoUtils.setFullScreen(context, true);
        backButton.setVisibility(GONE);
        // The guide flag is saved as soon as the tip shows, so only the first fullscreen entry
        // ever gets it.
        boolean guideShown = AppPrefs.isVideoShowGuide(context);
        if (screen == SCREEN_FULLSCREEN && !guideShown) {
            tipView.setVisibility(VISIBLE);
            if (!controlsShowing) {
                uiHandler.sendEmptyMessage(101);
            }
            AppPrefs.saveVideoShowGuide(context, true);
            controlsShowing = true;
        } else if (tipView.getVisibility() == VISIBLE) {
            tipView.setVisibility(GONE);
        }
        restoreScreenBrightness();
        applyNormalLayout();
        shortcutView.setVisibility(GONE);
        bottomContainer.setPadding(DisplayUtils.dp2px(12), 0, DisplayUtils.dp2px(12), 0);
        // Clears isSizeReset after 300 ms along with showing the orientation button. A pinch
        // inside that window therefore does not count for setScreenNormal().
        uiHandler.sendEmptyMessageDelayed(103, 300L);
    }

    public void updateProgressBase(int percent, long seekTimePosition, long totalTimeDuration) {
        super.onProgress(percent, seekTimePosition, totalTimeDuration);
    }

    @Override
    public void changeUiToPauseShow() {
        // Only the start button is shown while paused. updateStartImage() then chooses its icon.
        setAllControlsVisiblity(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
        updateStartImage();
    }

    @Override
    public void changeUiToPauseClear() {
        super.changeUiToPauseClear();
        // The base call redraws the controls without the speed tip, so the last tip is re-applied.
        setTv2xSpeedType(speedMode);
    }

    /**
     * Must be called before any floating-window path runs: drag, resize, entering or leaving
     * fullscreen while floating. Those paths use these two without null checks.
     */
    public void setWindowHost(WindowManager.LayoutParams windowParams, WindowManager windowManager) {
        this.windowManager = windowManager;
        this.windowParams = windowParams;
    }

    // Posted, so it runs once the player is attached: PhoneUiController asks before adding it.
    public void enterFullscreen() {
        post(this::gotoScreenFullscreen);
    }

    @Override
    public void onError(int what, int extra, String message) {
        // After the base error handling, it reports event 3 for the current page when a controller
        // is set.
        super.onError(what, extra, message);
        try {
            BrowserPageView controller = uiController;
            if (controller != null) {
                String pageUrl = controller.getCurrentTab().webView.getUrl();
                VideoStats.report(context, 3, pageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses setScreenFullscreen(): small layout, no lock button, system brightness, hidden
     * orientation button. A pinch since fullscreen began resets the zoom to 1.0 and the 1.0
     * button.
     */
    @Override
    public void setScreenNormal() {
        super.setScreenNormal();
        if (settingsPanel.getVisibility() == VISIBLE) {
            ToolbarFader.animateVisibility(settingsPanel, false);
        }
        lock_btn.setVisibility(GONE);
        downloadVideoButton.setVisibility(GONE);
        topBarLayout.setVisibility(VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) speedText.getLayoutParams();
        params.rightMargin = WebUtils.dpToPx(context, 16);
        speedText.setLayoutParams(params);
        extra_icon.setVisibility(GONE);
        fullscreenButton.setImageResource(R.drawable.jz_icon_full);
        WebVideoUtils.setFullScreen(context, false);
        resetScreenBrightness();
        applySmallLayout();
        bottomContainer.setPadding(DisplayUtils.dp2px(29), 0, DisplayUtils.dp2px(12), 0);
        orientationButton.setVisibility(INVISIBLE);
        if (isSizeReset) {
            textureView.setRatio(1.0);
            ratio = 1.0;
            setVideoSizeButton(2);
        }
        // In floating mode all controls are hidden, so the small window starts clean. Otherwise
        // the shortcut view returns.
        if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            shortcutView.setVisibility(GONE);
            setAllControlsVisiblity(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
        } else {
            shortcutView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void startDismissControlViewTimer() {
        cancelDismissControlViewTimer();
        // A new Timer is created after the cancel in cancelDismissControlViewTimer(), because a cancelled Timer cannot
        // schedule again.
        JzvdStd.DISMISS_CONTROL_VIEW_TIMER = new Timer();
        // floating in a non-fullscreen window: hide only the bottom controls
        if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context) && screen != SCREEN_FULLSCREEN) {
            // Floating windows outside fullscreen use HideControlsTask, which only hides the
            // bottom bar after 5 s. Every other case uses the base task and also keeps
            // mDismissControlViewTimerTask so the base cancel can stop it.
            controlsHidden = false;
            JzvdStd.DISMISS_CONTROL_VIEW_TIMER.schedule(new HideControlsTask(), 5000L);
        } else {
            JzvdStd.DismissControlViewTimerTask task = mDismissControlViewTimerTask = new JzvdStd.DismissControlViewTimerTask();
            JzvdStd.DISMISS_CONTROL_VIEW_TIMER.schedule(task, 5000L);
        }
    }

    @Override
    public void onAutoCompletion() {
        // Clears the fullscreen flag after the base completion, then restarts through the retry
        // button if loop play is on.
        super.onAutoCompletion();
        WebVideoUtils.setFullScreen(context, false);
        if (AppConfig.loopPlay) {
            mRetryBtn.performClick();
        }
    }

    /**
     * Pauses the player, switches the UI, and saves the position if more than a second has played.
     * pausedByUser is not set here; the play/pause buttons set it.
     */
    public void pauseVideo() {
        JZMediaSystem player = mediaInterface;
        if (player != null) {
            player.pause();
        }
        onStatePause();
        saveVideoProgress(true);
    }

    /**
     * Posted on fullscreenButton, so it runs on the UI thread one second later. It does nothing
     * before the base views exist. context must be an Activity.
     */
    public void hideSystemUiDelayed() {
        ImageView view = fullscreenButton;
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DisplayUtils.hideNavigationBar((Activity) context, 3);
                }
            }, 1000L);
        }
    }

    /**
     * After the base setup, the fullscreen icon and flag are set from the screen argument, the
     * saved speed goes on the speed label, and the download icon is refreshed. Other screen values
     * leave the icon and flag unchanged.
     */
    @Override
    public void setUp(JZDataSource source, int screen, Class mediaInterfaceClass) {
        super.setUp(source, screen, mediaInterfaceClass);
        backButton.setVisibility(GONE);
        if (screen == SCREEN_FULLSCREEN) {
            fullscreenButton.setImageResource(R.drawable.jz_icon_fulldis);
            WebVideoUtils.setFullScreen(context, true);
        } else if (screen == SCREEN_NORMAL) {
            fullscreenButton.setImageResource(R.drawable.jz_icon_full);
            WebVideoUtils.setFullScreen(context, false);
        }
        float savedSpeed = WebVideoUtils.getSavedDoubleSpeed(context);
        speedText.setText(String.valueOf(savedSpeed));
        refreshDownloadIcon();
    }

    /**
     * Treats any URL whose lower-cased text contains ".mp3" as audio. Audio shows spinning album
     * art and hides the download button. Any error counts as not audio.
     */
    public boolean isAudioPlaying() {
        boolean audio = false;
        try {
            JZDataSource source = jzDataSource;
            if (source != null && source.getCurrentUrl() != null && jzDataSource.getCurrentUrl().toString().toLowerCase().contains(".mp3")) {
                audio = true;
            }
            return audio;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onStatePause() {
        // Also stops the auto-hide timer, so the paused controls stay visible.
        super.onStatePause();
        cancelDismissControlViewTimer();
    }

    @Override
    public int getLayoutId() {
        return R.layout.jz_layout_player;
    }

    /**
     * Left empty, so volume gestures change the volume without the base class's volume popup.
     */
    @Override
    public void showVolumeDialog(int percent) {
    }

    /**
     * Runs on the Timer thread, so its view changes are posted to the UI thread. It sets
     * controlsHidden so the next tap in floating mode shows the bar again.
     */
    public class HideControlsTask extends TimerTask {
        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    controlsHidden = true;
                    setBottomControlsVisibility(INVISIBLE);
                }
            });
        }
    }

    /**
     * The map is keyed by list position. onBindViewHolder and onSpeedSelected read keys 0 to
     * size-1, so the map must use exactly those keys.
     */
    class SpeedAdapter extends RecyclerView.Adapter<SpeedViewHolder> {
        private HashMap<Integer, WebVideoDoubleSpeed> speedItems;
        private final LayoutInflater inflater;

        public SpeedAdapter(HashMap<Integer, WebVideoDoubleSpeed> speedMap) {
            this.speedItems = speedMap;
            inflater = LayoutInflater.from(MyJzvdStd.this.context);
        }

        /**
         * Changes the speed, saves it, and marks the chosen entry only when the player accepts it.
         * Otherwise a toast is shown and nothing is saved. The panel closes either way.
         */
        private void onSpeedSelected(Float speed, int position, View v) {
            DisplayUtils.logEvent("video_speedchange");
            MyJzvdStd.this.startDismissControlViewTimer();
            speedPanelLayout.setVisibility(GONE);
            JZMediaSystem player = mediaInterface;
            if (player != null) {
                if (player.setSpeed(speed)) {
                    speedText.setText(String.valueOf(speed));
                    WebVideoUtils.saveDoubleSpeed(context, speed);
                    // Works on the outer speedMap, the same object given to this adapter by
                    // showSpeedPanel(). The selected position gets bgId 1 and every other gets 0.
                    for (int i = 0; i < speedMap.size(); i++) {
                        if (position == i) {
                            speedMap.get(i).setBgId(1);
                        } else {
                            speedMap.get(i).setBgId(0);
                        }
                    }
                    updateSpeedMap(speedMap);
                    notifyDataSetChanged();
                } else {
                    Toast.makeText(context, "不支持改变倍速", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Returns 0 for a null or empty map, so the list shows nothing instead of failing.
         */
        @Override
        public int getItemCount() {
            HashMap<Integer, WebVideoDoubleSpeed> map = speedItems;
            if (map != null && map.size() != 0) {
                return speedItems.size();
            }
            return 0;
        }

        /**
         * Only swaps the reference. The caller must then call notifyDataSetChanged for the list to
         * redraw.
         */
        public void updateSpeedMap(HashMap<Integer, WebVideoDoubleSpeed> speedMap) {
            this.speedItems = speedMap;
        }

        @NonNull
        @Override
        public SpeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.jz_item_speed, parent, false);
            return new SpeedViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull SpeedViewHolder holder, int position) {
            HashMap<Integer, WebVideoDoubleSpeed> map = speedItems;
            if (map != null && map.size() != 0) {
                // The divider is shown only on the first item. The background shows the selected
                // colour when the entry's bgId is 1.
                if (position == 0) {
                    holder.divider.setVisibility(VISIBLE);
                } else {
                    holder.divider.setVisibility(GONE);
                }
                int bgId = speedItems.get(position).getBgId();
                WebVideoDoubleSpeed item = speedItems.get(position);
                if (bgId == 1) {
                    holder.itemLayout.setBackgroundResource(R.color.speed_item_selected);
                } else {
                    holder.itemLayout.setBackgroundResource(R.drawable.jz_speed_item_bg);
                }
                Float speed = item.getSpeed();
                holder.speedText.setText(String.valueOf(speed));
                // The lambda captures this binding's position. A rebind after a data change sets a
                // new listener, so clicks use the current position.
                holder.speedText.setOnClickListener(v -> onSpeedSelected(speed, position, v));
            }
        }
    }

    /**
     * Caches the item's divider, label and layout, so binding does not repeat the findViewById
     * lookups.
     */
    class SpeedViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView speedText;
        private final LinearLayout itemLayout;

        public SpeedViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(R.id.speed_item_divider);
            speedText = (TextView) itemView.findViewById(R.id.speed_item_text);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.speed_item_layout);
        }
    }
}
