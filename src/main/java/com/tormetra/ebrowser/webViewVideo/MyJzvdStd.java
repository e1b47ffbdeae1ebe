package com.tormetra.ebrowser.webViewVideo;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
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
import cn.jzvd.u37b5;
import cn.jzvd.u3eff;
import cn.jzvd.u44b1;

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
 * Video player view that adds gesture seeking, brightness and volume drags, a long-press speed
 * boost, pinch zoom, a settings panel, playback history and a draggable, resizable floating-window
 * mode on top of JzvdStd.
 */
public class MyJzvdStd extends JzvdStd implements ScaleGestureDetector.OnScaleGestureListener, u44b1,
        ScaleImage.OnScaledListener {
    /**
     * Static, so the 300 ms double-tap window in the surface click listener is shared by every
     * instance of this view.
     */
    private static long lastClickTime;
    /**
     * Set to true by checkPendingResume() and cleared by pauseCurrentVideo() once it has restored
     * state 5. While it is false, pauseCurrentVideo() does nothing.
     */
    public static boolean pendingResume;
    /**
     * Set to true only when the user pauses from state 4. Ⱉ() reads it in state 5 to keep the big
     * start button hidden.
     */
    public static boolean pausedByUser;
    public View surfaceContainer;
    private TextView stretchFullText;
    private TextView speedText;
    private TextView speedTipText;
    private ImageView floatButton;
    RelativeLayout topBarLayout;
    private float brightnessValue;
    private SpeedAdapter speedAdapter;
    private int tickCount;
    private ObjectAnimator rotateAnimator;
    private View dialogCancelView;
    private TextView speed1Text;
    private boolean brightnessChanging;
    private boolean controlsShowing;
    private RelativeLayout download_container;
    private WindowManager.LayoutParams windowParams;
    private TextView autoPlayText;
    private CacheSeekBar bottomSeekBar;
    public ImageView musicPlayButton;
    private ImageView closeHistoryButton;
    private Button confirmButton;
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
    private List<TextView> stretchButtons;
    private ImageView center_play_image;
    private RecyclerView historyRecycler;
    private TextView ratio125Button;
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
    private int speedMode;
    private Context context;
    private int swipeAngle;
    private LinearLayout historyPanel;
    private RelativeLayout speedPanelLayout;
    private TextView speed3Text;
    private View shortcutView;
    private List<TextView> sizeButtons;
    private ImageView lock_btn;
    private TextView stretchCropText;
    private PermissionDialog overlayDialog;
    private TextView ratio100Button;
    public ImageView downloadButton;
    private LinearLayout speedTipLayout;
    private ScaleImage scaleImage;
    private HashMap<Integer, WebVideoDoubleSpeed> speedMap;
    private RelativeLayout lockLayout;
    private ImageView downloadVideoButton;
    private ImageView clearHistoryButton;
    private WindowManager windowManager;
    public View dialogView;
    private ImageView fast_forward_icon;
    private boolean isLocked = false;
    float downX = 0.0F;
    float downY = 0.0F;
    float upX = 0.0F;
    float upY = 0.0F;
    float moveX = 0.0F;
    float moveY = 0.0F;
    private int speedBoostState = 0;
    /**
     * These four values match the literal `what` codes that uiHandler tests and that the rest of
     * the class sends: 100, 101, 102 and 103.
     */
    private final int msgSpeedBoost = 100;
    private final int msgHideTip = 101;
    private final int msgCheckReplay = 102;
    private final int msgRestoreOrientation = 103;
    private int downloadState = 0;
    /**
     * Cleared after the first entry into the fullscreen branch of toggleFullscreen(), or after the
     * hint is shown once in onControlsShown().
     */
    private boolean showTipOnce = true;
    public int controlVisibility = 0;
    /**
     * Forward and back step multiplier, from 1 to 3. It scales the seek distance in both gesture
     * handlers and matches speed button index plus one.
     */
    private int playbackSpeed = ConfigPrefs.getForwardBackSpeed(context);
    private boolean hasSeekGesture = false;
    public boolean isFloating = false;
    private boolean isSizeReset = false;
    @SuppressLint("HandlerLeak")
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            // 100 is the long-press boost. It applies 2x only when no pinch is in progress and
            // setSpeed succeeds, then shows the 2x tip.
            if (what == 100) {
                if (ᚚ != null && !isZooming && ᚚ.setSpeed(2.0F)) {
                    speedBoostState = 2;
                    updateSpeedState();
                }
            } else if (what == 101) {
                // Re-posts itself once a second while tickCount stays below 5, so the guide tip
                // stays up about five seconds before it hides. In Ⴣ == 1 the player then resumes.
                if (tickCount < 5) {
                    sendEmptyMessageDelayed(101, 1000L);
                    tickCount++;
                    controlsShowing = true;
                } else {
                    if (Ⴣ == 1) {
                        resumePlayer();
                    }
                    tipView.setVisibility(GONE);
                    controlsShowing = false;
                }
            } else if (what == 102) {
                // Looks up the video URL saved for the current tab's page and reloads it with
                // replayingVideo set. This runs after a floating-window toggle. Lookup failures
                // are only logged.
                try {
                    String videoUrl = webVideoDao.getVideoUrlByPage(webViewController.getCurrentTab().getUrl());
                    webViewController.getCurrentTab().replayingVideo = true;
                    webViewController.getCurrentTab().loadUrl(videoUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (what == 103) {
                isSizeReset = false;
                orientationButton.setVisibility(VISIBLE);
                // 2 and 1 are Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT. The
                // icon follows the orientation after the 300 ms delay.
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == 2) {
                    orientationButton.setImageResource(2131165481);
                } else if (orientation == 1) {
                    orientationButton.setImageResource(2131165464);
                }
            }
        }
    };
    long touchDownTime = 0L;
    private int lastRawX = 0;
    private int lastRawY = 0;
    private boolean controlsHidden = false;
    private long lastBufferUpdateTime = 0L;
    boolean isScaling = false;
    int windowWidth = 0;
    int windowHeight = 0;
    /**
     * Floating-window size bounds kept at 16:9. For a 1080 px wide screen: max 1080x607, min
     * 540x303.
     */
    int maxWidth = WebUtils.getScreenWidth(context);
    int maxHeight = WebUtils.getScreenWidth(context) * 9 / 16;
    int minWidth = WebUtils.getScreenWidth(context) / 2;
    int minHeight = minWidth * 9 / 16;
    private boolean toastShown = false;
    private boolean isFirstPlay = true;
    /**
     * Committed zoom ratio. onScale previews ratio × factor, and only onScaleEnd stores the
     * product here.
     */
    private Double ratio = 1.0;
    private Boolean isZooming = Boolean.FALSE;
    private final TabController webViewController;
    private final ScaleGestureDetector scaleDetector;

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

    private void setTv2xSpeedType(int speedType) {
        // speedType 0 hides the tip. 1 shows the "2x" badge with its icon. 2 shows the sentence
        // that 2x is already active. speedMode remembers the choice so it can be restored after
        // the controls redraw.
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
                // Span ranges follow the character layout of the string: 0–4 for the leading
                // words, 5–8 for "2倍速" and 9–11 for the trailing words. 33 is
                // SPAN_EXCLUSIVE_EXCLUSIVE. Changing the text means recomputing these offsets.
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

    private void setVideoSizeButton(int pos) {
        // Exactly one button is highlighted: the one at pos. A pos outside the list leaves every
        // button grey.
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
     * The WebView tag marks that a video view is attached. The tag is cleared only after Jzvd.㜄()
     * returns without throwing.
     */
    public static void resetWebViewVideo(WebView webView) {
        try {
            if (webView != null && webView.getTag() != null) {
                Jzvd.㜄();
                webView.setTag(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLockVisibility() {
        // In Ⴣ == 1 with the lock on, only the lock button is hidden and the rest of the controls
        // stay as they are.
        if (Ⴣ == 1 && isLocked) {
            lock_btn.setVisibility(INVISIBLE);
            topBarLayout.setVisibility(GONE);
            Ⱉ();
        } else {
            hideControlsLayout();
        }
    }

    private void resumePlayer() {
        u37b5 player = ᚚ;
        if (player != null) {
            player.start();
        }
        ᝄ();
    }

    private void setBottomControlsVisibility(int visibility) {
        // The bottom bar never shows while dialogView is visible, whatever visibility the caller
        // asks for.
        if (dialogView.getVisibility() == VISIBLE) {
            ViewUtils.setVisibility(bottomControlLayout, GONE);
        } else {
            ViewUtils.setVisibility(bottomControlLayout, visibility);
        }
    }

    /**
     * Compact sizes: 30 dp buttons with 6 dp margins. applyNormalLayout uses 38 dp and 13 dp. The
     * download icon is re-applied because setDownloadState only acts while the button is visible.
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
        // In Ⴣ == 1, a tap while the settings or history panel is open only closes that panel.
        // Otherwise the gesture goes to handleSurfaceTouch and then to the pinch detector, whose
        // result is returned.
        if (Ⴣ == 1) {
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

    private void loadPlayTime() {
        // In state 6 the saved position is not reloaded.
        if (㓮 == 6) {
            return;
        }
        try {
            if (uiController != null) {
                SQLiteDatabase db = VideoDbManager.getInstance().getDatabase();
                webVideoDao = new WebVideoDao(db, BrowserApplication.getInstance());
                String pageUrl = uiController.getCurrentTab().webView.getUrl();
                // A stored position greater than 0 is put in 㞵, which ᝄ() seeks to and then
                // clears. Otherwise a fresh record with play time 0 is written.
                long playTime = webVideoDao.getPlayTime(pageUrl);
                if (playTime > 0L) {
                    㞵 = playTime;
                } else {
                    saveVideoRecord();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moving more than 50 px cancels a pending long-press boost (message 100). A locked player
     * ignores movement.
     */
    private void onSwipeMove(float deltaX, float deltaY) {
        if (isLocked) {
            return;
        }
        if (Ⴣ == 1 && Math.abs(deltaX) > 50.0F || Math.abs(deltaY) > 50.0F) {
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

    private void updateSpeedState() {
        // Speed tips need API 23 or later, the same minimum scheduleSpeedBoost checks before
        // posting the boost.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (㓮 == 4 && Ⴣ == 1) {
            // Shows the "already 2x" sentence when the saved speed is already 2.0, and the boost
            // badge otherwise.
            if (WebVideoUtils.getSavedDoubleSpeed(context) == 2.0F) {
                setTv2xSpeedType(2);
            } else {
                setTv2xSpeedType(1);
            }
        } else {
            setTv2xSpeedType(0);
        }
    }

    private void showOverlayPermissionDialog(int textRes) {
        // The permission dialog is built once and shown again on later calls. Its text resource is
        // fixed by the first call.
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

    private void onDownloadChosen(int state) {
        // The dialog is closed even when storage is unavailable and nothing else happens.
        speedDialog.dismiss();
        if (!StorageUtils.isSdcardAvailable()) {
            Toast.makeText(context, context.getString(2131755477), Toast.LENGTH_SHORT).show();
            return;
        }
        // DownloadManagerActivity gets result 1 only for download state 5, and 0 otherwise.
        int result = state == 5 ? 1 : 0;
        ConfigPrefs.setShowDownloadNotice(context, false);
        Intent intent = new Intent();
        intent.setClass(context, DownloadManagerActivity.class);
        intent.putExtra("result", result);
        WebUtils.startActivitySafely(context, intent);
        if (Ⴣ == 1) {
            Jzvd.ᶪ();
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
        // Raw screen coordinates are used, so the values stay stable while a floating window
        // moves.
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
                swipeAngle = Math.round((float) (Math.asin(a / c) / Math.PI * 180.0));
                break;
        }
        // A raw coordinate of exactly 0 counts as "not recorded", so a gesture starting or ending
        // on the screen edge is not classified.
        if (downX != 0 && downY != 0 && upX != 0 && upY != 0) {
            // swipe ended left of the start point at no more than 45 degrees
            if (upX < downX && swipeAngle <= 45 && "00:00".equals(totalTimeText.getText().toString().trim())) {
                㣼();
                return false;
            }
            if (upX > downX && swipeAngle <= 45 && "00:00".equals(totalTimeText.getText().toString().trim())) {
                㣼();
                return false;
            }
        }
        return true;
    }

    private void onDownloadAction() {
        startVideoDownload();
    }

    private void restoreScreenBrightness() {
        try {
            float savedBrightness = AppPrefs.getVideoBrightness(context);
            // A saved value of 0 means no brightness was stored, so the screen keeps its current
            // level.
            if (savedBrightness != 0.0F) {
                WebUtils.setScreenBrightness(context, (int) savedBrightness);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPauseState() {
        ก.setImageResource(R.drawable.jz_icon_stop);
        // When the album art is already visible, the existing rotation resumes instead of
        // restarting from 0 degrees.
        if (album_image.getVisibility() != VISIBLE) {
            if (isAudioPlaying()) {
                album_image.setVisibility(VISIBLE);
                if (Ⴣ == 1) {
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
        㿁.setVisibility(GONE);
        ก.setVisibility(GONE);
    }

    /**
     * Undoes checkPendingResume(). A saved 㧯 of 5 keeps the player paused, any other value resumes
     * it. The saved state is then reset to 0.
     */
    public static void pauseCurrentVideo() {
        Jzvd jzvd = Jzvd.Ꮂ;
        if (jzvd != null) {
            if (!pendingResume) {
                return;
            }
            int state = jzvd.㓮;
            if (state == 5) {
                if (Jzvd.㧯 == 5) {
                    Jzvd.Ꮂ.䒱();
                    Jzvd.Ꮂ.ᚚ.pause();
                } else {
                    Jzvd.Ꮂ.ᝄ();
                    Jzvd.Ꮂ.ᚚ.start();
                }
                Jzvd.㧯 = 0;
                pendingResume = false;
            } else if (state == 1) {
                jzvd.Ả();
            }
            Jzvd current = Jzvd.Ꮂ;
            if (current.Ⴣ == 1) {
                cn.jzvd.ue01.ᶪ(current.getContext());
            }
        }
    }

    private void handleSurfaceTouch(View v, MotionEvent event) {
        int id = v.getId();
        float x = event.getX();
        float y = event.getY();
        if (id == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The gesture flags reset on every down event. The long-press boost is armed
                    // here and cancelled by movement or release.
                    ㅀ = true;
                    ቍ = x;
                    Ⴏ = y;
                    ण = false;
                    Ả = false;
                    㠡 = false;
                    hasSeekGesture = false;
                    speedBoostState = 1;
                    scheduleSpeedBoost();
                    touchDownTime = new Date().getTime();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = x - ቍ;
                    float deltaY = y - Ⴏ;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    onSwipeMove(deltaX, deltaY);
                    long currentTime = new Date().getTime();
                    // While the speed tip shows or two fingers are down, movement is left to the
                    // pinch detector and no seek, brightness or volume gesture starts.
                    if (speedTipLayout.getVisibility() == VISIBLE || event.getPointerCount() == 2) {
                        return;
                    }
                    // The first move past 20 px picks one gesture for the rest of the touch.
                    // Horizontal seeks (not in state 7). Vertical on the left half of 㫁 sets
                    // brightness. Vertical on the right sets volume.
                    if (!isZooming && !Ả && !ण && !㠡 && (absDeltaX > 20.0F || absDeltaY > 20.0F)) {
                        ᜇ();
                        if (absDeltaX >= 20.0F) {
                            if (㓮 != 7) {
                                Ả = true;
                                ڦ = getCurrentPositionWhenPlaying();
                            }
                        } else if (ቍ < 㫁 * 0.5F) {
                            㠡 = true;
                            WindowManager.LayoutParams lp = cn.jzvd.ue01.㒄(getContext()).getAttributes();
                            brightnessChanging = true;
                            float screenBrightness = lp.screenBrightness;
                            // A negative window brightness means "follow system", so the starting
                            // level is read from the system setting (0–255) instead.
                            if (screenBrightness < 0.0F) {
                                try {
                                    ጴ = Settings.System.getInt(getContext().getContentResolver(), "screen_brightness");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                ጴ = screenBrightness * 255.0F;
                            }
                        } else {
                            ण = true;
                            // 3 is AudioManager.STREAM_MUSIC.
                            䏥 = 䄮.getStreamVolume(3);
                        }
                    }
                    if (!isZooming && Ả && !isLocked) {
                        long duration = getDuration();
                        // This is the elapsed time in ms; the multiply and divide by 1000 cancel
                        // out. A drag under 500 ms jumps a fixed 10 s or 20 s × playbackSpeed.
                        Long elapsed = (currentTime - touchDownTime) * 1000L / 1000L;
                        if (0L < elapsed && elapsed < 500L) {
                            long step;
                            if (deltaX > 0.0F && deltaX < ᆚ / 4.0F) {
                                step = 10000L;
                            } else if (deltaX > ᆚ / 4.0F) {
                                step = 20000L;
                            } else if (deltaX < 0.0F && deltaX > -(float) ᆚ / 4.0F) {
                                step = -10000L;
                            } else {
                                step = -20000L;
                            }
                            ᴨ = ڦ + playbackSpeed * step;
                        } else {
                            ᴨ = (int) (ڦ + 130000.0F * deltaX * playbackSpeed / (ᆚ / 2.0F));
                        }
                        // The target is clamped to 0 and the duration.
                        if (ᴨ > duration) {
                            ᴨ = duration;
                        } else if (ᴨ < 0) {
                            ᴨ = 0;
                        }
                        String seekTime = cn.jzvd.ue01.㛅(ᴨ);
                        String totalTime = cn.jzvd.ue01.㛅(duration);
                        hasSeekGesture = true;
                        ㅀ(deltaX, seekTime, ᴨ, totalTime, duration);
                    }
                    if (!isZooming && ण && !isLocked) {
                        super.onTouch(v, event);
                    }
                    if (!isZooming && 㠡 && !isLocked) {
                        float upDelta = -deltaY;
                        // A drag over the full ᆚ height changes brightness by 3 × 255. The result
                        // is clamped to 0.01–1.0. For example, a start of 128 plus 200 exceeds
                        // 255, so it becomes 1.0.
                        int change = (int) (upDelta * 255.0F * 3.0F / ᆚ);
                        WindowManager.LayoutParams lp = cn.jzvd.ue01.㒄(getContext()).getAttributes();
                        float start = ጴ;
                        float delta = change;
                        if ((start + delta) / 255.0F >= 1.0F) {
                            brightnessValue = 1.0F;
                        } else if ((start + delta) / 255.0F <= 0.0F) {
                            brightnessValue = 0.01F;
                        } else {
                            brightnessValue = (start + delta) / 255.0F;
                        }
                        lp.screenBrightness = brightnessValue;
                        cn.jzvd.ue01.㒄(getContext()).setAttributes(lp);
                        // The percent shown is computed from the unclamped sum, so it can fall
                        // outside 0–100 while the applied brightness stays within range.
                        䑸((int) (ጴ * 100.0F / 255.0F + upDelta * 3.0F * 100.0F / ᆚ));
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    restoreSpeedOnRelease();
                    㹠();
                    if (Ả) {
                        long duration = getDuration();
                        // A duration of 0 is replaced by 1 so the percent cannot divide by zero.
                        int progress = (int) (ᴨ * 100L / (duration == 0L ? 1L : duration));
                        ล.setProgress(progress);
                    }
                    // Only a touch that started no seek, volume or brightness gesture counts as a
                    // tap.
                    if (!Ả && !ण && !㠡 && !hasSeekGesture) {
                        㢻();
                    }
                    ㅀ = false;
                    㣼();
                    㧯();
                    㠗();
                    // The actual seek happens only on release, and not while locked.
                    if (Ả && !isLocked) {
                        try {
                            u37b5 player = ᚚ;
                            if (player != null) {
                                player.seekTo(ᴨ);
                            }
                            long duration = getDuration();
                            int progress = (int) (ᴨ * 100L / (duration != 0L ? duration : 1L));
                            䒱.setProgress(progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isLocked) {
                        ण();
                    }
                    // The brightness is stored on the 0–255 scale, the same scale
                    // restoreScreenBrightness() reads.
                    if (brightnessChanging && !isLocked) {
                        AppPrefs.saveVideoBrightness(context, brightnessValue * 255.0F);
                        brightnessChanging = false;
                    }
                    break;
            }
        } else if (id == R.id.bottom_seek_progress) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ڦ();
                    break;
                case MotionEvent.ACTION_UP:
                    㹠();
                    break;
            }
        }
    }

    public static void checkPendingResume() {
        // Always sets pendingResume, even when there is no current player.
        pendingResume = true;
        Jzvd jzvd = Jzvd.Ꮂ;
        if (jzvd != null) {
            int state = jzvd.㓮;
            // In states 6, 0 and 7 the current player is dropped. In state 1 it is re-registered.
            // Any other state is remembered in 㧯 and paused, so pauseCurrentVideo() can restore
            // it.
            if (state != 6 && state != 0 && state != 7) {
                if (state == 1) {
                    Jzvd.setCurrentJzvd(jzvd);
                    Jzvd.Ꮂ.㓮 = 1;
                } else {
                    Jzvd.㧯 = state;
                    Jzvd.Ꮂ.䒱();
                    Jzvd.Ꮂ.ᚚ.pause();
                }
            } else {
                Jzvd.㜄();
            }
        }
    }

    private void toggleLock() {
        int rotation = 0;
        // Unlocking redraws the controls only when 㢻 is hidden. Locking hides the lock row,
        // download, extra and shortcut views.
        if (isLocked) {
            lock_btn.setImageResource(R.drawable.jz_icon_lock);
            isLocked = false;
            if (㢻.getVisibility() != VISIBLE) {
                㝘(0, 0, 0, 4, 4, 4, 4);
            }
        } else {
            lock_btn.setImageResource(R.drawable.jz_icon_unlock);
            Toast.makeText(context, "已锁定", Toast.LENGTH_SHORT).show();
            super.㦂();
            int state = 㓮;
            if (state != 0 && state != 7 && state != 6) {
                speedPanelLayout.setVisibility(GONE);
            }
            isLocked = true;
            lockLayout.setVisibility(GONE);
            downloadVideoButton.setVisibility(GONE);
            extra_icon.setVisibility(GONE);
            shortcutView.setVisibility(GONE);
        }
        Ⱉ();
        JZTextureView view = 㩔;
        // Applies only when view.㒄 is less than view.Ꮂ. The mode is 11 only when unlocked with
        // accelerometer rotation on (setting value 1). Otherwise it is 14.
        if (view != null && view.㒄 < view.Ꮂ) {
            try {
                rotation = Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (!isLocked && rotation == 1) {
                Jzvd.ᜇ = 11;
            } else {
                Jzvd.ᜇ = 14;
            }
            cn.jzvd.ue01.㠗(getContext(), Jzvd.ᜇ);
        }
    }

    private void refreshDownloadIcon() {
        String[] configArr = AppPrefs.getSccConfig(context);
        String configText = "configArr：" + configArr;
        // With a page URL and no matching channel config, the download button is simply shown.
        // Otherwise AppFlags decides both icons.
        if (!TextUtils.isEmpty(currentPageUrl) && !WebUtils.checkChannelConfig(context, configArr)) {
            downloadButton.setVisibility(VISIBLE);
            return;
        }
        AppFlags.updateDownloadIcons(downloadButton, loopButton, true);
    }

    private void onTipClicked(View v) {
        tipView.setVisibility(GONE);
        resumePlayer();
    }

    private void restoreSpeedOnRelease() {
        if (isLocked) {
            return;
        }
        // The saved speed is put back only if the boost actually fired (state 2) and the saved
        // speed is not already 2x. Otherwise the pending boost message is cancelled.
        if (Ⴣ == 1) {
            float savedSpeed = WebVideoUtils.getSavedDoubleSpeed(BrowserApplication.appContext);
            if (speedBoostState == 2 && savedSpeed != 2.0F) {
                speedBoostState = 0;
                u37b5 player = ᚚ;
                if (player != null) {
                    player.setSpeed(savedSpeed);
                }
            } else {
                uiHandler.removeMessages(100);
            }
        }
        setTv2xSpeedType(0);
    }

    private void showFullscreenTip() {
        Activity activity = cn.jzvd.ue01.㥰(context);
        guide.ui.dialog.fullscreen.FullscreenGuideDialog.show(context, activity, 5,
                new guide.ui.dialog.fullscreen.FullscreenGuideDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        MyJzvdStd.this.Ⴣ();
                        WebVideoUtils.setFullScreen(context, true);
                    }
                });
    }

    private void showSystemUiDialog() {
        PermissionDialog.DialogBuilder builder = new PermissionDialog.DialogBuilder(context);
        // 3 selects this dialog's text. Cancelling posts the sticky "gson_SystemUI" event.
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

    private void handleTouchFallback(View v, MotionEvent event) {
        // Floating-window path. Swipes rejected by checkSwipeDirection are not handled as
        // gestures.
        onTouchEvent(event);
        if (䄮 == null) {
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
                    ㅀ = true;
                    ቍ = x;
                    Ⴏ = y;
                    ण = false;
                    Ả = false;
                    㠡 = false;
                    hasSeekGesture = false;
                    scheduleSpeedBoost();
                    touchDownTime = new Date().getTime();
                    break;
                case MotionEvent.ACTION_MOVE: {
                    float deltaX = x - ቍ;
                    float deltaY = y - Ⴏ;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    long currentTime = new Date().getTime();
                    onSwipeMove(deltaX, deltaY);
                    long timePassed = (currentTime - touchDownTime) * 1000L / 1000L;
                    // In keep-floating mode, a mainly vertical drag over 50 px moves the window
                    // instead of seeking. The window's top edge is kept at or below the status
                    // bar, and the position is saved.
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
                    // Outside floating mode, a gesture starts only after 120 px, compared with 20
                    // px in the fullscreen handler.
                    if (!Ả && !ण && !㠡 && (absDeltaX > 120.0F || absDeltaY > 120.0F)
                            && !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                        ᜇ();
                        if (absDeltaX >= 120.0F) {
                            if (㓮 != 7) {
                                Ả = true;
                                ڦ = getCurrentPositionWhenPlaying();
                            }
                        } else if (ቍ < 㫁 * 0.5F) {
                            㠡 = true;
                        } else {
                            ण = true;
                            䏥 = 䄮.getStreamVolume(3);
                        }
                    }
                    if (Ả && !isLocked && !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                        long duration = getDuration();
                        Long timeSpent = (currentTime - touchDownTime) * 1000L / 1000L;
                        if (0L < timeSpent && timeSpent < 500L) {
                            long step = 10000L;
                            // In this handler the fixed step is measured against 㫁, not ᆚ. The
                            // value assigned to ᴨ in the -10 s branch is overwritten by the common
                            // assignment below.
                            if (deltaX > 0.0F && deltaX < 㫁 / 4.0F) {
                            } else if (deltaX > 㫁 / 4.0F) {
                                step = 20000L;
                            } else if (deltaX < 0.0F && deltaX > -(float) 㫁 / 4.0F) {
                                ᴨ = ڦ - 10000L;
                                step = -10000L;
                            } else {
                                step = -20000L;
                            }
                            ᴨ = ڦ + playbackSpeed * step;
                        } else {
                            ᴨ = (int) (ڦ + 130000.0F * deltaX * playbackSpeed / (㫁 / 2.0F));
                        }
                        if (ᴨ > duration) {
                            ᴨ = duration;
                        } else if (ᴨ < 0) {
                            ᴨ = 0;
                        }
                        String seekTime = cn.jzvd.ue01.㛅(ᴨ);
                        String durationStr = cn.jzvd.ue01.㛅(duration);
                        hasSeekGesture = true;
                        ㅀ(deltaX, seekTime, ᴨ, durationStr, duration);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP:
                    restoreSpeedOnRelease();
                    // Here only a seek gesture suppresses the tap handling, unlike the fullscreen
                    // handler, which also checks the volume and brightness flags.
                    if (!hasSeekGesture) {
                        㢻();
                    }
                    ㅀ = false;
                    㣼();
                    㧯();
                    㠗();
                    if (Ả && !isLocked) {
                        try {
                            u37b5 player = ᚚ;
                            if (player != null) {
                                player.seekTo(ᴨ);
                            }
                            long duration = getDuration();
                            int progress = (int) (ᴨ * 100L / (duration == 0L ? 1L : duration));
                            䒱.setProgress(progress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!isLocked) {
                        ण();
                    }
                    break;
            }
        } else if (id == R.id.bottom_seek_progress) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    ڦ();
                    break;
                case MotionEvent.ACTION_UP:
                    㹠();
                    break;
            }
        }
    }

    private void resetScreenBrightness() {
        // -1 hands brightness back to the system setting.
        WebUtils.setScreenBrightness(context, -1);
    }

    private void scheduleSpeedBoost() {
        // The boost fires after the finger has been held for 1 s. It needs API 23 or later and Ⴣ
        // == 1, and is skipped while locked or in state 5.
        if (!isLocked && 㓮 != 5 && Build.VERSION.SDK_INT >= 23 && Ⴣ == 1) {
            uiHandler.sendEmptyMessageDelayed(100, 1000L);
        }
    }

    private void hideFavoritesPanel() {
        ἶ.setVisibility(GONE);
        ᯄ.setVisibility(GONE);
        ก.setVisibility(GONE);
        lockLayout.setVisibility(GONE);
        downloadVideoButton.setVisibility(GONE);
        Ⱉ();
        PopupWindow window = 䉽;
        if (window != null) {
            window.dismiss();
        }
        // The bottom progress ㄹ stays visible only in Ⴣ == 2. speedMode is re-applied because the
        // speed tip is not among the views hidden here.
        if (Ⴣ != 2) {
            ล.setVisibility(GONE);
        }
        setTv2xSpeedType(speedMode);
    }

    private void checkPermissionThenDownload(int type) {
        FloatWindowPermission.request(BrowserApplication.getInstance(), type, new FloatWindowPermission.Callback() {
            @Override
            public void onGranted() {
                // Only type 1 toggles the keep-floating setting once permission is granted. Type 2
                // only requests permission.
                if (type == 1) {
                    uiController.setNightModeEnabled(false);
                    com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(BrowserApplication.getInstance(),
                            !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(BrowserApplication.getInstance()));
                }
            }
        });
    }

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
        // A dialog that is already showing only gets the new state. A new one is sized for Ⴣ == 1:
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
        if (Ⴣ == 1) {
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
        speedDialog.setOnDownloadClickListener(() -> onDownloadChosen(state));
    }

    private void saveVideoRecord() {
        // Zeroes the pending resume position and writes a record with play time 0 for the current
        // page.
        㞵 = 0L;
        try {
            if (uiController != null) {
                WebVideBean webVideBean = new WebVideBean();
                webVideBean.setTitle(uiController.getCurrentTab().webView.getTitle());
                webVideBean.setPageUrl(uiController.getCurrentTab().webView.getUrl());
                webVideBean.setVideoUrl(ᣓ.㒄().toString());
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

    @Override
    public void onClick(View v) {
        try {
            super.onClick(v);
            int id = v.getId();
            String pageUrl = "";
            int backMode;
            // Cases that break out of this label run the floating-window toggle. Cases that break
            // out of the switch fall through to the back or exit logic after the block, with
            // backMode unassigned on that path.
            toggleFloat:
            {
                switch (id) {
                    case 2131296472:
                        com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoAutoPlaying(context,
                                !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoAutoPlaying(context).booleanValue());
                        setLeftSuspendAutoPlaying(3);
                        return;
                    case 2131296935:
                    case 2131297910:
                    case 2131298642:
                        backMode = 0;
                        break toggleFloat;
                    case 2131297913:
                        backMode = 1;
                        break toggleFloat;
                    case 2131297177:
                        break;
                    case 2131296939:
                        setBottomControlsVisibility(GONE);
                        break;
                    case 2131297842:
                        DownloadVideoUtil.showScreenCaptureDialog((Activity) context, download_container, 㓮, this);
                        return;
                    case 2131298069: {
                        int orientation = getResources().getConfiguration().orientation;
                        if (orientation == 2) {
                            Jzvd.ᜇ = 6;
                            Jzvd.䂆 = 1;
                            cn.jzvd.ue01.㠗(context, 1);
                            orientationButton.setImageResource(2131165464);
                        } else if (orientation == 1) {
                            Jzvd.ᜇ = 6;
                            Jzvd.䂆 = 1;
                            cn.jzvd.ue01.㠗(context, Jzvd.ᜇ);
                            orientationButton.setImageResource(2131165481);
                        }
                        // The pinch hint is shown once per view instance.
                        if (!toastShown) {
                            Toast.makeText(context, "可双指捏合调整视频缩放比例", Toast.LENGTH_LONG).show();
                        }
                        toastShown = true;
                        return;
                    }
                    case 2131298221: {
                        ArrayList<WebVideBean> historyArr = webVideoDao.getAllWebVideos();
                        // Highlights and scrolls to the first entry whose video URL matches the
                        // playing source, or whose page URL matches the current page, whichever
                        // comes first.
                        if (historyArr != null && historyArr.size() != 0) {
                            historyAdapter.setPlayingVideoUrl("");
                            historyAdapter.setPlayingPageUrl("");
                            if (ᚚ != null) {
                                u3eff source = ᣓ;
                                if (source != null) {
                                    pageUrl = source.㒄().toString();
                                }
                            }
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
                        Toast.makeText(context, "暂无播放记录", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    case 2131298372: {
                        u3eff source = ᣓ;
                        if (source != null && !source.Ꮂ.isEmpty() && ᣓ.㒄() != null) {
                            int state = 㓮;
                            if (state == 0) {
                                // Starting a network source in state 0 goes through Ⴏ(), which
                                // asks about mobile data. Local "file" or "/" sources, or the
                                // cases where cn.jzvd.ue01.䂆 or Jzvd.㥰 hold, start directly.
                                if (!ᣓ.㒄().toString().startsWith("file")
                                        && !ᣓ.㒄().toString().startsWith("/")
                                        && !cn.jzvd.ue01.䂆(getContext()) && !Jzvd.㥰) {
                                    Ⴏ();
                                    return;
                                }
                                Ả();
                                return;
                            }
                            if (state == 4) {
                                pausedByUser = true;
                                pauseVideo();
                                return;
                            }
                            if (state == 5) {
                                resumePlayer();
                                return;
                            }
                            if (state == 6) {
                                Ả();
                            }
                            return;
                        }
                        return;
                    }
                    case R.id.surface_container:
                        㹠();
                        return;
                    case 2131298565:
                        㝘(4, 4, 4, 4, 4, 4, 4);
                        ToolbarFader.animateVisibility(settingsPanel, true);
                        return;
                    case 2131298571:
                        if (speedPanelLayout.getVisibility() == GONE) {
                            speedPanelLayout.setVisibility(VISIBLE);
                            showSpeedPanel();
                            DisplayUtils.logEvent("video_speed");
                            return;
                        }
                        speedPanelLayout.setVisibility(GONE);
                        return;
                    case 2131298631:
                        WebUtils.showMessage(context, "video_miracast");
                        if (!com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                            showSystemUiDialog();
                            return;
                        }
                        checkPermissionThenDownload(2);
                        return;
                    case 2131296937:
                        setBottomControlsVisibility(GONE);
                        // When the browser is not in front, or appState is 1, in floating mode,
                        // the browser is brought forward first. If the host activity is finishing,
                        // it is reopened on the page saved for this video, or on the video URL if
                        // no page is saved.
                        if ((!BrowserApplication.isBrowserForeground || BrowserApplication.appState == 1)
                                && com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                            Intent intent = new Intent(context, BrowserActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            if (cn.jzvd.ue01.㥰(getContext()).isFinishing()) {
                                uiController.setNightModeEnabled(false);
                                String historyPageUrl = webVideoDao.getPageUrlByVideo(ᣓ.㒄().toString());
                                intent.putExtra("url", TextUtils.isEmpty(historyPageUrl) ? ᣓ.㒄().toString() : historyPageUrl);
                                BrowserApplication.appContext.startActivity(intent);
                                ConfigPrefs.setActivityFinishState(context, Boolean.TRUE);
                                return;
                            }
                            BrowserApplication.appContext.startActivity(intent);
                        }
                        toggleFullscreen(0, true);
                        return;
                    case 2131296938: {
                        u3eff source = ᣓ;
                        if (source != null && !source.Ꮂ.isEmpty() && ᣓ.㒄() != null) {
                            int state = 㓮;
                            if (state == 0) {
                                if (!ᣓ.㒄().toString().startsWith("file")
                                        && !ᣓ.㒄().toString().startsWith("/")
                                        && !cn.jzvd.ue01.䂆(getContext()) && !Jzvd.㥰) {
                                    Ⴏ();
                                    return;
                                }
                                Ả();
                            } else if (state == 4) {
                                pausedByUser = true;
                                pauseVideo();
                            } else if (state == 5) {
                                resumePlayer();
                            } else if (state == 6) {
                                Ả();
                            }
                            setBottomControlsVisibility(VISIBLE);
                            return;
                        }
                        return;
                    }
                    case 2131297173:
                        ToolbarFader.animateVisibility(historyPanel, false);
                        return;
                    case 2131297174:
                        showClearHistoryDialog();
                        return;
                    case 2131297837: {
                        int state = downloadState;
                        // State 0 means nothing has been downloaded yet, so storage permission is
                        // requested (code 5007) before the download starts. Other states open the
                        // progress dialog.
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
                    case 2131297838:
                        toggleLock();
                        return;
                    case 2131297839:
                        uiController.collapseVideoToIcon();
                        return;
                    case 2131297840:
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
                    case 2131297914:
                        // Clicks 㰡 before and after hiding the dialog.
                        㰡.performClick();
                        dialogView.setVisibility(GONE);
                        㰡.performClick();
                        return;
                    case 2131298648:
                        // The index follows the sizeButtons order: 0 = 1.5, 1 = 1.25, 2 = 1.0, 3 =
                        // 0.75, 4 = 0.5.
                        setVideoSizeButton(4);
                        㩔.setRatio(0.5);
                        ratio = 0.5;
                        return;
                    case 2131298649:
                        setVideoSizeButton(3);
                        㩔.setRatio(0.75);
                        ratio = 0.75;
                        return;
                    case 2131298650:
                        setVideoSizeButton(0);
                        㩔.setRatio(1.5);
                        ratio = 1.5;
                        return;
                    case 2131298651:
                        setVideoSizeButton(2);
                        㩔.setRatio(1.0);
                        ratio = 1.0;
                        return;
                    case 2131298652:
                        setVideoSizeButton(1);
                        㩔.setRatio(1.25);
                        ratio = 1.25;
                        return;
                    case 2131298653:
                        // The speed button index equals the multiplier minus one, matching the
                        // initial selection made at the end of শ().
                        playbackSpeed = 1;
                        ConfigPrefs.setForwardBackSpeed(context, 1);
                        setVideoSpeedButton(0);
                        return;
                    case 2131298654:
                        playbackSpeed = 3;
                        ConfigPrefs.setForwardBackSpeed(context, 3);
                        setVideoSpeedButton(2);
                        return;
                    case 2131298655:
                        playbackSpeed = 2;
                        ConfigPrefs.setForwardBackSpeed(context, 2);
                        setVideoSpeedButton(1);
                        return;
                    case 2131298657:
                        setVideoStretchButton(0);
                        Jzvd.setVideoImageDisplayType(0);
                        return;
                    case 2131298658:
                        setVideoStretchButton(2);
                        Jzvd.setVideoImageDisplayType(1);
                        return;
                    case 2131298659:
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
                String videoUrl = ᣓ.㒄().toString();
                String historyPageUrl = webVideoDao.getPageUrlByVideo(videoUrl);
                if (uiController.getTabManager().getSelectedTab().getUrl().equals(historyPageUrl)
                        && !TextUtils.isEmpty(historyPageUrl) && !BrowserApplication.isActivityDestroyed
                        && BrowserApplication.isBrowserForeground && BrowserApplication.appState != 1) {
                    uiController.setNightModeEnabled(false);
                    com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(context,
                            !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context));
                    uiHandler.sendEmptyMessage(102);
                    return;
                }
                checkPermissionThenDownload(1);
                return;
            }
            int screen = Ⴣ;
            if (screen == 1) {
                Jzvd.ᶪ();
            } else if (uiController != null && screen == 0
                    && !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                uiController.setNightModeEnabled(true);
            } else if (uiController != null && Ⴣ == 0
                    && com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                uiController.setNightModeEnabled(false);
                com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(context, false);
                // backMode 0 (the back, cancel and shortcut views) only leaves floating mode. The
                // cancel button (1) also reopens the page saved for the video, unless the active
                // tab already shows it.
                if (backMode == 0) {
                    return;
                }
                if (webVideoDao != null) {
                    String videoUrl = ᣓ.㒄().toString();
                    if (videoUrl != null) {
                        pageUrl = webVideoDao.getPageUrlByVideo(videoUrl);
                    }
                }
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

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        // Previews relative to the committed ratio, so repeated pinches compound only through
        // onScaleEnd.
        㩔.setRatio(ratio * scale);
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        isZooming = Boolean.TRUE;
        // Marks that zoom changed. 㸽() uses this flag to reset the ratio to 1.0 when leaving
        // fullscreen.
        isSizeReset = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        isZooming = Boolean.FALSE;
        ratio = ratio * scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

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
            // State 5 shows the finished icon, 6 the error icon, and anything else the in-progress
            // icon.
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

    public void setLeftSuspendAutoPlaying(int mode) {
        // Mode 1 clears both labels only after more than 3 video opens. Modes 2 and 3 set a label.
        // Every call refreshes the three backgrounds from the current settings.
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

    public void setUI(PhoneUiController uiController) {
        this.uiController = uiController;
    }

    @Override
    public void ܢ() {
        super.ܢ();
        Ⱉ();
        // The speed tip is redrawn only outside Ⴣ == 1.
        if (Ⴣ != 1) {
            setTv2xSpeedType(speedMode);
        }
    }

    public void saveVideoProgress(boolean force) {
        try {
            u37b5 player = ᚚ;
            // With force, a record is saved only after more than 1000 ms of playback. Without
            // force, it is always saved.
            if (player != null && ᣓ != null && uiController != null && (player.getCurrentPosition() > 1000L || !force)) {
                WebVideBean webVideBean = new WebVideBean();
                webVideBean.setTitle(uiController.getCurrentTab().webView.getTitle());
                webVideBean.setPageUrl(uiController.getCurrentTab().webView.getUrl());
                webVideBean.setVideoUrl(ᣓ.㒄().toString());
                webVideBean.setPlayTime(ᚚ.getCurrentPosition());
                webVideoDao.saveWebVideo(webVideBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("WrongViewCast")
    public void শ(Context ctx) {
        super.শ(ctx);
        context = ctx;
        speedText = (TextView) findViewById(2131298571);
        speedText.setOnClickListener(this);
        album_image = (ImageView) findViewById(2131297980);
        speedRecycler = (RecyclerView) findViewById(2131298345);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        speedRecycler.setLayoutManager(layoutManager);
        speedRecycler.setItemAnimator(new DefaultItemAnimator());
        speedRecycler.setHasFixedSize(true);
        speedPanelLayout = (RelativeLayout) findViewById(2131298347);
        lock_btn = (ImageView) findViewById(2131297838);
        lock_btn.setOnClickListener(this);
        totalTimeText = (TextView) findViewById(R.id.total);
        surfaceContainer = findViewById(R.id.surface_container);
        center_play_image = (ImageView) findViewById(2131298370);
        download_container = (RelativeLayout) findViewById(2131298372);
        bottomSeekBar = (CacheSeekBar) findViewById(R.id.bottom_seek_progress);
        bottomControlLayout = (RelativeLayout) findViewById(2131298220);
        backImage = (ImageView) findViewById(2131296935);
        shareImage = (ImageView) findViewById(2131296939);
        floatButton = (ImageView) findViewById(2131296937);
        scaleImage = (ScaleImage) findViewById(2131296936);
        bottom_play_image = (ImageView) findViewById(2131296938);
        backImage.setOnClickListener(this);
        shareImage.setOnClickListener(this);
        bottom_play_image.setOnClickListener(this);
        floatButton.setOnClickListener(this);
        scaleImage.setOnClickListener(this);
        scaleImage.setOnScaledListener(this);
        download_container.setOnClickListener(this);
        setProgressChangedListener(this);
        surfaceContainer.setOnClickListener(this);
        // The touch listener handles gestures. The click listener registered next replaces the
        // plain setOnClickListener(this) call just above.
        surfaceContainer.setOnTouchListener((view, event) -> handleTouch(view, event));
        surfaceContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                                String videoUrl = ᣓ.㒄().toString();
                                String historyPageUrl = webVideoDao.getPageUrlByVideo(videoUrl);
                                if (uiController.getTabManager().getSelectedTab().getUrl().equals(historyPageUrl)
                                        && !TextUtils.isEmpty(historyPageUrl)
                                        && !BrowserApplication.isActivityDestroyed && BrowserApplication.isBrowserForeground
                                        && BrowserApplication.appState != 1) {
                                    uiController.setNightModeEnabled(false);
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
                    lastClickTime = uptimeMillis;
                } else {
                    㹠();
                }
            }
        });
        ᝄ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((!BrowserApplication.isBrowserForeground || BrowserApplication.appState == 1)
                        && com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                    Intent intent = new Intent(context, BrowserActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (cn.jzvd.ue01.㥰(getContext()).isFinishing()) {
                        uiController.setNightModeEnabled(false);
                        String historyPageUrl = webVideoDao.getPageUrlByVideo(ᣓ.㒄().toString());
                        intent.putExtra("url", TextUtils.isEmpty(historyPageUrl) ? ᣓ.㒄().toString() : historyPageUrl);
                        BrowserApplication.appContext.startActivity(intent);
                        ConfigPrefs.setActivityFinishState(context, Boolean.TRUE);
                        return;
                    }
                    BrowserApplication.appContext.startActivity(intent);
                }
                toggleFullscreen(0, true);
            }
        });
        tipView = findViewById(2131297854);
        speedTipLayout = (LinearLayout) findViewById(2131297855);
        speedTipText = (TextView) findViewById(2131298474);
        fast_forward_icon = (ImageView) findViewById(2131297029);
        tipView.setOnClickListener(view -> onTipClicked(view));
        downloadButton = (ImageView) findViewById(2131297837);
        downloadButton.setOnClickListener(this);
        loopButton = (ImageView) findViewById(2131297840);
        musicPlayButton = (ImageView) findViewById(2131297839);
        loopButton.setOnClickListener(this);
        musicPlayButton.setOnClickListener(this);
        historyButtonLayout = (RelativeLayout) findViewById(2131298221);
        historyButtonLayout.setOnClickListener(this);
        lockLayout = (RelativeLayout) findViewById(2131297841);
        downloadVideoButton = (ImageView) findViewById(2131297842);
        downloadVideoButton.setOnClickListener(this);
        topBarLayout = (RelativeLayout) findViewById(2131297836);
        autoPlayText = (TextView) findViewById(2131296472);
        leftSuspendText = (TextView) findViewById(2131297177);
        leftSuspendText.setOnClickListener(this);
        autoPlayText.setOnClickListener(this);
        extra_icon = (ImageView) findViewById(2131298565);
        extra_icon.setOnClickListener(this);
        shortcutView = findViewById(2131298642);
        hintView = findViewById(2131298656);
        shortcutView.setOnClickListener(this);
        hintView.setOnClickListener(this);
        dialogView = findViewById(2131297909);
        dialogCancelView = findViewById(2131297910);
        dialogCancelView.setOnClickListener(this);
        confirmButton = (Button) findViewById(2131297914);
        confirmButton.setOnClickListener(this);
        cancelButton = (Button) findViewById(2131297913);
        cancelButton.setOnClickListener(this);
        historyPanel = (LinearLayout) findViewById(2131297902);
        closeHistoryButton = (ImageView) findViewById(2131297173);
        clearHistoryButton = (ImageView) findViewById(2131297174);
        closeHistoryButton.setOnClickListener(this);
        clearHistoryButton.setOnClickListener(this);
        historyRecycler = (RecyclerView) findViewById(2131298238);
        LinearLayoutManager layoutManager1 = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        historyRecycler.setNestedScrollingEnabled(false);
        historyRecycler.setLayoutManager(layoutManager1);
        historyAdapter = new VideoHistoryStdAdapter(context);
        historyRecycler.setAdapter(historyAdapter);
        historyAdapter.setOnItemClickListener(new BaseAdapter.ItemClickListener<WebVideBean>() {
            @Override
            public void onItemClick(WebVideBean webVideBean, int position) {
                webViewController.getCurrentTab().openUrl(webVideBean.getPageUrl(), null);
                ToolbarFader.animateVisibility(historyPanel, false);
            }
        });
        // One rotation every 12 s at a constant rate, repeating forever (-1), for the audio album
        // art.
        rotateAnimator = ObjectAnimator.ofFloat(album_image, "rotation", 0f, 360f);
        rotateAnimator.setDuration(12000L);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        rotateAnimator.setRepeatCount(-1);
        if (isAudioPlaying()) {
            album_image.setVisibility(VISIBLE);
            if (Ⴣ == 1) {
                musicPlayButton.setVisibility(GONE);
            } else {
                musicPlayButton.setVisibility(VISIBLE);
            }
        } else {
            album_image.setVisibility(GONE);
            musicPlayButton.setVisibility(GONE);
        }
        settingsPanel = (LinearLayout) findViewById(2131298647);
        stretchDefaultText = (TextView) findViewById(2131298657);
        stretchCropText = (TextView) findViewById(2131298659);
        stretchFullText = (TextView) findViewById(2131298658);
        stretchButtons = new ArrayList<>();
        stretchButtons.add(stretchDefaultText);
        stretchButtons.add(stretchCropText);
        stretchButtons.add(stretchFullText);
        stretchDefaultText.setOnClickListener(this);
        stretchCropText.setOnClickListener(this);
        stretchFullText.setOnClickListener(this);
        sizeButtons = new ArrayList<>();
        ratio150Button = (TextView) findViewById(2131298650);
        ratio125Button = (TextView) findViewById(2131298652);
        ratio100Button = (TextView) findViewById(2131298651);
        ratio075Button = (TextView) findViewById(2131298649);
        ratio050Button = (TextView) findViewById(2131298648);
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
        speed1Text = (TextView) findViewById(2131298653);
        speed2Text = (TextView) findViewById(2131298655);
        speed3Text = (TextView) findViewById(2131298654);
        speedButtons.add(speed1Text);
        speedButtons.add(speed2Text);
        speedButtons.add(speed3Text);
        speed1Text.setOnClickListener(this);
        speed2Text.setOnClickListener(this);
        speed3Text.setOnClickListener(this);
        miracastButton = (ImageView) findViewById(2131298631);
        orientationButton = (ImageView) findViewById(2131298069);
        orientationButton.setOnClickListener(this);
        miracastButton.setOnClickListener(this);
        // The stored multiplier (1–3) becomes a button index (0–2).
        setVideoSpeedButton(ConfigPrefs.getForwardBackSpeed(context) - 1);
    }

    // clears the listed playback history
    public void showClearHistoryDialog() {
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
                    // Deletes the records by page URL for every listed item, then empties the list
                    // and closes the panel. Any failure part-way leaves the list unchanged.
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
        }, 2131821023);
        actionSheetDialog.setMessage(context.getString(2131755348));
        actionSheetDialog.setCancelText("取消");
        actionSheetDialog.setConfirmText("确认");
        actionSheetDialog.setCancelable(true);
        actionSheetDialog.show();
        actionSheetDialog.switchToSecondary();
    }

    @Override
    public void ล() {
        super.ล();
        album_image.setVisibility(GONE);
    }

    @Override
    public void Ⴏ() {
        // A null choice shows the mobile-data prompt. An explicit false falls back to the base
        // behaviour. A true choice (Wi-Fi connected or connecting) starts playback.
        Boolean allowed = ToastUtil.isNetworkConnected(context);
        if (allowed == null) {
            㞵();
        } else if (!allowed) {
            super.Ⴏ();
        } else {
            Ả();
        }
    }

    @Override
    public void Ⴣ() {
        try {
            // In floating mode the view leaves the window manager before it is detached from its
            // parent. The parent is pushed on Jzvd.㒄 so ᣓ() can restore it, and the view is put on
            // the activity decor view.
            if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context) && !isFloating) {
                View parent = (View) getParent();
                windowManager.removeView(parent);
                ViewGroup vp = (ViewGroup) getParent();
                vp.removeView(this);
                㥰(vp);
                Jzvd.㒄.add(vp);
                ((ViewGroup) cn.jzvd.ue01.㥰(getContext()).getWindow().getDecorView())
                        .addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                㩔();
                cn.jzvd.ue01.ᶪ(getContext());
                cn.jzvd.ue01.㠗(getContext(), Jzvd.ᜇ);
            } else {
                super.Ⴣ();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startVideoDownload() {
        JZTextureView view = 㩔;
        // 1 when view.㒄 is greater than view.Ꮂ, and 0 otherwise or with no view.
        int isHorizontal = view != null && view.㒄 > view.Ꮂ ? 1 : 0;
        DownloadVideoUtil.showDownloadDialog((Activity) context, ᣓ.㒄().toString(), ᣓ.㒄, Ⴣ, isHorizontal);
    }

    @Override
    public void ኙ() {
        㝘(0, 0, 4, 4, 4, 0, 4);
        Ⱉ();
    }

    public void hideControlsLayout() {
        lock_btn.setVisibility(INVISIBLE);
        topBarLayout.setVisibility(GONE);
        shortcutView.setVisibility(GONE);
        int state = 㓮;
        // In states 0, 7 and 6 the favorites panel and the speed panel are left as they are.
        // Hiding the panel is posted to run after the current layout pass.
        if (state != 0 && state != 7 && state != 6) {
            post(() -> hideFavoritesPanel());
        }
        int state1 = 㓮;
        if (state1 != 0 && state1 != 7 && state1 != 6) {
            speedPanelLayout.setVisibility(GONE);
        }
    }

    @Override
    public void Ꮂ(int percent) {
        // Cache progress is forwarded at most once a second.
        if (System.currentTimeMillis() - lastBufferUpdateTime > 1000L) {
            lastBufferUpdateTime = System.currentTimeMillis();
            Object url = ᣓ.㒄();
            if (url != null) {
                bottomSeekBar.updateCache(url.toString(), percent);
            }
        }
    }

    public void toggleFullscreen(int mode, boolean checkRotation) {
        if (mode == 0) {
            // State 6 ignores both enter and exit.
            if (㓮 == 6) {
                return;
            }
            if (Ⴣ == 1) {
                if (BrowserApplication.fullscreenHookEnabled) {
                    com.tormetra.ebrowser.ViewHelper.onExitFullscreen(context);
                }
                Jzvd.ᶪ();
                WebVideoUtils.setFullScreen(context, false);
            } else {
                if (BrowserApplication.fullscreenHookEnabled) {
                    com.tormetra.ebrowser.ViewHelper.onEnterFullscreen(context);
                }
                showTipOnce = false;
                if (checkRotation) {
                    JZTextureView view = 㩔;
                    // The rotation mode is chosen only when checkRotation is true: 1 when view.㒄
                    // is greater than view.Ꮂ, 6 when accelerometer rotation is on, and 0 when it
                    // is off or the setting is missing.
                    if (view != null && view.㒄 > view.Ꮂ) {
                        Jzvd.ᜇ = 1;
                    } else {
                        int rotation;
                        try {
                            rotation = Settings.System.getInt(context.getContentResolver(), "accelerometer_rotation");
                        } catch (Settings.SettingNotFoundException e) {
                            e.printStackTrace();
                            rotation = 0;
                        }
                        if (rotation == 1) {
                            Jzvd.ᜇ = 6;
                        } else {
                            Jzvd.ᜇ = 0;
                        }
                    }
                }
                // Playback pauses while the fullscreen guide has not been shown yet.
                if (!AppPrefs.isVideoShowGuide(context)) {
                    pauseVideo();
                }
                ErrorReporter.reportEvent(context, "video_click", "fullscreen");
                if (!AppPrefs.isVideoShowGuide(context)) {
                    showFullscreenTip();
                } else {
                    Ⴣ();
                    WebVideoUtils.setFullScreen(context, true);
                }
            }
        } else {
            if (㓮 == 6) {
                return;
            }
            Jzvd.ᶪ();
            WebVideoUtils.setFullScreen(context, false);
        }
    }

    public void releaseWithoutSaving() {
        super.ᢘ();
    }

    public void checkReplayUrl() {
        try {
            if (ᚚ != null && ᣓ != null) {
                BrowserPageView controller = uiController;
                if (controller != null) {
                    String videoUrl = webVideoDao.getVideoUrlByPage(controller.getCurrentTab().webView.getUrl());
                    // The replay event is sent only when a saved video URL exists for this page
                    // and differs from the current source.
                    if (!TextUtils.isEmpty(videoUrl) && !ᣓ.㒄().equals(videoUrl)) {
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

    @Override
    public void ᝄ() {
        try {
            // Each time this is called, the current position is saved before the controls update.
            if (ᚚ != null && ᣓ != null && uiController != null) {
                String message = "onStatePlaying :   " + ᣓ.㒄() + "_" + ᚚ.getCurrentPosition();
                long currentPosition = ᚚ.getCurrentPosition();
                WebVideBean webVideBean = new WebVideBean();
                webVideBean.setTitle(uiController.getCurrentTab().webView.getTitle());
                webVideBean.setPageUrl(uiController.getCurrentTab().webView.getUrl());
                webVideBean.setVideoUrl(ᣓ.㒄().toString());
                webVideBean.setPlayTime(currentPosition);
                webVideoDao.saveWebVideo(webVideBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        controlVisibility = INVISIBLE;
        if (hintView.getVisibility() == VISIBLE) {
            hintView.setVisibility(GONE);
        }
        if (䇅.getVisibility() == VISIBLE) {
            䇅.setVisibility(INVISIBLE);
        }
        try {
            // A pending 㞵 (from loadPlayTime) takes priority over the position stored by
            // cn.jzvd.ue01 and is used once.
            long seekTo = 㞵;
            if (seekTo != 0L) {
                u37b5 player = ᚚ;
                if (player != null) {
                    player.seekTo(seekTo);
                }
                㞵 = 0L;
            } else {
                long videoPlayTime = cn.jzvd.ue01.Ꮂ(getContext(), ᣓ.㒄());
                if (videoPlayTime != 0L) {
                    u37b5 player = ᚚ;
                    if (player != null) {
                        player.seekTo(videoPlayTime);
                    }
                }
            }
            㓮 = 4;
            ण();
            ܢ();
            setSpeedTextVisible((int) (getDuration() / 1000L));
            float savedSpeed = WebVideoUtils.getSavedDoubleSpeed(context);
            // A saved speed other than 1.0 is re-applied. The label changes only if the player
            // accepts it.
            if (savedSpeed != 1.0F) {
                u37b5 player = ᚚ;
                if (player != null && player.setSpeed(savedSpeed)) {
                    speedText.setText("" + savedSpeed);
                }
            }
            if (!hasSeekGesture) {
                㝘(0, 0, 4, 4, 4, 0, 4);
            }
            Ⱉ();
            㹠();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onPlayDelayed() {
        uiController.setNightModeEnabled(true);
        // The delay is read before the toggle: 100 ms when leaving floating mode, 600 ms when
        // entering it. Message 102 then reloads the page.
        int delay = com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context) ? 100 : 600;
        com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(context,
                !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context));
        uiHandler.sendEmptyMessageDelayed(102, delay);
    }

    @Override
    public void ᢘ() {
        // Writes a zero-time record before the base release.
        saveVideoRecord();
        super.ᢘ();
    }

    @Override
    public void ᣓ() {
        try {
            // Reverses Ⴣ(): the view leaves the decor view, is put back into the saved parent, and
            // that parent is re-added to the window manager before it is popped from Jzvd.㒄.
            if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                㒉 = System.currentTimeMillis();
                ((ViewGroup) cn.jzvd.ue01.㥰(getContext()).getWindow().getDecorView()).removeView(this);
                Jzvd.㒄.getLast().removeAllViews();
                Jzvd.㒄.getLast().addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                View last = Jzvd.㒄.getLast();
                windowManager.addView(last, windowParams);
                Jzvd.㒄.pop();
                㸽();
                cn.jzvd.ue01.㣼(getContext());
                cn.jzvd.ue01.㠗(getContext(), Jzvd.䂆);
                cn.jzvd.ue01.㧯(getContext());
            } else {
                super.ᣓ();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs in both branches and after a failure.
        hideSystemUiDelayed();
    }

    @Override
    public void ᯄ() {
        try {
            isFirstPlay = true;
            㣼();
            // In state 6 only the record is reset and the base call is skipped.
            if (㓮 == 6) {
                saveVideoRecord();
                return;
            }
            super.ᯄ();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ᵍ(int percent, long seekTimePosition, long totalTimeDuration) {
        super.ᵍ(percent, seekTimePosition, totalTimeDuration);
        try {
            // Runs once per start. An explicit refusal of mobile playback pauses right after the
            // first progress update. Stats code 2 is reported with the page URL.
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

    @Override
    public void Ả() {
        // ᯄ() runs before the base start, and the saved position is loaded afterwards so ᝄ() can
        // seek to it.
        ᯄ();
        pausedByUser = false;
        super.Ả();
        loadPlayTime();
        try {
            BrowserPageView controller = uiController;
            if (controller != null) {
                RatingUtils.record(context, 2, 1, controller.getCurrentTab().webView.getUrl());
            }
        } catch (Exception e) {
        }
    }

    public boolean isLockedFullscreen() {
        boolean locked = false;
        try {
            lock_btn.setImageResource(R.drawable.jz_icon_unlock);
            if (Ⴣ == 1) {
                lock_btn.setVisibility(VISIBLE);
            }
            㹠();
            // True only in Ⴣ == 1 while locked. This call also shows the lock button and restarts
            // the hide timer.
            if (Ⴣ == 1 && isLocked) {
                locked = true;
            }
            return locked;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void restartPlayback() {
        super.ᯄ();
    }

    @Override
    public void Ⱉ() {
        // Redraws the play buttons for the state. Audio sources pause, resume or cancel the album
        // rotation along with playback.
        int state = 㓮;
        if (state == 4) {
            showPauseState();
        } else if (state == 7) {
            ก.setVisibility(INVISIBLE);
            㿁.setVisibility(GONE);
        } else if (state == 6) {
            ก.setVisibility(VISIBLE);
            ก.setImageResource(R.drawable.jz_icon_refresh_bg);
            㿁.setVisibility(VISIBLE);
            lockLayout.setVisibility(GONE);
            downloadVideoButton.setVisibility(GONE);
            if (isAudioPlaying()) {
                rotateAnimator.cancel();
            }
        } else if (state == 5) {
            center_play_image.setImageResource(R.drawable.jz_icon_start);
            bottom_play_image.setImageResource(R.drawable.jz_icon_start);
            㿁.setVisibility(GONE);
            if (isAudioPlaying()) {
                ก.setVisibility(INVISIBLE);
                ก.setImageResource(R.drawable.jz_icon_start_bg);
                rotateAnimator.pause();
            } else if (pausedByUser) {
                䇅.setVisibility(INVISIBLE);
                ก.setVisibility(INVISIBLE);
            } else {
                ก.setVisibility(VISIBLE);
                ก.setImageResource(R.drawable.jz_icon_start_bg);
            }
        } else {
            ก.setImageResource(R.drawable.jz_icon_start_bg);
            center_play_image.setImageResource(R.drawable.jz_icon_start);
            bottom_play_image.setImageResource(R.drawable.jz_icon_start);
            㿁.setVisibility(GONE);
        }
        // The download container follows ἶ's visibility, but never while locked.
        if (!isLocked && ἶ.getVisibility() == VISIBLE) {
            download_container.setVisibility(VISIBLE);
        } else {
            download_container.setVisibility(GONE);
        }
    }

    public void onControlsShown() {
        controlVisibility = VISIBLE;
        if (Ⴣ == 1 && showTipOnce) {
            hintView.setVisibility(VISIBLE);
            showTipOnce = false;
        }
        if (Ⴣ != 1 && !com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            shortcutView.setVisibility(VISIBLE);
        }
        if (䇅.getVisibility() == INVISIBLE) {
            䇅.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onScaled(float deltaX, float deltaY, @NonNull MotionEvent motionEvent) {
        String message = "onScaled：：：：：: " + deltaX + deltaY;
        isScaling = true;
        if (!com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            return;
        }
        // keep the floating window at 16:9
        float scaledHeight = 9.0F * deltaX / 16.0F;
        if (scaledHeight > deltaY) {
            windowWidth = (int) (windowParams.width + deltaX);
            windowHeight = windowWidth * 9 / 16;
        } else if (scaledHeight < deltaY) {
            windowHeight = (int) (windowParams.height + deltaY);
            windowWidth = windowHeight * 16 / 9;
        }
        // Width and height are clamped separately, so a clamped result may not be exactly 16:9.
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
        // The position is read back from preferences, so a resize never moves the window away from
        // its last saved spot.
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
        super.Ả();
    }

    public void setSpeedTextVisible(int duration) {
        if (Build.VERSION.SDK_INT < 23) {
            speedText.setVisibility(INVISIBLE);
            return;
        }
        // The speed control is offered only for videos longer than 30 s. The same check enables or
        // disables 䒱.
        if (duration > 30) {
            speedText.setVisibility(VISIBLE);
            䒱.setEnabled(true);
        } else {
            speedText.setVisibility(INVISIBLE);
            䒱.setEnabled(false);
        }
    }

    public void onResetPlayer() {
        super.㻿();
        if (AppConfig.loopPlay) {
            㰡.performClick();
        }
    }

    @Override
    public void 㝘(int topVisibility, int bottomVisibility, int startVisibility, int loadingVisibility,
                  int posterVisibility, int bottomProgressVisibility, int retryVisibility) {
        if (Ⴣ == 1) {
            topBarLayout.setVisibility(GONE);
            if (isLocked) {
                // While locked, each call toggles the lock button and nothing else is redrawn.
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
                // The caller's loadingVisibility is replaced by controlVisibility.
                super.㝘(topVisibility, bottomVisibility, startVisibility, controlVisibility, posterVisibility,
                        bottomProgressVisibility, retryVisibility);
                if (topVisibility == INVISIBLE && speedPanelLayout.getVisibility() == VISIBLE) {
                    speedPanelLayout.setVisibility(GONE);
                }
                shortcutView.setVisibility(GONE);
                setBottomControlsVisibility(GONE);
            }
        } else if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            // In floating mode a call hides the bottom bar only after the auto-hide task has set
            // controlsHidden. Otherwise it shows the bar and restarts the timer. The base controls
            // are always hidden.
            if (bottomControlLayout.getVisibility() == VISIBLE && controlsHidden) {
                setBottomControlsVisibility(GONE);
            } else {
                setBottomControlsVisibility(VISIBLE);
                㹠();
            }
            lock_btn.setVisibility(GONE);
            shortcutView.setVisibility(GONE);
            lockLayout.setVisibility(GONE);
            topBarLayout.setVisibility(GONE);
            downloadVideoButton.setVisibility(GONE);
            extra_icon.setVisibility(GONE);
            speedPanelLayout.setVisibility(GONE);
            super.㝘(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE);
        } else {
            setBottomControlsVisibility(GONE);
            lock_btn.setVisibility(GONE);
            super.㝘(topVisibility, bottomVisibility, startVisibility, controlVisibility, posterVisibility,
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
    public void 㞵() {
        // Without a stored choice the base prompt is used. Otherwise the in-view dialog appears;
        // the full-screen subclass shows only the confirm button, centered.
        if (ToastUtil.isNetworkConnected(context) == null) {
            super.㞵();
        } else {
            dialogView.setVisibility(VISIBLE);
            if (this instanceof MyFullScreenJzvdStd) {
                cancelButton.setVisibility(GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmButton.getLayoutParams();
                params.removeRule(RelativeLayout.LEFT_OF);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                cancelButton.setVisibility(VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) confirmButton.getLayoutParams();
                // 2131297911 is the view the confirm button is placed to the left of.
                params.addRule(RelativeLayout.LEFT_OF, 2131297911);
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
            }
        }
    }

    @Override
    public void 㦂() {
        post(() -> updateLockVisibility());
    }

    @Override
    public void 㩔() {
        super.㩔();
        lock_btn.setVisibility(VISIBLE);
        topBarLayout.setVisibility(GONE);
        setBottomControlsVisibility(GONE);
        if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            download_container.setVisibility(VISIBLE);
            㝘(0, 0, 4, 4, 4, 4, 4);
            㹠();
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
        ᝄ.setImageResource(R.drawable.jz_icon_fulldis);
        WebVideoUtils.setFullScreen(context, true);
        ᾗ.setVisibility(GONE);
        boolean guideShown = AppPrefs.isVideoShowGuide(context);
        if (Ⴣ == 1 && !guideShown) {
            tipView.setVisibility(VISIBLE);
            // Message 101 is posted only if the tip countdown is not already running, to avoid two
            // countdown loops.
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
        㦂.setPadding(DisplayUtils.dp2px(12), 0, DisplayUtils.dp2px(12), 0);
        // The orientation button reappears 300 ms later, through message 103.
        uiHandler.sendEmptyMessageDelayed(103, 300L);
    }

    public void updateProgressBase(int percent, long seekTimePosition, long totalTimeDuration) {
        super.ᵍ(percent, seekTimePosition, totalTimeDuration);
    }

    @Override
    public void 㮃() {
        㝘(4, 4, 0, 4, 4, 4, 4);
        Ⱉ();
    }

    @Override
    public void 㲓() {
        super.㲓();
        setTv2xSpeedType(speedMode);
    }

    public void setWindowHost(WindowManager.LayoutParams windowParams, WindowManager windowManager) {
        this.windowManager = windowManager;
        this.windowParams = windowParams;
    }

    // Posted, so it runs once the player is attached: PhoneUiController asks before adding it.
    public void enterFullscreen() {
        post(this::Ⴣ);
    }

    @Override
    public void 㶲(int what, int extra, String message) {
        super.㶲(what, extra, message);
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

    @Override
    public void 㸽() {
        super.㸽();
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
        ᝄ.setImageResource(R.drawable.jz_icon_full);
        WebVideoUtils.setFullScreen(context, false);
        resetScreenBrightness();
        applySmallLayout();
        㦂.setPadding(DisplayUtils.dp2px(29), 0, DisplayUtils.dp2px(12), 0);
        orientationButton.setVisibility(INVISIBLE);
        // The zoom is reset only if a pinch happened during this fullscreen session.
        if (isSizeReset) {
            㩔.setRatio(1.0);
            ratio = 1.0;
            setVideoSizeButton(2);
        }
        if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context)) {
            shortcutView.setVisibility(GONE);
            㝘(4, 4, 4, 4, 4, 4, 4);
        } else {
            shortcutView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void 㹠() {
        ڦ();
        // A new Timer is created after the cancel in ڦ(), because a cancelled Timer cannot
        // schedule again.
        JzvdStd.ܢ = new Timer();
        // floating in a non-fullscreen window: hide only the bottom controls
        if (com.tormetra.publiccode.util.ConfigPrefs.isOpenVideoKeepSuspends(context) && Ⴣ != 1) {
            controlsHidden = false;
            JzvdStd.ܢ.schedule(new HideControlsTask(), 5000L);
        } else {
            JzvdStd.u13b2_2 task = 㝘 = new JzvdStd.u13b2_2();
            JzvdStd.ܢ.schedule(task, 5000L);
        }
    }

    @Override
    public void 㻿() {
        super.㻿();
        WebVideoUtils.setFullScreen(context, false);
        if (AppConfig.loopPlay) {
            㰡.performClick();
        }
    }

    public void pauseVideo() {
        u37b5 player = ᚚ;
        if (player != null) {
            player.pause();
        }
        // The record is saved with force, so positions under 1 s are not stored.
        䒱();
        saveVideoProgress(true);
    }

    public void hideSystemUiDelayed() {
        ImageView view = ᝄ;
        if (view != null) {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 3 is passed as the flag for hiding the navigation bar, applied 1 s after the
                    // screen change.
                    DisplayUtils.hideNavigationBar((Activity) context, 3);
                }
            }, 1000L);
        }
    }

    @Override
    public void 䄮(u3eff source, int screen, Class mediaInterfaceClass) {
        super.䄮(source, screen, mediaInterfaceClass);
        ᾗ.setVisibility(GONE);
        if (screen == 1) {
            ᝄ.setImageResource(R.drawable.jz_icon_fulldis);
            WebVideoUtils.setFullScreen(context, true);
        } else if (screen == 0) {
            ᝄ.setImageResource(R.drawable.jz_icon_full);
            WebVideoUtils.setFullScreen(context, false);
        }
        float savedSpeed = WebVideoUtils.getSavedDoubleSpeed(context);
        speedText.setText(String.valueOf(savedSpeed));
        refreshDownloadIcon();
    }

    public boolean isAudioPlaying() {
        boolean audio = false;
        try {
            u3eff source = ᣓ;
            // A source counts as audio when its text contains ".mp3", in any letter case.
            if (source != null && source.㒄() != null && ᣓ.㒄().toString().toLowerCase().contains(".mp3")) {
                audio = true;
            }
            return audio;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void 䒱() {
        super.䒱();
        ڦ();
    }

    @Override
    public int getLayoutId() {
        return 2131493267;
    }

    @Override
    public void 䏥(int percent) {
    }

    public class HideControlsTask extends TimerTask {
        @Override
        public void run() {
            // The timer thread posts to the UI thread before touching views.
            post(new Runnable() {
                @Override
                public void run() {
                    controlsHidden = true;
                    setBottomControlsVisibility(INVISIBLE);
                }
            });
        }
    }

    class SpeedAdapter extends RecyclerView.Adapter<SpeedViewHolder> {
        private HashMap<Integer, WebVideoDoubleSpeed> speedItems;
        private final LayoutInflater inflater;

        public SpeedAdapter(HashMap<Integer, WebVideoDoubleSpeed> speedMap) {
            this.speedItems = speedMap;
            inflater = LayoutInflater.from(MyJzvdStd.this.context);
        }

        private void onSpeedSelected(Float speed, int position, View v) {
            DisplayUtils.logEvent("video_speedchange");
            MyJzvdStd.this.㹠();
            speedPanelLayout.setVisibility(GONE);
            u37b5 player = ᚚ;
            if (player != null) {
                if (player.setSpeed(speed)) {
                    speedText.setText(String.valueOf(speed));
                    WebVideoUtils.saveDoubleSpeed(context, speed);
                    // Assumes the map keys run 0..size-1. A missing key would make get(i) return
                    // null.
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

        @Override
        public int getItemCount() {
            HashMap<Integer, WebVideoDoubleSpeed> map = speedItems;
            if (map != null && map.size() != 0) {
                return speedItems.size();
            }
            return 0;
        }

        public void updateSpeedMap(HashMap<Integer, WebVideoDoubleSpeed> speedMap) {
            this.speedItems = speedMap;
        }

        @NonNull
        @Override
        public SpeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(2131493083, parent, false);
            return new SpeedViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull SpeedViewHolder holder, int position) {
            HashMap<Integer, WebVideoDoubleSpeed> map = speedItems;
            if (map != null && map.size() != 0) {
                // Only the first item shows the divider. A bgId of 1 marks the selected speed.
                if (position == 0) {
                    holder.divider.setVisibility(VISIBLE);
                } else {
                    holder.divider.setVisibility(GONE);
                }
                int bgId = speedItems.get(position).getBgId();
                WebVideoDoubleSpeed item = speedItems.get(position);
                if (bgId == 1) {
                    holder.itemLayout.setBackgroundResource(2131034314);
                } else {
                    holder.itemLayout.setBackgroundResource(2131165418);
                }
                Float speed = item.getaFloat();
                holder.speedText.setText(String.valueOf(speed));
                holder.speedText.setOnClickListener(v -> onSpeedSelected(speed, position, v));
            }
        }
    }

    class SpeedViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView speedText;
        private final LinearLayout itemLayout;

        public SpeedViewHolder(View itemView) {
            super(itemView);
            divider = itemView.findViewById(2131297146);
            speedText = (TextView) itemView.findViewById(2131297148);
            itemLayout = (LinearLayout) itemView.findViewById(2131298187);
        }
    }
}
