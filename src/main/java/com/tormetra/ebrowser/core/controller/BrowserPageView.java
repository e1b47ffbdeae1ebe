/*
 * Builds and drives the browser's main screen inside the activity's content frame. The constructor
 * inflates the layout, adds the web fragment, creates the title, bottom and more-menu bars, and
 * wires click, keyboard and scroll listeners. Tab changes arrive through onTabSelected, which
 * swaps each tab's ViewFlipper in the web fragment and refreshes bars and progress from the Tab.
 * The other BrowserFragmentCallback methods show or hide bars, overlays, the find bar and the
 * dismiss layout, often guided by static BrowserApplication flags such as isFullscreen,
 * isMiuiDevice, isDownloadEnabled and offerQuickCopy, which several methods both read and set.
 * Full-screen web video goes through showCustomView and hideCustomView, which switch orientation
 * and window flags and let two touch layers change brightness and music volume by vertical drags.
 */
package com.tormetra.ebrowser.core.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cn.jzvd.Jzvd;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.FloatWindow;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.entity.TitleEnum;
import com.tormetra.ebrowser.export.TipToaster;
import com.tormetra.ebrowser.fragment.WebFragment;
import com.tormetra.ebrowser.utils.AppFlags;
import com.tormetra.ebrowser.utils.AppPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.PanelAnimator;
import com.tormetra.ebrowser.utils.ThemeSwitcher;
import com.tormetra.ebrowser.utils.ToolbarFader;
import com.tormetra.ebrowser.view.AnimPoint;
import com.tormetra.ebrowser.view.BottomBar;
import com.tormetra.ebrowser.view.BottomMoreMenuBar;
import com.tormetra.ebrowser.view.BrowserWebView;
import com.tormetra.ebrowser.view.InputQuickView;
import com.tormetra.ebrowser.view.MyNestedScrollParent;
import com.tormetra.ebrowser.view.PageProgressView;
import com.tormetra.ebrowser.view.PointEvaluator;
import com.tormetra.ebrowser.view.TitleBar;
import com.tormetra.ebrowser.view.TopCopyView;
import com.tormetra.ebrowser.view.dialog.AdBlockdBottom;
import com.tormetra.ebrowser.webViewVideo.WebVideoDao;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbManager;
import com.tormetra.publiccode.interfaces.FindListener;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.util.ConfigPrefs;
import com.tormetra.publiccode.util.ViewUtils;
import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.widget.WebFindView;

import java.util.List;

/**
 * Holds the views found in browser_page_view plus the keyboard, find, gesture and custom-view
 * state that the methods below share. Most view fields are assigned once in the constructor and
 * never replaced, so later methods assume they are non-null.
 */
public abstract class BrowserPageView implements BrowserFragmentCallback {


    TabManager tabManager;
    /**
     * Assigned only by onTabSelected, so it stays null until the first selection. Methods that
     * read it directly, such as onShowHideChanged and setTabVisibleState, expect a tab to have
     * been selected already.
     */
    protected Tab currentTab;
    /**
     * Opened at the end of the constructor on the shared video database; parseVideoUrl reads the
     * video URL stored for a page from it.
     */
    private WebVideoDao webVideoStore = null;
    private InputMethodManager inputMethodManager;
    private GestureDetector brightnessDetector;
    private GestureDetector volumeDetector;
    RelativeLayout navLayout;
    FrameLayout webContainer;
    private FragmentManager fragmentManager;
    public Activity activity;
    public ThemeSwitcher themeSwitcher;
    TabController browserContext;
    private WebFragment webFragment;
    RelativeLayout mainLayout;
    protected RelativeLayout quickBarLayout;
    /**
     * The last view handed to setFocusedView or hideKeyboardFor. showKeyboard and hideKeyboard act
     * on this view, and no method shown here clears it.
     */
    private View focusedView;
    protected FrameLayout contentFrame;
    protected FrameLayout topFrame;
    public TitleBar titleBar;
    public BottomBar bottomBar;
    public BottomMoreMenuBar bottomMoreMenu;
    /**
     * Start of the fly animation, taken from the last touch-down position that BrowserWebView
     * records.
     */
    private AnimPoint animStartPoint;
    private ValueAnimator flyAnimator;
    private ImageView flyImage;
    private EditText inputEditText;
    /**
     * The web view captured when the find bar opens. Find calls go to this view rather than to
     * whichever tab is selected later, and closing the find bar sets it back to null.
     */
    private BrowserWebView findWebView;
    private View overlayView;
    private RelativeLayout adTipLayout;
    protected RelativeLayout dismissLayout;
    private FrameLayout contentRoot;
    protected FrameLayout moreMenuFrame;
    public ImageView videoButton;
    public ImageView secondaryButton;
    /**
     * -1 means no volume drag is in progress. The first scroll of a drag stores the music stream
     * volume here as the base, and resetTouchState sets it back to -1 on ACTION_UP.
     */
    private int savedVolume;
    /**
     * Window brightness saved when a custom view opens; hideCustomView writes it back so gesture
     * changes do not outlive the video.
     */
    private float savedBrightness;
    /**
     * Base brightness for the current drag, kept by the same -1 scheme as savedVolume.
     */
    private float savedBrightnessLevel;
    private InputQuickView inputQuickView;
    private TopCopyView topCopyView;
    private MyNestedScrollParent nestedScrollParent;
    /**
     * Pixels between the display bottom and the bottom of the visible frame at the last layout
     * pass; 0 means no keyboard is covering the window.
     */
    private int keyboardHeight;
    private WebFindView findView;
    /**
     * The view passed to showCustomView while it is on screen; hasCustomView tests it and
     * hideCustomView removes it.
     */
    private View customView;
    protected RelativeLayout copyLayout;
    private View dimView;
    private PageProgressView pageProgress;
    private FrameLayout fullscreenContainer;
    /**
     * Callback from the WebChromeClient request; hideCustomView calls onCustomViewHidden on it to
     * tell WebView the full-screen view has closed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private RelativeLayout volumeLayout;
    private RelativeLayout brightnessLayout;
    private FrameLayout touchLayer;
    private FrameLayout touchLayerTwo;
    private ProgressBar volumeBar;
    private ProgressBar brightnessBar;
    /**
     * Visible frame height that adjustBottomBar last acted on. The value 0 means no height has
     * been sampled yet.
     */
    private int lastFrameHeight;
    private LinearLayout videoControls;
    protected FrameLayout findFrame;
    protected FrameLayout adFrame;
    protected TipToaster tipPresenter;
    /**
     * Kept in a field so the listener object registered on the content root stays reachable from
     * this instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;


    /**
     * The activity must be a FragmentActivity because the constructor casts it to add the web
     * fragment. The steps run in order because later ones use views found earlier, for example
     * attachBars needs dimView, bottomMoreMenu and moreMenuFrame.
     */
    public BrowserPageView(Activity activity, TabController browserContext) {
        // Sentinel starting values: keyboardHeight 0 means no keyboard yet, and -1 in the saved
        // volume and brightness means no drag is in progress.
        keyboardHeight = 0;
        savedVolume = -1;
        savedBrightnessLevel = -1;
        this.activity = activity;
        this.browserContext = browserContext;
        this.tabManager = browserContext.getTabManager();
        themeSwitcher = new ThemeSwitcher(this.activity);
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // android.R.id.content is the frame that holds the activity's own content; the page layout
        // is inflated into it rather than set with setContentView.
        contentRoot = this.activity.getWindow().getDecorView().findViewById(android.R.id.content);
        contentRoot.setBackgroundResource(R.drawable.main_mask_day);
        // Passing contentRoot as the root attaches the inflated layout to it, so every
        // findViewById below searches that tree.
        LayoutInflater.from(this.activity).inflate(R.layout.browser_page_view, contentRoot);
        fullscreenContainer = contentRoot.findViewById(R.id.fullscreen_custom_content);
        mainLayout = (RelativeLayout) contentRoot.findViewById(R.id.main_layout);
        this.navLayout = contentRoot.findViewById(R.id.nav_layout);
        webContainer = (FrameLayout) contentRoot.findViewById(R.id.web_container);
        nestedScrollParent = contentRoot.findViewById(R.id.nested_scroll_parent);
        flyImage = contentRoot.findViewById(R.id.fly_image);
        // Position 0 resets the current tab's scroll; any other position pauses and then resumes
        // it. Every page change also closes the more menu.
        nestedScrollParent.setOnChangePageCallback(new MyNestedScrollParent.PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    browserContext.getCurrentTab().resetScroll();
                } else {
                    browserContext.getCurrentTab().pauseScroll();
                    browserContext.getCurrentTab().resumeScroll();
                }
                hideMoreMenu();
            }
        });
        // Forwards the show-or-hide state from the nested scroll parent; onShowHideChanged treats
        // 0 as hide and anything else as show.
        nestedScrollParent.setOnShowHideAnimationCallback(i -> {
            onShowHideChanged(i);
        });

        overlayView = contentRoot.findViewById(R.id.menu_alpha_overlay);
        volumeLayout = contentRoot.findViewById(R.id.volume_layout);
        brightnessLayout = contentRoot.findViewById(R.id.brightness_layout);
        adTipLayout = contentRoot.findViewById(R.id.ad_tip_layout);
        adTipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAdTip();
            }
        });
            this.fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
            // commit schedules the fragment transaction rather than running it at once, so
            // webFragment is assigned here but its views exist only after the fragment manager
            // executes the add.
            this.fragmentManager.beginTransaction().add(R.id.web_fragment_container, webFragment = WebFragment.newInstance(browserContext)).commit();
            this.contentFrame = (FrameLayout) contentRoot.findViewById(R.id.content_frame);
            this.topFrame = (FrameLayout) contentRoot.findViewById(R.id.top_frame);
            this.quickBarLayout = (RelativeLayout) contentRoot.findViewById(R.id.quick_bar_layout);
            // Separate detectors for brightness and volume, each fed by its own touch layer in
            // showCustomView.
            brightnessDetector = new GestureDetector(this.activity, new BrightnessGestureListener(this.activity));
            volumeDetector = new GestureDetector(this.activity, new VolumeGestureListener(this.activity));
        touchLayer = contentRoot.findViewById(R.id.touch_layer);
            touchLayerTwo = contentRoot.findViewById(R.id.touch_layer_two);
            fullscreenContainer = contentRoot.findViewById(R.id.fullscreen_custom_content);
            videoControls = contentRoot.findViewById(R.id.video_controls);
            volumeBar = contentRoot.findViewById(R.id.volume_bar);
            brightnessBar = contentRoot.findViewById(R.id.brightness_bar);
            // Both bars use a maximum of 100 so that the gesture listeners can pass percentages
            // straight to setProgress.
            brightnessBar.setMax(100);
            volumeBar.setMax(100);
            // A full-size semi-transparent black layer, hidden at first, that the more menu
            // receives as its alpha view and that attachBars puts over the web container.
            dimView = new TextView(this.activity);
            dimView.setBackgroundColor(Color.parseColor("#50000000"));
            dimView.setLayoutParams(createFullLayoutParams());
            dimView.setVisibility(View.GONE);
            this.titleBar = new TitleBar(this.activity, browserContext, this,this.webContainer);
            // Progress 100 starts the title bar in the finished state until a tab reports its own
            // progress.
            this.titleBar.setProgress(100);
            this.moreMenuFrame = (FrameLayout) contentRoot.findViewById(R.id.more_menu_frame);
            this.bottomBar = new BottomBar(this.activity, browserContext, this,this.webContainer);
            this.bottomMoreMenu = new BottomMoreMenuBar(this.activity, browserContext, this);
            bottomMoreMenu.setAlphaView(dimView);
            this.attachBars();
            // The more menu is added by attachBars and then hidden until it is asked to show.
            bottomMoreMenu.setVisibility(View.GONE);
            this.addTitleBarView(this.titleBar);
            this.findFrame = (FrameLayout) contentRoot.findViewById(R.id.find_frame);
            this.adFrame = (FrameLayout) contentRoot.findViewById(R.id.adblock_frame);
            // TipToaster is a single shared instance, so setController rebinds it to this
            // controller for every page view built.
            this.tipPresenter = TipToaster.getInstance();
            tipPresenter.setController(browserContext);
            pageProgress = (PageProgressView) contentRoot.findViewById(R.id.page_progress_view);
            pageProgress.setProgress(100);
            dismissLayout = contentRoot.findViewById(R.id.dismiss_layout);
            copyLayout = this.contentRoot.findViewById(R.id.copy_layout);
            // Tapping the dismiss layout leaves the controller state: it resets the page scroll,
            // sets the panel offset to one bar height, hides the bottom bar, closes an open find
            // bar, shows the float window and hides itself.
            dismissLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserWebView currentWeb = getCurrentWebView();
                    if (currentWeb == null) {
                        return;
                    } else {
                        currentWeb.resetScroll();
                        clearPanelOffset(false);
                        hideBottomBar();
                        // While the find bar is open on a flagged device, leaving this state
                        // closes the find bar and resets focus to the search input, when one
                        // has been bound.
                        if (BrowserApplication.isMiuiDevice && findFrame.getVisibility() == View.VISIBLE) {
                            findFrame.setVisibility(View.GONE);
                            if (inputEditText != null) {
                                hideKeyboardFor(inputEditText);
                            }
                        }
                        // The float view is added on the first tap and only shown again after
                        // that, so it is never added twice.
                        if (!FloatWindow.isAdded()) {
                            FloatWindow.addFloatView(activity);
                        } else {
                            FloatWindow.showFloatView(activity);
                        }
                        dismissLayout.setVisibility(View.GONE);
                        // Clearing isDownloadEnabled lets updateProgress and hideLoadingProgress
                        // control the page progress view again.
                        BrowserApplication.isDownloadEnabled = false;
                    }
                }
            });
            // Registered only after quickBarLayout and copyLayout are assigned, because the
            // listener's first pass may already show the quick copy bar.
            this.registerKeyboardListener(contentRoot);
            videoButton = contentRoot.findViewById(R.id.main_video);
            secondaryButton = contentRoot.findViewById(R.id.btn_secondary);
            videoButton.setOnClickListener(view -> {
                parseVideoUrl(view);
            });
            //初始化视频数据库
            SQLiteDatabase db = VideoDbManager.getInstance().getDatabase();
            // The store is built from the shared database and the application context, not the
            // activity.
            webVideoStore = new WebVideoDao(db, BrowserApplication.getInstance());
    }
    /**
     * Hands the tab's ViewFlipper to the web fragment; a null tab is ignored.
     */
    private void showTabView(Tab tab) {
        if (tab == null) {
            return;
        }
        ViewFlipper flipper = tab.getFlipper();
        webFragment.attachFlipper(flipper);
    }

    /**
     * Runs on every global layout pass. The keyboard height is the display height minus the bottom
     * of the visible frame, for example 2000 - 1200 = 800 px; the quick copy bar is shown or
     * removed only when this value changes, so repeated passes with the same keyboard do nothing.
     */
    private void registerKeyboardListener(View view) {
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The part of the screen below the visible frame is taken by the soft keyboard
                int realHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
                Rect rect = new Rect();
                view.getWindowVisibleDisplayFrame(rect);
                int cur = realHeight - rect.bottom;
                if (cur != keyboardHeight) {
                    keyboardHeight = cur;
                    if (keyboardHeight > 0) {
                        showQuickCopyBar();
                    } else {
                        hideQuickCopy();
                    }
                }
                // Called on every pass, not only when the keyboard height changes, because
                // adjustBottomBar keeps its own record of the last frame height.
                adjustBottomBar(view);
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }
    /**
     * Looks up the stored video URL for the current tab's page and hands it to the tab as a script
     * with pendingFlag set. It runs only when AppFlags.disabled is false and the in-app video
     * player option is on, and any exception is printed and ignored.
     */
    private void parseVideoUrl(View v) {
        try {
            if (!AppFlags.disabled) {
                if (ConfigPrefs.isOpenOurVideoPlayer(activity)) {
                    // The player is opened in portrait, so orientation is locked before the URL is
                    // passed on.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    String url = webVideoStore.getVideoUrlByPage(browserContext.getCurrentTab().getUrl());
                    browserContext.getCurrentTab().pendingFlag = true;
                    browserContext.getCurrentTab().setScript(url);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the quick views exist. Both views are removed from their layouts and
     * dropped, so the next keyboard showing creates fresh ones through createQuickCopyViews.
     */
    public void hideQuickCopy() {
        if (inputQuickView != null) {
            inputQuickView.hide();
            topCopyView.clear();
            quickBarLayout.removeView(inputQuickView);
            copyLayout.removeView(topCopyView);
            inputQuickView = null;
            topCopyView = null;
            copyLayout.setVisibility(View.GONE);
            // Restores the quick bar layout's bottom offset to one bar height, the value used when
            // no copy row sits above it.
            PanelAnimator.setBottomOffset(quickBarLayout, 48);
        }
    }

    /**
     * Builds the animator that flies flyImage from just above the last touch point to the tab
     * button on the bottom bar. playFlyAnimation must call this first, because it is the only
     * place flyAnimator is created.
     */
    private void animateImageToBottom() {
        int[] fromPos = new int[2];
        flyImage.getLocationInWindow(fromPos);
        // The start is the raw touch-down position lifted by 20 dp; the end is the bottom bar's
        // left place, 48 dp above the screen bottom.
        animStartPoint = new AnimPoint((int) BrowserWebView.touchDownRawX, (int) BrowserWebView.touchDownRawY - DisplayUtils.dp(20));
        AnimPoint endPoint = new AnimPoint(bottomBar.getAnimotionLastLeftPlace(), WebUtils.getScreenHeight(activity) - DisplayUtils.dp(48));
        // The control point sits halfway across and 100 dp above the start; PointEvaluator uses it
        // to bend the path into an arc.
        AnimPoint controlPoint = new AnimPoint(((animStartPoint.x + endPoint.x) / 2), (animStartPoint.y - DisplayUtils.dp(100)));
        flyAnimator = ValueAnimator.ofObject(new PointEvaluator(controlPoint), animStartPoint, endPoint);
        flyAnimator.setDuration(600);
        flyAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                AnimPoint p = (AnimPoint) (valueAnimator.getAnimatedValue());
                flyImage.setX(p.x);
                flyImage.setY(p.y);
            }
        });
        flyAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // On finish the image is hidden, the tab count is refreshed and the bottom bar
                // pulses, so the count changes only when the image arrives.
                flyImage.setVisibility(View.GONE);
                updateTabCount();
                bottomBar.playPulseAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Pushes the bottom bar 48 dp off-screen when a large part of the window is hidden, typically
     * by the keyboard, and restores it otherwise. It does nothing when isFullscreen is set.
     */
    private void adjustBottomBar(View view) {
        if (BrowserApplication.isFullscreen) return;
        int currFrameHeight = getVisibleFrameHeight(view);
        // The first call only records a height; the bar can move only on later calls that see a
        // different height.
        if (lastFrameHeight == 0) {
            lastFrameHeight = currFrameHeight;
        } else if (currFrameHeight != lastFrameHeight) {
            int currHeight = view.getRootView().getHeight();
            int hiddenHeight = currHeight - currFrameHeight;
            // Threshold is a quarter of the root height. With a root of 2000 px it is 500: a frame
            // falling from 1900 to 1200 hides 800 px and pushes the bar off; returning to 1900
            // hides 100 px but moves 700 px, so the margin goes back to 0.
            int threshold = currHeight / 4;
            if (hiddenHeight >= threshold || Math.abs(currFrameHeight - lastFrameHeight) >= threshold) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
                if (hiddenHeight >= threshold) {
                    lp.bottomMargin = -DisplayUtils.dp(48);
                } else {
                    lp.bottomMargin = DisplayUtils.dp(0);
                }
                bottomBar.setLayoutParams(lp);
                // The height is saved only when the bar was moved, so small changes keep being
                // compared with the last large one.
                lastFrameHeight = currFrameHeight;
            }
        }
    }

    private android.widget.FrameLayout.LayoutParams createFullLayoutParams() {
        return new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Hides the keyboard for focusedView's window; exceptions are printed and swallowed.
     */
    public void hideKeyboard() {
            try {
                inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    private void addTitleBarView(View view) {
        mainLayout.addView(view);
    }

    /**
     * Reads the tab manager's selected tab, which can differ from currentTab, and returns null
     * when there is no tab or the tab has no web view.
     */
    private BrowserWebView getCurrentWebView() {
        Tab currentTab = tabManager.getSelectedTab();
        if (currentTab == null) {
            return null;
        }
        BrowserWebView currentWebView = currentTab.getWebView();
        if (currentWebView == null) {
            return null;
        }
        return currentWebView;
    }

    /**
     * Height of the part of the window not covered by system UI or the keyboard.
     */
    private int getVisibleFrameHeight(View view) {
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    /**
     * AppPrefs holds a list of tab hash codes as strings. When this tab's code is in it, the tab
     * is released and the code is removed from the list and saved back.
     */
    private void clearTabRecord(Tab tab) {
        List<String> tabList = AppPrefs.getHashCodeList(activity);
        if (tabList.size() > 0) {
            for (int i = 0; i < tabList.size(); i++) {
                String hashCode = tab.hashCode() + "";
                if (hashCode.equals(tabList.get(i))) {
                    tab.release();
                    tabList.remove(tab.hashCode() + "");
                    AppPrefs.saveHashCodeList(activity, tabList);
                }
            }
        }
    }

    /**
     * The reverse of showTabView: the tab's flipper is taken out of the web fragment.
     */
    private void detachTabView(Tab tab) {
        ViewFlipper flipper = tab.getFlipper();
        webFragment.detachFlipper(flipper);
    }
    /**
     * Returns early when the bar is already visible or novel mode is on. Otherwise the bottom
     * margin animates from -48 dp to 0 in 10 ms, and the bar is made visible as the animation
     * starts so it slides in rather than appearing in place.
     */
    private void showBottomBar() {

        if ((bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) || NovelMode.enabled) {
            return;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofInt(DisplayUtils.dp(48), 0);
        valueAnimator.setDuration(10);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
                // The margin is negated so the animated value counts how far the bar is pushed
                // below the bottom edge.
                lp.bottomMargin = -currentValue;
                bottomBar.setLayoutParams(lp);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                bottomBar.setVisibility(View.VISIBLE);
            }
        });
        valueAnimator.start();
    }



    /**
     * Called on ACTION_UP from either touch layer: the next drag takes fresh base values, and both
     * level indicators are hidden.
     */
    private void resetTouchState() {
        savedVolume = -1;
        savedBrightnessLevel = -1;
        volumeLayout.setVisibility(View.GONE);
        brightnessLayout.setVisibility(View.GONE);
    }

    /**
     * Creates the quick views when either is missing, then re-adds the input row. Each view is
     * removed before it is added, because addView throws if the child still has a parent.
     */
    private void showQuickCopyBar() {
            if (inputQuickView == null || topCopyView == null) {
                createQuickCopyViews();
            }
            copyLayout.removeView(topCopyView);
            boolean copyEnabled = topCopyView.hasContent();
            quickBarLayout.removeView(inputQuickView);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            quickBarLayout.addView(inputQuickView, layoutParams);
            // The copy row is only shown when it has content and the offerQuickCopy flag is set. The
            // flag is cleared right after, so it applies to one keyboard showing only.
            if (copyEnabled && BrowserApplication.offerQuickCopy) {
                copyLayout.setVisibility(View.VISIBLE);
                copyLayout.addView(topCopyView, layoutParams);
            // With the copy row shown the quick bar layout's offset doubles to two bar heights,
            // 96.
            PanelAnimator.setBottomOffset(quickBarLayout, 48 * 2);
        }
        BrowserApplication.offerQuickCopy = false;
    }


    /**
     * Requests the soft keyboard for focusedView; exceptions are printed and swallowed.
     */
    private void showKeyboard() {
        try {
            inputMethodManager.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Wrap-content parameters pinned to the bottom, used for the more menu, the find view and the
     * ad-block panel.
     */
    private FrameLayout.LayoutParams createBottomLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        return params;
    }

    /**
     * Ignored in novel mode. State 0 marks the tab hidden and slides the panel away over 300 ms
     * unless ad blocking is on for the tab; any other state marks it visible and slides the panel
     * back. The video button is faded only when the bottom bar reports it shown and the in-app
     * player option is on.
     */
    private void onShowHideChanged(int state) {
        if (NovelMode.enabled) {
            return;
        }
        if (state == 0) {
            currentTab.setVisibleState(false);
            if (!currentTab.isAdblockOn()){
                PanelAnimator.hidePanel(nestedScrollParent, mainLayout, 300);
            }
        } else {
            currentTab.setVisibleState(true);
            PanelAnimator.showPanel(nestedScrollParent, mainLayout, 300, browserContext.getCurrentTab(), false);
        }
        if (bottomBar != null) {
            boolean videoButtonShown = bottomBar.videoButtonShown;
            if (videoButtonShown && ConfigPrefs.isOpenOurVideoPlayer(activity)) {
                // The fade's hiding argument is true for any non-zero state.
                boolean hiding = state != 0;
                ToolbarFader.fade(videoButton, hiding);
            }
        }
    }
    /**
     * The dim layer goes over the web container and the more menu into its own frame, pinned to
     * the bottom.
     */
    private void attachBars() {
        webContainer.addView(dimView);
        moreMenuFrame.addView(bottomMoreMenu, createBottomLayoutParams());
    }

    /**
     * Wires the two quick views: copy buttons forward an action key and payload to the title bar,
     * and quick-input buttons insert their text at the title bar's cursor.
     */
    private void createQuickCopyViews() {
        this.inputQuickView = new InputQuickView(this.activity);
        this.topCopyView = new TopCopyView(activity);
        this.topCopyView.setOnButtonClickListener(new TopCopyView.CopyListener() {
            @Override
            public void onCopy(String message) {
                // Messages shorter than 3 characters are ignored. The first two characters become
                // the action key, the third is skipped and the rest is the payload, so "ab:xyz"
                // gives key "ab" and payload "xyz".
                if (message.isEmpty() || message.length() < 3) {
                    return;
                }
                String actionKey = message.substring(0, 2);
                String payload = message.substring(3, message.length());
                titleBar.handleAction(actionKey, payload);

            }
        });
        inputQuickView.setOnButtonClickListener(new InputQuickView.QuickClickListener() {
            @Override
            public void onQuickClick(String input) {
                titleBar.insertTextAtCursor(input);
            }
        });
    }

    /**
     * An open more menu gets the same showMenu(1) call that hideMoreMenu makes. In novel mode the
     * selected tab's page is reloaded, and any failure there is printed and ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (this.bottomMoreMenu != null && this.bottomMoreMenu.isMenuShowing()) {
            this.bottomMoreMenu.showMenu(1);
        }
        if (NovelMode.enabled) {
            try {
                tabManager.getSelectedTab().getPageView().reloadPage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the tab count and resumes the current tab, if one has been selected.
     */
    @Override
    public void onResume() {
        this.bottomBar.updateTabCount();
        if (currentTab != null) {
            currentTab.resumeTab();
        }
    }

    @Override
    public void onPause() {

    }

    /**
     * The animator is rebuilt on every call so that it starts from the latest touch position.
     */
    public void playFlyAnimation() {
        animateImageToBottom();
        flyImage.setVisibility(View.VISIBLE);
        flyAnimator.start();
    }

    @Override
    public void removeNovelInfo(int tabIndex) {
        if (webFragment != null) {
            webFragment.removeNovelInfo(tabIndex);
        }
    }

    @Override
    public void postPageAction(int index) {
        this.webFragment.postPageAction(index);
    }

    public void setTabVisibleState(boolean visible) {
        currentTab.setVisibleState(visible);
    }


    /**
     * Undoes showCustomView: orientation returns to the user's choice, the full-screen frame and
     * video controls are hidden, WebView is told through the callback, the custom view is removed,
     * brightness is restored and the window leaves full screen. Any exception stops the remaining
     * steps and is printed.
     */
    @Override
    public void hideCustomView() {
        try {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            fullscreenContainer.setVisibility(View.GONE);
            videoControls.setVisibility(View.GONE);
            customViewCallback.onCustomViewHidden();
            fullscreenContainer.setVisibility(View.GONE);
            if (customView != null) {
                fullscreenContainer.removeView(customView);
                customView = null;
            }
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            attrs.screenBrightness = savedBrightness;
            activity.getWindow().setAttributes(attrs);
            // An argument of true clears the full-screen flags that showCustomView set with false.
            setFullscreenFlags(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideMoreMenu() {
        if (this.bottomMoreMenu.isMenuShowing()) {
            this.bottomMoreMenu.showMenu(1);
        }
    }


    /**
     * Does nothing until showFindBar has captured a web view and bindSearchInput has set an input
     * field.
     */
    @Override
    public void onFindAction(int action) {
        if (findWebView == null || inputEditText == null)
            return;
        // 1: previous match, 2: next match, 3: clear matches, 4: close the find bar
        switch (action) {
            case 4:
                if (bottomBar == null || findFrame == null) {
                    return;
                }
                // Closing clears the highlights, brings back the bottom bar, hides and drops the
                // find view and clears findWebView, so later find calls are ignored until the bar
                // opens again.
                findWebView.clearMatches();
                showBottomBar();
                findFrame.setVisibility(View.GONE);
                hideKeyboardFor(findView.searchView);
                if (findView != null) {
                    findFrame.removeView(findView);
                    findView = null;
                    findWebView = null;
                }
                // showFindBar sets isMiuiDevice to true when the bar opens, and the dismiss layout
                // and showWebController read it as the bar's open state, so it is cleared here on
                // close.
                BrowserApplication.isMiuiDevice = false;
                break;
            case 1:
                // findNext(false) moves back through the matches and findNext(true) forward; the
                // keyboard is hidden so the highlighted match stays in view.
                findWebView.findNext(false);
                hideKeyboardFor(findView.searchView);
                break;
            case 2:
                findWebView.findNext(true);
                hideKeyboardFor(findView.searchView);
                break;
            case 3:
                findWebView.clearMatches();
                break;
        }
    }

    /**
     * A null tab is ignored. The old tab's flipper is detached only when a different tab was
     * current, then the new one is attached and the title bar is brought in front of it before
     * bars and progress are refreshed from the tab.
     */
    @Override
    public void onTabSelected(Tab tab) {
        if (tab == null) {
            return;
        }
        if (tab != currentTab && currentTab != null) {
            detachTabView(currentTab);
        }
        currentTab = tab;
        showTabView(currentTab);
        titleBar.bringToFront();
        updateBars(currentTab);
        updateProgress(currentTab);
        // Releases the tab and drops its stored hash code if it was saved in AppPrefs.
        clearTabRecord(currentTab);
        // The global ad-block flag follows the selected tab's setting.
        BrowserApplication.isAdblockEnabled = currentTab.isAdblockOn();
    }

    @Override
    public void showDevelopingToast() {
        Toast.makeText(activity, activity.getString(R.string.developing), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void resetScrollAndHideBottomBar() {
        BrowserWebView currentWeb = getCurrentWebView();
        if (currentWeb == null) {
            return;
        }
        currentWeb.resetScroll();
        hideBottomBar();
    }

    @Override
    public void showOverlayFor(int type, String message) {
        overlayView.setVisibility(View.VISIBLE);
    }

    /**
     * Parameters are written back only when the margin changes, which avoids a layout request on
     * every call. The cast expects webContainer to sit in a LinearLayout.
     */
    public void setWebTopMargin(int size) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) webContainer.getLayoutParams();
        if (params.topMargin != size) {
            params.topMargin = size;
            webContainer.setLayoutParams(params);
        }
    }

    public boolean isFragmentVisible() {
        return webFragment.isVisible();
    }

    /**
     * The dismiss layout is shown here only while isFullscreen is set.
     */
    @Override
    public void showDismissLayout() {
        if (BrowserApplication.isFullscreen) {
            this.dismissLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The page progress view is hidden only in full screen with downloads off; the title bar's
     * loading state is cleared in every case.
     */
    @Override
    public void hideLoadingProgress() {
        titleBar.hideLoading();
        if (BrowserApplication.isFullscreen && !BrowserApplication.isDownloadEnabled) {
            pageProgress.setVisibility(View.GONE);
        }
    }

    /**
     * With isMiuiDevice set the find frame is shown in place of the bottom bar; otherwise the
     * bottom bar returns. The dismiss layout is shown in both cases so a tap can leave this state.
     */
    @Override
    public void showWebController() {
        Tab tab = tabManager.getSelectedTab();
        if (tab == null) {
            return;
        }
        BrowserWebView currentMain = tab.getWebView();
        if (currentMain != null) {
            currentMain.showController();
        }
        if (BrowserApplication.isMiuiDevice) {
            hideBottomBar();
            findFrame.setVisibility(View.VISIBLE);
        } else {
            showBottomBar();
        }
        this.dismissLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateProgress(Tab tab) {
        int percent = tab.getProgress();
        // Tabs that are not valid are skipped entirely. The title bar's progress is left alone
        // while ad blocking is on for the tab.
        if (tab.isValid()) {
            if (!tab.isAdblockOn()) {
                titleBar.setProgress(percent);
            }
            // The page progress view is only updated while isFullscreen is set, downloads are off
            // and the float window is showing. In every other case it is hidden.
            if (BrowserApplication.isFullscreen && !BrowserApplication.isDownloadEnabled && FloatWindow.isVisible()) {
                pageProgress.setProgress(percent);
            } else {
                pageProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tabs with ad blocking on show the title panel without keeping it pinned.
     */
    public void onTabShown(Tab currentTab) {
        if (currentTab == null) return;
        if (currentTab.isAdblockOn()) {
            showTitlePanel(false);
        }
    }
    public Tab getCurrentTab() {
        return currentTab;
    }

    /**
     * Reads the count from the tab manager each time, so it reflects tabs added or closed since
     * the last call.
     */
    public void updateTabCount() {
        bottomBar.setTabCount(browserContext.getTabManager().getTabCount());
    }

    @Override
    public void stopTitleProgress() {
        if (titleBar != null) {
            titleBar.stopProgress();
        }
    }

    @Override
    public void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void refreshWebTheme() {
        webFragment.refreshTheme();
    }


    /**
     * The overlay stays up for private tabs; getCurrentTab must have a tab when the overlay is
     * shown.
     */
    @Override
    public void hideOverlayUnlessPrivate(int type) {
        if (overlayView.isShown() && !getCurrentTab().getTabState().isPrivate) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the panel at once, with no animation time, unless novel mode is on.
     */
    @Override
    public void restoreTitlePanel() {
        if (NovelMode.enabled)
            return;
        PanelAnimator.showPanel(nestedScrollParent, mainLayout, 0, browserContext.getCurrentTab(), false);
    }

    @Override
    public void showLoadingProgress() {
        titleBar.showLoading();
        if (BrowserApplication.isFullscreen && !BrowserApplication.isDownloadEnabled) {
            pageProgress.setVisibility(View.VISIBLE);
        }
    }

    public void detachTab(Tab tab) {
        detachTabView(tab);
    }

    /**
     * Each call adds a new ad-block panel to adFrame; nothing is added when the current tab has no
     * web view.
     */
    public void showAdBlockBottom() {
        BrowserWebView currentMain = getCurrentTab().getWebView();
        if (currentMain == null) {
            return;
        }
        ViewUtils.setViewVisibility(adFrame, View.VISIBLE);
        AdBlockdBottom adBlockdBottom = new AdBlockdBottom(activity, currentMain);
        adFrame.addView(adBlockdBottom, createBottomLayoutParams());
    }

    /**
     * Invalid tabs are skipped; the bottom bar is told no search is in progress.
     */
    @Override
    public void updateBars(Tab tab) {
        if (!tab.isValid())
            return;
        titleBar.updateByTab(tab);
        bottomBar.updateForTab(tab, false);
    }

    @Override
    public void showUrlInput() {
        titleBar.setState(TitleEnum.INPUTURL, 1);
    }

    public boolean hasCustomView() {
        return customView != null;
    }

    /**
     * Shows the title panel pinned, shows the bottom bar and clears the panel offset; hideBars
     * does the opposite with offset 48.
     */
    @Override
    public void showBars() {
        showTitlePanel(true);
        showBottomBar();
        clearPanelOffset(true);
    }

    @Override
    public void hideBars() {
        hideTitlePanel();
        hideBottomBar();
        clearPanelOffset(false);
    }

    @Override
    public void clearPanelOffset(boolean clear) {
        // Offset 0 when cleared, and one bar height of 48 otherwise.
        if (clear) {
            PanelAnimator.setPanelOffset(nestedScrollParent, 0);
        } else {
            PanelAnimator.setPanelOffset(nestedScrollParent, 48);
        }
    }

    /**
     * With no selected tab only the dismiss layout is hidden; otherwise the web controller is
     * hidden and the bottom bar returns.
     */
    @Override
    public void hideWebController() {
        Tab tab = tabManager.getSelectedTab();
        if (tab == null) {
            dismissLayout.setVisibility(View.GONE);
            return;
        }
        BrowserWebView currentMain = tab.getWebView();
        if (currentMain != null) {
            currentMain.hideController();
        }
        showBottomBar();
        dismissLayout.setVisibility(View.GONE);
    }

    /**
     * true restores the normal window: FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS are cleared and,
     * on Lollipop and later, system bar backgrounds are drawn again. false does the reverse, with
     * a translucent status bar.
     */
    public void setFullscreenFlags(boolean fullscreenFlags) {
        final WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (fullscreenFlags) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
            // FLAG_FULLSCREEN is changed through the attributes object and applied with
            // setAttributes, while the other flags use addFlags and clearFlags on the window.
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(attrs);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void setSearchButtonText(String notice) {
        titleBar.searchButton.setText(notice);
    }

    public void hideTitlePanel() {
        PanelAnimator.hidePanel(nestedScrollParent, mainLayout, 0);
    }

    public void showTitlePanel(boolean keepShown) {
        PanelAnimator.showPanel(nestedScrollParent, mainLayout, 0, browserContext.getCurrentTab(), keepShown);
    }

    /**
     * Creates a fragment only when none exists; an instance made here is not added through a
     * transaction in this method.
     */
    @Override
    public WebFragment getWebFragment() {
        if (webFragment == null) {
            webFragment = WebFragment.newInstance(browserContext);
        }
        return webFragment;
    }

    /**
     * Reads "browser_model" from the default preferences, defaulting to "day". Values other than
     * "day" and "night" leave the current theme unchanged.
     */
    @Override
    public void applySavedTheme() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String model = preferences.getString("browser_model", "day");
        if ("day".equals(model)) {
            themeSwitcher.applyDay();
        } else if ("night".equals(model)) {
            themeSwitcher.applyNight();
        }
    }

    public void addToContent(View view) {
        contentFrame.addView(view);
    }
    /**
     * Returns early when the bar is already gone. The margin animates from 0 to -48 dp in 10 ms,
     * and the bar is set GONE only after the animation ends so the slide stays visible.
     */
    @Override
    public void hideBottomBar() {
        if (bottomBar != null && bottomBar.getVisibility() == View.GONE) {
            return;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, DisplayUtils.dp(48));
        valueAnimator.setDuration(10);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (Integer) animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams();
                lp.bottomMargin = -currentValue;
                bottomBar.setLayoutParams(lp);
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                bottomBar.setVisibility(View.GONE);
            }
        });
        valueAnimator.start();
    }


    @Override
    public void updateFullScreenIcon() {
        if (bottomMoreMenu != null) {
            bottomMoreMenu.updateFullScreenIcon();
        }
    }

    /**
     * A null field is ignored. The keyboard request waits 100 ms on a Handler bound to the calling
     * thread's looper, giving the field time to be laid out and focused.
     */
    @Override
    public void bindSearchInput(EditText editText) {
        if (editText == null) {
            return;
        }
        this.inputEditText = editText;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * Does nothing unless the bottom bar and find frame exist. Any earlier find view is removed, a
     * new one is added at the bottom, and the current tab's web view is captured as the find
     * target.
     */
    @Override
    public void showFindBar(FindListener listener) {
        if (bottomBar != null && findFrame != null) {
            hideBottomBar();
            findFrame.setVisibility(View.VISIBLE);
            if (findView != null) {
                findFrame.removeAllViews();
            }
            findWebView = getCurrentTab().getWebView();
            findView = new WebFindView(BrowserApplication.appContext, listener);
            findFrame.addView(findView, createBottomLayoutParams());
            // Marks the find bar as open; onFindAction case 4 clears it on close.
            BrowserApplication.isMiuiDevice = true;
        }
    }

    /**
     * Returns without change when the tab has no web view or no URL; an empty page title falls
     * back to the URL. Normal tabs show the page title, formatted when the URL contains the host
     * marker, while private and special tabs show the formatted URL.
     */
    @Override
    public void updateUrlTitle(Tab tab) {
        BrowserWebView currentMain = tab.getWebView();
        if (currentMain == null) {
            return;
        }
        String url = currentMain.getUrl();
        String tabTitle = currentMain.getTitle();
        if (url == null) {
            return;
        }
        if (TextUtils.isEmpty(tabTitle)) {
            tabTitle = url;
        }
        if (tab.isValid()) {
            if (!tab.getTabState().isPrivate && !tab.getTabState().isSpecial) {
                if (url.contains(DisplayUtils.getHostMarker())) {
                    url = DisplayUtils.formatTitle(activity, tabTitle);
                    titleBar.setUrlTitle(url);
                } else {
                    titleBar.setUrlTitle(tabTitle);
                }
            } else {
                url = DisplayUtils.formatTitle(activity, url);
                titleBar.setUrlTitle(url);
            }
        }

    }

    /**
     * Only valid while the find bar is open, because it uses findView directly.
     */
    @Override
    public void updateFindState(boolean isLoading, String url) {
        findView.updateFindState(isLoading, url);
    }

    @Override
    public void startQrScan() {
        this.titleBar.startQrScan();
    }

    /**
     * A null argument keeps the previous focused view. The keyboard request is posted to the UI
     * thread, so this may be called from another thread.
     */
    public void setFocusedView(View view) {
        if (view != null) {
            this.focusedView = view;
        }
        if (this.focusedView == null)
            return;
        if (this.inputMethodManager != null) {
            activity.runOnUiThread(() -> showKeyboard());
        }
    }


    @Override
    public void hidePageProgress() {
      if (pageProgress != null && pageProgress.getVisibility() == View.VISIBLE) {
          pageProgress.setVisibility(View.GONE);
      }
    }

    @Override
    public void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public void hideAdTip() {
        if (adTipLayout.getVisibility() == View.VISIBLE) {
            adTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Searches asynchronously in the captured web view; calls made while the find bar is closed
     * are ignored.
     */
    @Override
    public void findAll(String query) {
        if (findWebView != null)
            findWebView.findAllAsync(query);
    }

    @Override
    public void updateUserInfo() {
        bottomMoreMenu.updateUserInfo();
    }

    public void onUrlLoaded(String url) {
    }

    /**
     * Invalid tabs are skipped; the bottom bar receives the search state unchanged.
     */
    @Override
    public void onTabUpdated(Tab tab, boolean isSearching) {
        if (!tab.isValid())
            return;
        titleBar.onTabChanged(tab);
        bottomBar.updateForTab(tab, isSearching);
    }

    @Override
    public void hideLoading() {
    }

    /**
     * When it acts, it resets the panel offset, removes the float window, hides the page progress,
     * pauses the tab and hides the dismiss layout.
     */
    public void checkNovelDismiss() {
        Tab currentMain = getCurrentTab();
        // Only acts when isFullscreen is not set, on first launch, and when there is a current tab.
        if (!BrowserApplication.isFullscreen && BrowserApplication.isFirstLaunch && currentMain != null) {
            clearPanelOffset(true);
            FloatWindow.removeFloatView(activity);
            hidePageProgress();
            currentMain.pauseTab();
            hideDismissLayout();
        }
    }

    /**
     * Any request made while a Jzvd player is current is declined at once through the callback.
     * Otherwise the view goes into the full-screen frame in landscape, brightness is saved, and
     * the two touch layers start driving brightness and volume.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (Jzvd.CURRENT_JZVD == null) {
            // A custom view is already showing, so the new request is declined through its
            // callback instead of stacking views, and the shown one is left as it is.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // Both containers are hidden while the view is added and made visible again only after
            // the touch layers and callback are set.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            fullscreenContainer.setVisibility(View.GONE);
            videoControls.setVisibility(View.GONE);
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            // The current brightness is saved before any gesture changes it. hideCustomView restores
            // it on exit.
            savedBrightness = attrs.screenBrightness;
            fullscreenContainer.addView(view);
            customView = view;
            // The first touch layer feeds brightness gestures, the second volume gestures; both
            // return true to consume every event, and ACTION_UP clears the drag state.
            touchLayer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    brightnessDetector.onTouchEvent(event);
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            resetTouchState();
                            break;
                    }
                    return true;
                }
            });
            touchLayerTwo.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    volumeDetector.onTouchEvent(event);
                    int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            resetTouchState();
                            break;
                    }
                    return true;
                }
            });

            // Stored so hideCustomView can tell WebView the view was closed.
            customViewCallback = callback;

            fullscreenContainer.setVisibility(View.VISIBLE);
            videoControls.setVisibility(View.VISIBLE);
            // The video guide tip is shown only the first time: the preference is set before the
            // tip appears, so later custom views skip it.
            if (!AppPrefs.getVideoGuide(activity)) {
                AppPrefs.setVideoGuide(activity, true);
                adTipLayout.setVisibility(View.VISIBLE);
                tipPresenter.showTip(R.integer.tip_video_guide, 5000L);
            }
            // false puts the window into full screen.
            setFullscreenFlags(false);
        } else {
            callback.onCustomViewHidden();
        }
    }

    /**
     * A null argument keeps the previous focused view, and the quick input view is used when none
     * was ever set. The keyboard is hidden only while the quick input view exists and is visible,
     * that is while the keyboard was detected as open.
     */
    @Override
    public void hideKeyboardFor(View view) {
        if (view != null) {
            this.focusedView = view;
        }
        if (this.focusedView == null) {
            this.focusedView = this.inputQuickView;
        }
        if (this.inputQuickView != null && this.inputQuickView.getVisibility() == View.VISIBLE && this.inputMethodManager != null) {
            activity.runOnUiThread(() -> hideKeyboard());
        }
    }

    /**
     * Home fragments are found by the tag "home" followed by the tab's hash code, the same code
     * clearTabRecord compares with the saved list.
     */
    @Override
    public void attachHomeFragment(Tab tab) {
        tab.setHomeFragment(fragmentManager.findFragmentByTag("home" + tab.hashCode()));
    }

    @Override
    public void updateTitleBar(Tab tab, int progress) {
        if (!tab.isValid()) {
            return;
        }
        titleBar.updateByTab(tab);
    }

    /**
     * Empty titles are ignored; titles containing the host marker are formatted before display.
     */
    @Override
    public void setTitle(String title) {
        if(TextUtils.isEmpty(title)){
            return;
        }
        if(title.contains(DisplayUtils.getHostMarker())){
            title = DisplayUtils.formatTitle(activity, title);
        }
        titleBar.setUrlTitle(title);
    }

    @Override
    public void clearView() {
        WebView webView = webViewOrNull();
        if (webView != null) {
            webView.clearView();
        }
    }

    /**
     * Uses currentTab, unlike getCurrentWebView, which asks the tab manager for the selected tab.
     */
    WebView webViewOrNull() {
        if (currentTab != null) {
            return currentTab.getWebView();
        } else {
            return null;
        }
    }

    /**
     * Expects a selected tab, since its web view is fetched without a null check on the tab.
     */
    @Override
    public void showControllerAndBottomBar() {
        BrowserWebView currentMain = tabManager.getSelectedTab().getWebView();
        if (currentMain != null) {
            currentMain.showController();
        }
        showBottomBar();
        if (dismissLayout.getVisibility() == View.VISIBLE) {
            dismissLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideDismissLayout() {
        if (dismissLayout.getVisibility() == View.VISIBLE) {
            dismissLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns vertical drags on the first touch layer into window brightness, based on the value
     * saved at the start of the drag.
     */
    private class BrightnessGestureListener extends GestureDetector.SimpleOnGestureListener {

        private Activity activity;

        BrightnessGestureListener(Context context) {
            this.activity = (Activity) context;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The drag distance is divided by the display height, so a drag across the full height
            // changes brightness by about 1.0.
            float deltaY = (e1.getY() - (int) e2.getRawY()) / activity.getWindowManager().getDefaultDisplay().getHeight();
            adjustBrightness(deltaY);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        private void adjustBrightness(float deltaY) {
            // The base is read once per drag. A window brightness of 0 or below, which includes
            // the -1 default that follows the system setting, is replaced by 0.5.
            if (savedBrightnessLevel < 0) {
                savedBrightnessLevel = activity.getWindow().getAttributes().screenBrightness;
                if (savedBrightnessLevel <= 0.00f) {
                    savedBrightnessLevel = 0.50f;
                }
                if (savedBrightnessLevel < 0.01f) {
                    savedBrightnessLevel = 0.01f;
                }
            }
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            // The result is clamped to 0.01 to 1.0. With a base of 0.5 and a delta of 0.3 the
            // brightness becomes 0.8 and the bar shows 80.
            attrs.screenBrightness = savedBrightnessLevel + deltaY;
            if (attrs.screenBrightness > 1.0f) {
                attrs.screenBrightness = 1.0f;
            } else if (attrs.screenBrightness < 0.01f) {
                attrs.screenBrightness = 0.01f;
            }
            activity.getWindow().setAttributes(attrs);
            brightnessLayout.setVisibility(View.VISIBLE);
            brightnessBar.setProgress((int) (attrs.screenBrightness * 100f));
        }
    }

    /**
     * Turns vertical drags on the second touch layer into music stream volume, based on the volume
     * saved at the start of the drag.
     */
    private class VolumeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private Activity activity;
        private AudioManager audioManager;
        private int maxVolume;

        VolumeGestureListener(Context context) {
            this.activity = (Activity) context;
            initAudio();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float deltaY = (e1.getY() - (int) e2.getRawY()) / activity.getWindowManager().getDefaultDisplay().getHeight();
            adjustVolume(deltaY);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        private void adjustVolume(float deltaY) {
            // The base volume is read once per drag and never taken below 0.
            if (savedVolume == -1) {
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (savedVolume < 0) {
                    savedVolume = 0;
                }
            }
            // The fraction is scaled by the stream's maximum and clamped. With a maximum of 15, a
            // base of 5 and a delta of 0.2 this gives 3 + 5 = 8, and the bar shows 8 * 100 / 15 =
            // 53.
            int currVolume = (int) (deltaY * maxVolume) + savedVolume;
            if (currVolume > maxVolume) {
                currVolume = maxVolume;
            } else if (currVolume < 0) {
                currVolume = 0;
            }
            int percentage = (currVolume * 100) / maxVolume;
            volumeLayout.setVisibility(View.VISIBLE);
            volumeBar.setProgress(percentage);
            // The flags argument 0 sets the volume without the system volume panel or sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currVolume, 0);
        }

        /**
         * The audio manager and maximum volume are read once, when the listener is built in the
         * page view's constructor.
         */
        private void initAudio() {
            audioManager = (AudioManager) (activity.getSystemService(Context.AUDIO_SERVICE));
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

}
