/*
 * Provides the browser's bottom toolbar: it inflates the bottom_bar layout, forwards button clicks
 * to the TabController and the BrowserPageView callback, and restyles itself for day or night from
 * BrowserApplication.nightTheme. updateForTab runs on each tab change and picks which navigation
 * buttons are visible. It also asks updateDownloadState to show or hide the callback's video and
 * secondary buttons from the video database record for the tab's URL. Several results are written
 * to static flags in AppConfig and to the static noCacheView, so other code sees the last state
 * set here. showTitleBar, clearTitleBarAnimation and peekTitleBar share the titleBarAnimator,
 * titleBarShown and translationY state.
 */
package com.tormetra.ebrowser.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.core.controller.BrowserPageView;
import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.core.controller.TabController;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.AppFlags;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.webViewVideo.WebVideoDao;
import com.tormetra.ebrowser.webViewVideo.WebVideoUtils;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbManager;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.util.ConfigPrefs;
import com.tormetra.publiccode.util.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.adblockplus.libadblockplus.R;

import browser.data.local.db.BookmarkDao;
import browser.data.local.db.ReadModeUtil;

/**
 * Handles clicks for all nine button containers registered in initViews through the single onClick
 * switch.
 */
public class BottomBar extends RelativeLayout implements View.OnClickListener {
    /**
     * Reset to false on each pass of updateDownloadState that gets past its two early returns, and
     * set true only in the branch that shows the play button.
     */
    public boolean videoButtonShown = false;
    public ImageView videoIcon;
    public ImageView searchIcon;

    private Context context;
    private ImageView tabIcon;
    private TextView tabCountText;
    private BrowserPageView uiCallback;
    private LinearLayout bottomContainer;
    private LinearLayout toolbarContainer;
    private TabController mainController;
    /**
     * Holds the seven containers that applyTheme gives the themed button background; the night and
     * menu containers are not in it.
     */
    private List<View> buttonViews = new ArrayList<>();
    private View titleBarView;
    private boolean skipTitleBarAnimations;

    private View homeButtonView;
    private View moreButtonView;
    private View backButtonView;
    private View forwardButtonView;
    private View reloadButtonView;
    private View closeTabsView;
    private FrameLayout parentLayout;
    private TextView topDivider;

    private SharedPreferences prefs;
    private View modelSwitchView;
    private View menuButtonView;

    private ImageView toolIconRight;
    private ImageView toolIconLeft;
    private ImageView nightIconRight;
    private ImageView nightIconLeft;
    private ImageView menuIcon;
    private String browserModel;

    private PhoneUiController phoneUi;

    private WebVideoDao videoDao;
    private ReadModeUtil historyDb;

    private ImageView pulseIcon;

    /**
     * Set only by hideBottomBar; while true, getEmbeddedHeight returns 0 and peekTitleBar does
     * nothing.
     */
    private boolean hidden;

    /**
     * Passes null attributes because the bar is built in code, and inflates at once, so every view
     * field is set when the constructor returns.
     */
    public BottomBar(Context context, TabController mainController,
            BrowserPageView uiCallback, FrameLayout parentLayout) {
        super(context, null);
        this.context = context;
        this.mainController = mainController;
        this.uiCallback = uiCallback;
        this.parentLayout = parentLayout;
        initViews();
    }

    private void initViews() {
        // Inflating with this as root attaches the layout's children to the bar, so the
        // findViewById calls below search inside it.
        LayoutInflater.from(context).inflate(R.layout.bottom_bar, this);

        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);

        moreButtonView = findViewById(R.id.more_button_container);
        buttonViews.add(moreButtonView);

        backButtonView = findViewById(R.id.back_button_container);
        buttonViews.add(backButtonView);

        reloadButtonView = findViewById(R.id.reload_button_container);
        buttonViews.add(reloadButtonView);

        forwardButtonView = findViewById(R.id.forward_button_container);
        buttonViews.add(forwardButtonView);

        titleBarView = findViewById(R.id.title_bar_container);
        buttonViews.add(titleBarView);

        homeButtonView = findViewById(R.id.home_button_container);
        buttonViews.add(homeButtonView);

        closeTabsView = findViewById(R.id.close_tabs_container);
        buttonViews.add(closeTabsView);

        tabCountText = (TextView) findViewById(R.id.tab_count_text);

        topDivider = (TextView) findViewById(R.id.top_divider_bottombar);

        videoIcon = (ImageView) findViewById(R.id.video_bottombar_icon);
        searchIcon = (ImageView) findViewById(R.id.search_bottombar_icon);

        tabIcon = (ImageView) findViewById(R.id.tab_bottombar_icon);
        // noCacheView must be found before applyTheme runs, because applyTheme sets its
        // background.
        noCacheView = (View) findViewById(R.id.no_cache_status);
        toolIconRight = (ImageView)findViewById(R.id.my_right_icon);
        toolIconLeft = (ImageView)findViewById(R.id.my_left_icon);

        nightIconRight = (ImageView)findViewById(R.id.night_right_icon);
        nightIconLeft = (ImageView)findViewById(R.id.night_left_icon);

        menuIcon = (ImageView)findViewById(R.id.menu_icon);
        toolbarContainer =(LinearLayout)findViewById(R.id.toolbar_root);

        modelSwitchView = (View)findViewById(R.id.night_button_container);
        menuButtonView = (View)findViewById(R.id.menu_button_container);

        pulseIcon = (ImageView) findViewById(R.id.pulse_icon_on_bottombar);

        backButtonView.setOnClickListener(this);
        moreButtonView.setOnClickListener(this);
        forwardButtonView.setOnClickListener(this);
        reloadButtonView.setOnClickListener(this);
        titleBarView.setOnClickListener(this);
        homeButtonView.setOnClickListener(this);
        closeTabsView.setOnClickListener(this);
        modelSwitchView.setOnClickListener(this);
        menuButtonView.setOnClickListener(this);

        // The stored "noCacheOpen" flag is read once here; later changes to it do not reach the
        // bar unless noCacheView is updated elsewhere.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        noCacheOpen = prefs.getBoolean("noCacheOpen", false);
        if (noCacheOpen) {
            noCacheView.setVisibility(View.VISIBLE);
        } else {
            noCacheView.setVisibility(View.GONE);
        }

        menuIcon.setImageResource(R.drawable.ic_more);

        // Runs only after buttonViews is filled, so every listed container is styled, and it also
        // calls mainController.refreshTheme during construction.
        applyTheme();
        // With no bookmark database the method returns early and historyDb stays null; everything
        // above has already been set up.
        SQLiteDatabase database = BookmarkDao.getInstance(context).getDatabase();
        if(database == null){
            return;
        }
        historyDb = new ReadModeUtil(database,context);
    }

    /**
     * Does nothing while a video is playing; otherwise the tab's video is shown only for a
     * non-home page whose URL WebVideoUtils.isYoukuVideoUrl accepts, and hidden in every other
     * case.
     */
    private void refreshTabState(Tab tab) {
        if (AppConfig.isVideoPlaying()) {
            return;
        }
        if (tab.isHomePage()) {
            tab.hideVideo();
        } else if (WebVideoUtils.isYoukuVideoUrl(tab.getUrl())) {
            tab.showVideo();
        } else {
            tab.hideVideo();
        }
    }

    private void hideBottomBar() {
        ViewGroup parent = (ViewGroup) BottomBar.this.getParent();
        // Returns early only if the bar is already marked hidden and still attached; a hidden bar
        // that has lost its parent is attached again.
        if (hidden && parent != null) {
            return;
        }
        hidden = true;
        // Skipping animations makes showTitleBar reset translationY to 0 at once, so the bar is
        // not mid-slide when it is moved to a new parent.
        setSkipTitleBarAnimations(true);
        showTitleBar();
        setSkipTitleBarAnimations(false);
        // The view is detached from its current parent first, since adding a view that still has a
        // parent throws IllegalStateException.
        if (parent != null) {
            parent.removeView(BottomBar.this);
        }

        if (hidden) {
            uiCallback.addToContent(BottomBar.this);
        } else {
            parentLayout.addView(BottomBar.this, createLayoutParams());
        }
    }

    /**
     * Re-attaches the bar through hideBottomBar before writing the tab manager's current count
     * into the badge.
     */
    public void updateTabCount() {
        hideBottomBar();
        setTabCount(mainController.getTabManager().getTabCount());
    }

    public void updateForTab(Tab tab, boolean isShow) {
        // Called before the null check, so a null tab still gets its video buttons cleared when
        // isShow is false and the player preference is on.
        updateDownloadState(tab, isShow);
        if (tab == null) {
            return;
        }
        // Private tabs swap the more button for the back button and publish the state in the
        // static AppConfig.incognitoTab for other code to read.
        if (tab.isPrivate()) {
            moreButtonView.setVisibility(View.GONE);
            backButtonView.setVisibility(View.VISIBLE);
            AppConfig.incognitoTab = true;
        } else {
            AppConfig.incognitoTab = false;
            moreButtonView.setVisibility(View.VISIBLE);
            backButtonView.setVisibility(View.GONE);
        }
        // On video pages the forward container takes the reload container's place, and
        // AppConfig.webVideoTab records which case applied.
        if (tab.isVideoPage()) {
            AppConfig.webVideoTab = true;
            reloadButtonView.setVisibility(View.GONE);
            forwardButtonView.setVisibility(View.VISIBLE);
        } else {
            AppConfig.webVideoTab = false;
            reloadButtonView.setVisibility(View.VISIBLE);
            forwardButtonView.setVisibility(View.GONE);
        }

        tabIcon.setImageResource(R.drawable.ic_tabs_opened);

        // The callback is told about the tab first, and then the tab's own video visibility is
        // refreshed.
        uiCallback.onTabShown(tab);
        refreshTabState(tab);
    }

    /**
     * Full width and wrap-content height, for when the bar is placed in the FrameLayout parent.
     */
    private ViewGroup.LayoutParams createLayoutParams() {
        return new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set to true only around a call to showTitleBar that must apply without animation, and reset
     * to false right after.
     */
    void setSkipTitleBarAnimations(boolean skip) {
        skipTitleBarAnimations = skip;
    }

    /**
     * Cancels any running slide first, so two animators never write translationY at the same time.
     */
    void showTitleBar() {
        clearTitleBarAnimation(false);
        // When the title bar is marked hidden or animations are skipped, the bar snaps to visible
        // with no offset.
        if (titleBarHidden || skipTitleBarAnimations) {
            setVisibility(View.VISIBLE);
            setTranslationY(0);
        } else {
            // The start offset is clamped to at least -embedded + visible height; with both
            // heights 0, a translation of 40 animates 40 to 0, and one of -30 is clamped to 0, so
            // it animates 0 to 0.
            float titleHeight = getVisibleTitleHeight();
            float curTranslation = -getEmbeddedHeight() + titleHeight;
            if (getTranslationY() != 0) {
                curTranslation = Math.max(-getEmbeddedHeight() + titleHeight, getTranslationY());
            }
            // The animator is kept in titleBarAnimator so that a later clearTitleBarAnimation can
            // cancel it.
            titleBarAnimator = ObjectAnimator.ofFloat(this, "translationY", curTranslation, 0);
            setupTitleBarAnimator(titleBarAnimator);
            titleBarAnimator.start();
        }
        titleBarShown = true;
    }

    /**
     * Gives the slide a 200 ms duration with a strong deceleration (factor 2.5), so it starts fast
     * and eases into place.
     */
    void setupTitleBarAnimator(Animator animator) {
        animator.setInterpolator(new DecelerateInterpolator(2.5f));
        animator.setDuration(200);
    }

    private Animator titleBarAnimator;
    private boolean titleBarShown;

    /**
     * Passing reset as true also puts the bar back at translationY 0 after the cancel.
     */
    void clearTitleBarAnimation(boolean reset) {
        if (titleBarAnimator != null) {
            titleBarAnimator.cancel();
            titleBarAnimator = null;
        }
        if (reset) {
            setTranslationY(0);
        }
    }

    private boolean titleBarHidden;

    private int getVisibleTitleHeight() {
        return 0;
    }

    // get embeded view height
    private int computeEmbeddedHeight() {
        return 0;
    }

    /**
     * Reports 0 whenever the bar or title bar is hidden; otherwise computeEmbeddedHeight decides,
     * which returns 0.
     */
    public int getEmbeddedHeight() {
        if (titleBarHidden || hidden) {
            return 0;
        } else {
            return computeEmbeddedHeight();
        }
    }

    /**
     * Moves the bar to an offset of visible minus embedded height only while it is neither shown
     * nor hidden; with both heights 0, that offset is 0.
     */
    public void peekTitleBar() {
        if (!titleBarShown && !hidden) {
            setTranslationY(getVisibleTitleHeight() - getEmbeddedHeight());
        }
    }

    /**
     * Shows the pulse icon, grows it from 0.9 to 1.2 scale, then shrinks it to 0 and hides it
     * again.
     */
    public void playPulseAnimation() {
        pulseIcon.setVisibility(View.VISIBLE);
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator scaleUpXAnim = ObjectAnimator.ofFloat(pulseIcon, "scaleX", 0.9f,1.2f);
        ObjectAnimator scaleUpYAnim = ObjectAnimator.ofFloat(pulseIcon, "scaleY", 0.9f, 1.2f);
        ObjectAnimator scaleDownXAnim = ObjectAnimator.ofFloat(pulseIcon, "scaleX", 1.2f, 0.f);
        ObjectAnimator scaleDownYAnim = ObjectAnimator.ofFloat(pulseIcon, "scaleY", 1.2f, 0.f);

        scaleUpXAnim.setDuration(500);
        scaleUpYAnim.setDuration(500);
        scaleDownXAnim.setDuration(200);
        scaleDownYAnim.setDuration(200);

        // A repeat count of 1 plays each 500 ms grow twice, restarting at 0.9, so shrinking begins
        // about 1000 ms in.
        scaleUpXAnim.setRepeatCount(1);
        scaleUpYAnim.setRepeatCount(1);
        // The listener sits on only one of the two shrink animators, but both last 200 ms, so the
        // icon turns INVISIBLE when the shrink ends while keeping its layout space.
        scaleDownXAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pulseIcon.setVisibility(View.INVISIBLE);
            }
        });
        set.setInterpolator(new DecelerateInterpolator());
        // before() makes both shrink animators start once scaleUpXAnim ends, and the set's
        // interpolator replaces each child's own.
        set.play(scaleUpXAnim)
           .with(scaleUpYAnim)
           .before(scaleDownXAnim)
           .before(scaleDownYAnim);

        set.start();
    }


    /**
     * When attached to an animator, it reapplies the peek offset once that animation ends; the
     * other callbacks do nothing.
     */
    private Animator.AnimatorListener titleBarAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            peekTitleBar();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }
    };

    public int getAnimotionLastTopPlace() {
        return pulseIcon.getTop();
    }

    /**
     * Sums three left or right edges, each measured from its own parent: a title right edge of
     * 300, a close-tabs left of 20 and a pulse left of 12 give 332. All of them read 0 until
     * layout has run.
     */
    public int getAnimotionLastLeftPlace() {
        return titleBarView.getRight() + pulseIcon.getLeft() + closeTabsView.getLeft();
    }

    public void setTabCount(int count) {
        tabCountText.setText(String.valueOf(count));
    }

    private boolean noCacheOpen;

    /**
     * The null guard keeps calls safe even if the layout lacks the view.
     */
    public void setVideoIconVisible(boolean isVisible) {
        if (videoIcon == null) {
            return;
        }
        if (isVisible) {
            videoIcon.setVisibility(View.VISIBLE);
        } else {
            videoIcon.setVisibility(View.GONE);
        }
        // Ad visibility is refreshed on each change, before the fullscreen override below.
        BottomMoreMenuBar.updateAdVisibility(context);

        updateVideoIcon();
    }

    // 全屏时显示 videoIcon
    private void updateVideoIcon() {
        // In fullscreen this runs after the branch above, so setVideoIconVisible(false) still
        // leaves the icon VISIBLE.
        if (com.tormetra.ebrowser.utils.ConfigPrefs.isFullscreen(context)) {
            videoIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setSearchIconVisible(boolean isVisible) {
        if (searchIcon == null) {
            return;
        }
        if (isVisible) {
            searchIcon.setVisibility(View.VISIBLE);
        } else {
            searchIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Each click first releases the phone UI's video unless the keep-suspended preference is on;
     * this is skipped until setPhoneUI has been called.
     */
    @Override
    public void onClick(View view) {
        if (phoneUi != null) {
            if(!ConfigPrefs.isOpenVideoKeepSuspends(context)) {
                phoneUi.releaseVideo();
            }
        }
        switch (view.getId()) {
            case R.id.back_button_container: {
                // In novel mode the back button leaves the book instead, and the inner break ends
                // the whole switch.
                if(NovelMode.enabled) {
                    mainController.exitBook(true);
                    break;
                }else {
                    uiCallback.hideMoreMenu();
                    // Navigation state is refreshed after going back so the buttons match the new
                    // history position.
                    mainController.getCurrentTab().goBack();
                    mainController.getCurrentTab().refreshNavigation();
                }
            }

            break;
            case R.id.home_button_container: {
                uiCallback.restoreTitlePanel();
                mainController.getCurrentTab().loadHome();
                // The extra new tab is opened only when getHwComment is false and
                // WebUtils.isHuaweiChannel reports that channel.
                if (!com.tormetra.ebrowser.utils.ConfigPrefs.getHwComment(context)) {
                    if(WebUtils.isHuaweiChannel(context)){
                        mainController.getCurrentTab().openNewTab();
                    }
                }
                if(NovelMode.enabled) {
                    mainController.showDevelopingToast();
                }
                mainController.getCurrentTab().hideVideo();
            }

            break;
            case R.id.forward_button_container: {
                if(NovelMode.enabled) {
                    mainController.exitBook(true);
                    break;
                }else {
                    uiCallback.hideMoreMenu();
                    mainController.getCurrentTab().goForward();
                }
            }
            break;
            // Casts the callback to PhoneUiController, so a callback of any other type throws
            // ClassCastException here; the two search-area icons are then hidden.
            case R.id.title_bar_container: {
                ((PhoneUiController)uiCallback).showMenu();

                videoIcon.setVisibility(View.GONE);
                searchIcon.setVisibility(View.GONE);
            }
            break;
            // Turns NovelMode on through setEnabled before showing the navigation screen and
            // restoring the title panel.
            case R.id.close_tabs_container:{
                NovelMode.setEnabled(context,true);
                ((PhoneUiController)uiCallback).showNavScreen();
                uiCallback.restoreTitlePanel();
            }
            break;
            // Toggles the stored mode between "day" and "night" and keeps nightTheme in
            // step with it, because applyTheme reads that flag to pick night assets. Any stored
            // value other than these two is left unchanged but still passed to applyThemeMode.
            case R.id.night_button_container:
                // commit() writes synchronously, so the new mode is stored before applyThemeMode
                // is called below.
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                browserModel = prefs.getString("browser_model", "day");
                if ("day".equals(browserModel)) {
                    prefs.edit().putString("browser_model", "night").commit();
                    browserModel = "night";
                    BrowserApplication.nightTheme = true;
                } else if ("night".equals(browserModel)) {
                    prefs.edit().putString("browser_model", "day").commit();
                    browserModel = "day";
                    BrowserApplication.nightTheme = false;
                }
                uiCallback.applyThemeMode(browserModel);
                break;
            default:
                break;
        }
    }

    /**
     * Resolves themed background attributes on every call, so it must run again after the theme
     * changes. The nightTheme flag chooses the night or day icons and colours. Each call
     * also ends with mainController.refreshTheme().
     */
    public void applyTheme() {
        TypedValue backgroundValue = new TypedValue();
        TypedValue bottomContainerValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // resolveAttribute with resolveRefs true follows references to the final resource; if an
        // attribute is missing, resourceId stays 0 and setBackgroundResource(0) removes the
        // background.
        theme.resolveAttribute(R.attr.buttonBackground, backgroundValue, true);
        theme.resolveAttribute(R.attr.bottomBackground, bottomContainerValue, true);
        for (View buttonView : buttonViews) {
            buttonView.setBackgroundResource(backgroundValue.resourceId);
        }
        bottomContainer.setBackgroundResource(bottomContainerValue.resourceId);
        // Only the divider, the tool and night icons, the toolbar colour and the no-cache
        // background depend on the flag; the button backgrounds come from the theme attributes
        // above.
        if(BrowserApplication.nightTheme) {
            topDivider.setBackgroundColor(Color.parseColor("#23262B"));
            toolIconLeft.setImageResource(R.drawable.ic_day_left);
            toolIconRight.setImageResource(R.drawable.ic_day_right);

            nightIconLeft.setImageResource(R.drawable.ic_night_left);
            nightIconRight.setImageResource(R.drawable.ic_night_right);

            toolbarContainer.setBackgroundColor(context.getResources().getColor(R.color.app_toolbar_bg_color_night));
            noCacheView.setBackgroundResource(R.drawable.nocache_status_bar_bg_night);

        }else {
            topDivider.setBackgroundColor(Color.parseColor("#DADADA"));
            toolIconLeft.setImageResource(R.drawable.ic_tool_left);
            toolIconRight.setImageResource(R.drawable.ic_day_right);

            nightIconLeft.setImageResource(R.drawable.ic_night_l);
            nightIconRight.setImageResource(R.drawable.ic_night_right);

            toolbarContainer.setBackgroundColor(context.getResources().getColor(com.kwad.sdk.R.color.white));
            noCacheView.setBackgroundResource(R.drawable.nocache_status_bar_bg);

        }
        mainController.refreshTheme();
    }

    public void setPhoneUI(PhoneUiController ui) {
        this.phoneUi = ui;
    }

    /**
     * Static, so it holds the view from the most recently built BottomBar and is reachable without
     * an instance.
     */
    public static View noCacheView;
    /**
     * Decides the callback's video and secondary buttons for a tab; it changes nothing when isShow
     * is true or when our video player preference is off.
     */
    public void updateDownloadState(Tab tab, boolean isShow) {
        try {
            if(isShow) {
                return;
            }
            if(!ConfigPrefs.isOpenOurVideoPlayer(context)){
                return;
            }

            videoButtonShown = false;
            // A null tab or the home page hides both buttons without touching the video database.
            if (tab == null || tab.isHomePage()) {
                uiCallback.videoButton.setVisibility(View.INVISIBLE);
                uiCallback.secondaryButton.setVisibility(View.INVISIBLE);
            } else {
                // The DAO is created lazily on first need and then reused for every later tab.
                if (videoDao == null){
                    SQLiteDatabase database = VideoDbManager.getInstance().getDatabase();
                    videoDao = new WebVideoDao(database, BrowserApplication.getInstance());
                }
                // A play time of -1 hides both buttons; otherwise a page video URL containing
                // "mp3" anywhere counts as audio and may show only the secondary button.
                long playTime = videoDao.getPlayTime(tab.getUrl());
                if (playTime == -1) {
                    uiCallback.videoButton.setVisibility(View.INVISIBLE);
                    uiCallback.secondaryButton.setVisibility(View.INVISIBLE);

                } else if (videoDao.getVideoUrlByPage(tab.getUrl()).contains("mp3")) {
                    if(!AppFlags.backgroundPlay) {
                        uiCallback.secondaryButton.setVisibility(View.VISIBLE);
                        uiCallback.secondaryButton.setClickable(true);
                    }
                    uiCallback.videoButton.setVisibility(View.INVISIBLE);
                }  else {
                    // Only this branch shows the play button; during background play it gets the
                    // background-play icon and its clickable state is left as it was.
                    videoButtonShown = true;
                    uiCallback.videoButton.setVisibility(View.VISIBLE);
                    uiCallback.secondaryButton.setVisibility(View.INVISIBLE);
                    if(AppFlags.backgroundPlay) {
                        uiCallback.videoButton.setImageResource(R.drawable.video_icon_bkplay);
                    }else {
                        uiCallback.videoButton.setImageResource(R.drawable.video_play_bottom_bt);
                        uiCallback.videoButton.setClickable(true);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the lookup hides both buttons, but videoButtonShown keeps whatever
            // value it had when the exception was thrown.
            uiCallback.videoButton.setVisibility(View.INVISIBLE);
            uiCallback.secondaryButton.setVisibility(View.INVISIBLE);

            e.printStackTrace();
        }
    }

}
