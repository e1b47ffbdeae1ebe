package com.tormetra.ebrowser.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tormetra.ebrowser.BookmarkHistoryActivity;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.DownloadManagerActivity;
import com.tormetra.ebrowser.FeedbackActivity;
import com.tormetra.ebrowser.FloatWindow;
import com.tormetra.ebrowser.PhotoActivity;
import com.tormetra.ebrowser.SettingActivity;
import com.tormetra.ebrowser.UserCentreActivity;
import com.tormetra.ebrowser.core.controller.BrowserPageView;
import com.tormetra.ebrowser.core.controller.TabController;
import com.tormetra.ebrowser.export.ContentExporter;
import com.tormetra.ebrowser.utils.CallbackHub;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.utils.StorageUtils;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.ImageModeDialog;
import com.tormetra.publiccode.util.WebUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.adblockplus.libadblockplus.R;

/**
 * The main browser menu.
 */
public class BottomMoreMenuBar extends BaseMoreMenuBar implements View.OnClickListener {

    private final List<View> clickableViews = new ArrayList<View>();

    private final Activity activity;

    private final BrowserPageView browserController;
    private final TabController tabManager;
    private RelativeLayout headerLayout;
    private ImageView fullScreenIcon;
    private ImageView noTraceIcon;
    private ImageView imageModeIcon;
    private View toolButton;
    private LinearLayout mainLayout;
    private LinearLayout topLayout;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView feedbackDot;
    private TextView loginText;
    private CircleImageView userAvatar;
    private CircleImageView avatarImage;
    private ImageView themeIcon;
    private View shareButton;
    private View refreshButton;
    private static ImageView adIcon;
    private ImageView statusIcon;
    private ImageView modeIcon;
    private LinearLayout panelLayout;
    private ImageView homeIcon;
    private TextView bottomLabel;
    private ImageView navIcon;
    private TextView titleBar;
    private View backwardButton;
    private ImageView sideIcon;
    private ImageView iconView;
    private TextView textLabel;

    private SharedPreferences preferences;

    private String browserModel;
    private ImageView downloadIcon;
    public static boolean incognito;
    private boolean hasAvatar = false;
    /**
     * This sets the UA icon from the stored UA status, where 1 is shown as the mobile icon and any
     * other value as the desktop icon. When flag is true, it also applies the matching user agent
     * to the current tab, unless that tab is a blank page, and reports the click. updateThemeIcons
     * calls this with false, so only the icon changes there.
     */
    private void setUserAgentImage(boolean flag) {
        try{
            Context ctx = context;
            if( ConfigPrefs.getUaStatus(ctx) == 1){
                userAgentIcon.setImageResource(2131165438);
                if (flag){
                    Toast.makeText(context,"UA已切换为手机版",Toast.LENGTH_LONG)
                            .show();
                    if (!browserController.getCurrentTab().isBlankPage()) {
                        browserController.getCurrentTab().webView.getSettings()
                                .setUserAgentString(WebUtils.getUserAgent(context));
                        browserController.getCurrentTab().reload();
                    }
                    DisplayUtils.reportEvent("click_phone_ua");
                }
            }else{
                userAgentIcon.setImageResource(BrowserApplication.nightTheme ? 2131166341 : 2131165439);
                if (flag){
                    Toast.makeText(context,"UA已切换为电脑版",Toast.LENGTH_LONG)
                            .show();
                    if (!browserController.getCurrentTab().isBlankPage()) {
                        browserController.getCurrentTab().webView.getSettings()
                                .setUserAgentString(WebUtils.getPcUserAgent(context));
                        String pageUrl = browserController.getCurrentTab().webView.getUrl();
                        Pattern wapPattern = Pattern.compile( "https://pan.baidu.com/wap/", Pattern.CASE_INSENSITIVE);
                        Matcher wapMatcher = wapPattern.matcher(pageUrl);
                        String desktopUrl;
                        if(wapMatcher.find()){
                            // The (?i) flag matches the same prefix the case-insensitive Pattern
                            // above found, so a mixed-case URL gets rewritten too.
                            desktopUrl = pageUrl.replaceAll("(?i)" + "https://pan.baidu.com/wap/","https://pan.baidu.com/disk/");
                            // The list-view suffix is added only when the URL does not already end
                            // in "&vmode=list", so switching again does not append it twice.
                            if (!desktopUrl.toLowerCase().endsWith("&vmode=list")) {
                                desktopUrl = desktopUrl + "all?path=%2F&vmode=list";
                            }

                            // The desktop URL is quoted inside location.replace('...'), so it goes
                            // through escapeJsString first; a raw quote in the page URL would
                            // otherwise end the script string.
                            browserController.getCurrentTab().webView.evaluateJs(
                                    "location.replace('"+escapeJsString(desktopUrl)+"')");
                        }else{
                            browserController.getCurrentTab().reload();
                        }
                        // The URL is read again after the reload or redirect call, and it is
                        // encoded as UTF-8 before being put into the query string of the log
                        // request.
                        pageUrl = browserController.getCurrentTab().getUrl();
                        // Only http and https page URLs are reported; blank or empty URLs are
                        // skipped.
                        if (!TextUtils.isEmpty(pageUrl)&&pageUrl.startsWith("http")){
                            pageUrl = URLEncoder.encode(pageUrl,"UTF-8");
                            pageUrl = "https://service.browser-backend.example/service/addurlchangepclog?url="+pageUrl;
                            HttpClient2.get(context, pageUrl, null);
                        }
                    }
                    // Only the reported event name depends on whether the UA icon has a running
                    // animation; the switch behaves the same either way.
                    Animation animation = userAgentIcon.getAnimation();
                    if( animation != null ){
                        DisplayUtils.reportEvent("click_pc_ua_animation");
                    }
                    else{
                        DisplayUtils.reportEvent("click_pc_ua");
                    }

                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * exitFullScreen undoes enterFullScreen. It turns ad blocking back on, removes the float view,
     * clears isFullscreen and isDownloadEnabled, and resets the stored position to -1/-1.
     */
    private void exitFullScreen() {
        fullScreenIcon.setImageResource(2131166450);
        browserController.setAdBlockEnabled( true );
        FloatWindow.removeFloatView(browserController.activity);
        BrowserApplication.isFullscreen = false;
        browserController.hideAdBlock();
        browserController.pauseVideo();
        BrowserApplication.isDownloadEnabled = false;
        Toast.makeText( activity, "全屏模式已关闭", Toast.LENGTH_SHORT).show();
        ConfigPrefs.setFullscreen(activity,false);
        ConfigPrefs.setFullX(activity,-1);
        ConfigPrefs.setFullY(activity,-1);
    }

    private void openUserCentre() {
        Intent intent = new Intent(context,UserCentreActivity.class);
        intent.putExtra("from",10);
        browserController.activity.startActivityForResult(intent, 1070);
    }

    /**
     * This relies on the static adIcon set by the last inflateLayout, so it throws if no instance
     * has inflated yet.
     */
    public static void updateAdVisibility(Context ctx) {
        boolean show = ConfigPrefs.getShowDownloadNotice(ctx);
        adIcon.setVisibility(show ? VISIBLE : GONE);
    }

    private void openBookmarks(final int index) {
        final Intent startBookmarks = new Intent();
        startBookmarks.putExtra("position", index);
        startBookmarks.setClass(context, BookmarkHistoryActivity.class);

        ((BrowserActivity) context).startActivityForResult(startBookmarks, 0);

    }

    private void updateImageModeIcon(){
        Context ctx = context;
        String imageShowType = AppPrefs.getImageShowType(ctx);
        if( "-1".equals(imageShowType) ){
            imageModeIcon.setImageResource(2131166352);
        }else{
            imageModeIcon.setImageResource(2131166353);
        }
    }
    private void updateThemeIcons() {
        updateViewVisibility();

        boolean hideImageState;

        Context ctx = context;
        String imageShowType = AppPrefs.getImageShowType(ctx);
        if( "-1".equals(imageShowType)){
            hideImageState=false;
        }else{
            hideImageState=true;
        }

        if ("night".equals(browserModel)){
            modeIcon.setImageResource(2131165872);
        }else if ("day".equals(browserModel)){
            modeIcon.setImageResource(2131166343);
        }
        if (hideImageState){
            if(BrowserApplication.nightTheme){
                imageModeIcon.setImageResource(2131165873);
            }else{
                imageModeIcon.setImageResource(2131166353);
            }

        }else{
            if(BrowserApplication.nightTheme){
                imageModeIcon.setImageResource(2131165894);
            }else{
                imageModeIcon.setImageResource(2131166352);
            }

        }

        setUserAgentImage(false);

    }

    private ImageModeDialog imageModeDialog;
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case 2131298116:
                // Incognito is a static flag that is mirrored to the "noCacheOpen" preference with
                // commit(), so the write is synchronous. updateNoTraceState then reads that
                // preference back and redraws the icons.
                if(incognito){
                    noTraceIcon.setImageResource(2131166687);
                    incognito = false;
                    Toast.makeText(context,"无痕浏览已关闭",Toast.LENGTH_LONG)
                            .show();
                    preferences.edit().putBoolean("noCacheOpen", incognito).commit();
                    BottomBar.noCacheView.setVisibility(View.GONE);
                }else{
                    noTraceIcon.setImageResource(2131166688);
                    incognito = true;
                    Toast.makeText(context,"无痕浏览已开启",Toast.LENGTH_LONG)
                            .show();
                    preferences.edit().putBoolean("noCacheOpen", incognito).commit();
                    BottomBar.noCacheView.setVisibility(View.VISIBLE);
                }
                updateNoTraceState();
                break;
            case 2131298127: {
                Context ctx = context;
                String imageShowType = AppPrefs.getImageShowType(ctx);
                // "-1" means images are shown. In that case, the dialog lets the user pick "1"
                // (images on WiFi only) or "2" (no images); any other value is switched back to
                // "-1".
                if( "-1".equals(imageShowType)){

                    ImageModeDialog.Builder builder = new ImageModeDialog.Builder(context);
                    builder.setStyle(1);
                    boolean nightMode = BrowserApplication.nightTheme;
                    builder.setNightMode(nightMode);
                    builder.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switch (v.getId()){
                                case R.id.tv_bottom_image_4g:
                                    AppPrefs.saveImageShowType(context,"1");
                                    Toast.makeText(context,"已开启智能无图，仅在WiFi下显示图片",Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.tv_bottom_image_no:
                                    AppPrefs.saveImageShowType(context,"2");
                                    Toast.makeText(context,"已开启无图模式",Toast.LENGTH_SHORT).show();
                                    break;
                                case R.id.tv_no_image_canle:
                                    imageModeDialog.dismiss();
                                    break;
                            }
                            // Every dialog button dismisses the dialog here, so the cancel case
                            // ends up calling dismiss twice.
                            imageModeDialog.dismiss();
                            updateImageModeIcon();
                        }
                    });

                    imageModeDialog = builder.build();
                    imageModeDialog.show();

                }else{
                    Toast.makeText(context,"已关闭无图模式",Toast.LENGTH_SHORT)
                            .show();
                    ctx = context;
                    AppPrefs.saveImageShowType(ctx,"-1");
                }
                // This runs right after show(), before the user picks anything; a choice made in
                // the dialog refreshes the icon again.
                updateImageModeIcon();

                break;
            }

                case 2131298129:
                    openBookmarks(0);
                    break;

                case 2131298133:

                    if (BrowserApplication.isAdblockEnabled) {
                        toolButton.setVisibility(View.INVISIBLE);
                    } else {
                        toolButton.setVisibility(View.VISIBLE);
                    }
                    mainLayout.setVisibility(View.INVISIBLE);
                    panelLayout.setVisibility(View.VISIBLE);
                    // This returns instead of breaking so the menu stays open and shows the
                    // secondary panel in place of the main layout.
                    return;

                case 2131298124: {
                    hideDownloadIcon();
                    if (!StorageUtils.isStorageReady()) {
                        Toast.makeText(context, context.getString(2131755477), Toast.LENGTH_SHORT).show();
                        // When storage is not ready, the method returns early and the menu is left
                        // open while the toast shows.
                        return;
                    }
                    Intent intent2 = new Intent();
                    intent2.setClass(context, PhotoActivity.class);
                    WebUtils.startActivitySafely(context,intent2);

                    break;
                }

                case 2131298130:
                    browserController.getCurrentTab().reload();
                    tabManager.setFullscreen(false);

                    break;

                case 2131298122:
                    // While isFirstLaunch is set, this returns before closeMenuQuickly, so the
                    // menu stays open.
                    if( BrowserApplication.isFirstLaunch ){
                        return;
                    }

                    // There are three cases. On a blank page with nothing active, only the flag
                    // and icon change and no float view is added. On a non-blank page, full
                    // enterFullScreen runs. In every other case, including when a float view
                    // already exists, full screen is turned off.
                    if( !FloatWindow.isAdded() && !BrowserApplication.isFullscreen && tabManager.getCurrentTab().isBlankPage() ) {
                        BrowserApplication.isFullscreen = true;
                        if( BrowserApplication.nightTheme ){
                            fullScreenIcon.setImageResource(2131165871);
                        }else{
                            fullScreenIcon.setImageResource(2131166452);
                        }

                        Toast.makeText( activity, "全屏模式已开启", Toast.LENGTH_SHORT ).show();
                        ConfigPrefs.setFullscreen(activity,true);
                    }else if( !FloatWindow.isAdded() && !BrowserApplication.isFullscreen && !tabManager.getCurrentTab().isBlankPage() ){
                        enterFullScreen();
                    }else{
                        exitFullScreen();
                    }
                    break;

                case 2131298123: {
                    String url = "";
                    // The URL stays "" when there is no tab controller or current tab, so the
                    // extra is never null.
                    if (tabManager != null && tabManager.getCurrentTab() != null) {
                        url = tabManager.getCurrentTab().getUrl();
                    }
                    Intent intentFeed = new Intent(context, FeedbackActivity.class);
                    intentFeed.putExtra("recentlyurl", url);
                    feedbackDot.setVisibility(GONE);
                    BrowserApplication.isUmengReady = false;
                    WebUtils.startActivitySafely(context,intentFeed);

                    break;
                }

                case 2131298119: {
                    ConfigPrefs.setShowDownloadNotice(activity,false);
                    DisplayUtils.reportEvent("点击进入下载界面");
                    if (!StorageUtils.isStorageReady()) {
                        Toast.makeText(context, context.getString(2131755477), Toast.LENGTH_SHORT).show();
                        // The download notice is cleared before the storage check, so it is hidden
                        // even if the download screen cannot open.
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setClass(context, DownloadManagerActivity.class);
                    WebUtils.startActivitySafely(context,intent);

                    break;
                }

                case 2131298131: {
                    String url_ = "";
                    if (tabManager != null && tabManager.getCurrentTab() != null) {
                        url_ = tabManager.getCurrentTab().getUrl();
                    }
                    Intent intentSetting = new Intent();
                    intentSetting.setClass(browserController.activity, SettingActivity.class);
                    intentSetting.putExtra("recentlyurl", url_);
                    browserController.activity.startActivityForResult(intentSetting, 88);
                    break;
                }

                case 2131297068:
                case 2131297066:
                   openUserCentre();
                    break;
                case 2131298125:
                // Only the values "day" and "night" toggle. Any other stored model leaves the
                // preference unchanged but is still passed to loadScript.
                if( "day".equals(browserModel) ){
                    preferences.edit().putString("browser_model", "night").commit();
                    browserModel = "night";
                    // nightTheme is used throughout this class as the night-theme flag for
                    // choosing icons and colours.
                    BrowserApplication.nightTheme = true;
                }else if( "night".equals(browserModel) ){
                    preferences.edit().putString("browser_model", "day").commit();
                    browserModel = "day";
                    BrowserApplication.nightTheme = false;
                }
                browserController.loadScript(browserModel);

                updateNoTraceState();
                CallbackHub.getInstance().getListener().toggle();
                break;

            case 2131298118:
                if( browserController.isFragmentVisible() ){
                    browserController.showSidebar();
                }
                break;
            case 2131298120: {
                Context ctx = context;
                // When the no-notice setting is on, the page view handles it. Otherwise the
                // session is saved before the tab reload.
                if(ConfigPrefs.getNoNotice(ctx) ){
                    browserController.hideSearchBar();
                }
                else{
                    ErrorReporter.saveSession(ctx);
                    tabManager.reload();
                }
                break;
            }

            case 2131298132:

                // Sharing runs only when the static wxApi exists. Capture or export failures are
                // printed and then ignored.
                if( BrowserActivity.wxApi != null) {
                    try {
                        String title = tabManager.getCurrentTab().getTitle();
                        String url_ = tabManager.getCurrentTab().getOriginalUrl();
                        Bitmap bitmap = ToastUtil.captureWebView(activity, tabManager.getCurrentTab().getWebView());
                        ContentExporter.exportPage(activity, title, url_, bitmap, BrowserActivity.wxApi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

                case 2131298135:
                    tabManager.stopLoading();
                    break;
                case 2131298134: {
                    //UA切换
                    Context ctx = context;
                    // The UA status toggles between 1 and 2. Any other stored value becomes 1,
                    // because only the exact value 1 maps to 2.
                    ConfigPrefs.setUaStatus(ctx, ConfigPrefs.getUaStatus(ctx) == 1 ? 2 : 1);
                    setUserAgentImage(true);
                    break;
                }
                case 2131297067: {
                    BrowserWebView webview = tabManager.getCurrentTab().getWebView();
                    // The JS call runs only when the current tab has a WebView.
                    if (webview != null) {
                        webview.evaluateJs( "toApp.uploadAdInfo(0, 0, navigator.userAgent, document.URL);" );
                    }
                    break;
                }
                default:
                    break;

            }
        // Reached by every case that uses break, so most actions close the menu after running.
        closeMenuQuickly();
        }

    private ImageView userAgentIcon;

    /**
     * This is synchronized and returns early when context is null. Each badge is null-checked,
     * because the method can be reached before inflateLayout has bound them.
     */
    public synchronized void updateViewVisibility() {
        if (context == null) return;

        if (statusIcon != null) {
            statusIcon.setVisibility(ConfigPrefs.getShowImgNotice(context) ? VISIBLE : GONE);
        }
        if (adIcon != null) {
            adIcon.setVisibility(ConfigPrefs.getShowDownloadNotice(context) ? VISIBLE : GONE);

        }

        if (feedbackDot != null) {
           feedbackDot.setVisibility(BrowserApplication.isUmengReady?VISIBLE:GONE);
        }

        browserController.onPageReset();

    }
    public boolean isMenuShowing() {
        return menuOpen;
    }

    /**
     * A nonzero login type counts as logged in. A non-empty icon URL is loaded with Glide and sets
     * hasAvatar, so applyTheme will not replace that image with the default avatar.
     */
    public void updateUserInfo() {
        int loginType = ConfigPrefs.getUserLoginType(getContext());
        if (loginType != 0) {
            String avatarUrl = ConfigPrefs.getUserIcon(this.getContext());
            loginText.setText("");

            if(BrowserApplication.nightTheme){
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    Glide.with(context).load(avatarUrl).into(avatarImage);
                    hasAvatar=true;
                }else{
                    avatarImage.setImageResource(2131166649);
                    hasAvatar=false;
                }
            }else{
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    Glide.with(context).load(avatarUrl).into(avatarImage);
                    hasAvatar=true;
                }else{
                    avatarImage.setImageResource(2131166621);
                    hasAvatar=false;
                }
            }

        } else {
            loginText.setText("立即登录");

            if(BrowserApplication.nightTheme) {
                avatarImage.setImageResource(2131166649);
            }else{
                avatarImage.setImageResource(2131166621);
            }
            hasAvatar=false;
        }

    }

    /**
     * The full-screen path for a loaded page. It disables ad blocking, adds the float view, sets
     * isFullscreen and saves the full-screen flag.
     */
    public void enterFullScreen() {
        browserController.setAdBlockEnabled( false );
        FloatWindow.addFloatView(browserController.activity);
        browserController.showMenuPanel();
        BrowserApplication.isFullscreen = true;
        fullScreenIcon.setImageResource(2131166452);
        Toast.makeText( activity, "全屏模式已开启", Toast.LENGTH_SHORT ).show();
        ConfigPrefs.setFullscreen(activity,true);
    }

    /**
     * This reloads the preferences and incognito from "noCacheOpen" every time, so the static flag
     * follows the stored value.
     */
    public void updateNoTraceState(){
        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        incognito = preferences.getBoolean("noCacheOpen", false);

        if(BrowserApplication.nightTheme){
            if(incognito){
                noTraceIcon.setImageResource(2131165874);
            }else{
                noTraceIcon.setImageResource(2131165895);
            }

            if( BrowserApplication.isFullscreen ){
                fullScreenIcon.setImageResource(2131165871);
            }else{
                fullScreenIcon.setImageResource(2131165892);
            }
            themeIcon.setImageResource(2131165436);
        }else{
            themeIcon.setImageResource(2131165435);
            if(incognito){
                noTraceIcon.setImageResource(2131166688);
            }else{
                noTraceIcon.setImageResource(2131166687);
            }

            if( BrowserApplication.isFullscreen ){
                fullScreenIcon.setImageResource(2131166452);
            }else{
                fullScreenIcon.setImageResource(2131166450);
            }
        }
    }
    /**
     * The constructor stores the activity, page view and tab controller before inflating, because
     * inflateLayout calls updateThemeIcons and updateViewVisibility, which use browserController.
     */
    public BottomMoreMenuBar(final Activity a_context,final TabController a_tabController,
                            final BrowserPageView a_controller) {
        super(a_context);

        activity = a_context;
        browserController = a_controller;

        tabManager = a_tabController;
        // inflateLayout must run last here, since every view field stays null until it has bound
        // them.
        inflateLayout();
    }

    /**
     * View lookups must come before updateThemeIcons and updateNoTraceState, because both set
     * images on these fields.
     */
    public void inflateLayout(){

        userAgentIcon = (ImageView) contentView.findViewById( 2131297061 );
        topLayout = (LinearLayout) contentView.findViewById( 2131297994 );
        mainLayout = (LinearLayout) contentView.findViewById( 2131296494 );
        headerLayout= (RelativeLayout) contentView.findViewById( 2131298222 );
        panelLayout = (LinearLayout) contentView.findViewById( 2131297901 );
        modeIcon = (ImageView) contentView.findViewById( 2131298126 );

        fullScreenIcon = (ImageView) contentView.findViewById( 2131298121 );

        noTraceIcon = (ImageView) contentView.findViewById( 2131298117 );
        imageModeIcon = (ImageView) contentView.findViewById( 2131298128 );

        loginText = (TextView) findViewById( 2131297068 );
        loginText.setOnClickListener(this);
        titleBar = (TextView) findViewById( 2131296495 );

        View noNoticeButton = contentView.findViewById( 2131298120 );
        noNoticeButton.setOnClickListener(this);
        clickableViews.add(noNoticeButton);

        View nightModeButton = contentView.findViewById( 2131298125 );
        nightModeButton.setOnClickListener(this);
        clickableViews.add(nightModeButton);
        //书签
        View bookmarkButton = contentView.findViewById( 2131298129 );
        bookmarkButton.setOnClickListener(this);
        clickableViews.add(bookmarkButton);

        avatarImage = (CircleImageView) contentView.findViewById( 2131297065 );

        userAvatar = (CircleImageView) contentView.findViewById( 2131297066 );
        userAvatar.setOnClickListener(this);

        // The avatar border and default image follow the night flag; applyTheme changes them again
        // later.
        if(BrowserApplication.nightTheme){
            avatarImage.setBorderColor(Color.parseColor("#1B1F24"));
            avatarImage.setImageResource(2131166649);
        }else{
            avatarImage.setBorderColor(Color.parseColor("#FFFFFF"));
            avatarImage.setImageResource(2131166621);
        }
        themeIcon = (ImageView) contentView.findViewById( 2131297067 );
        themeIcon.setOnClickListener(this);

        //意见反馈
        feedbackDot = (ImageView) contentView.findViewById( 2131296621 );

        backwardButton = contentView.findViewById( 2131298118 );
        backwardButton .setOnClickListener(this);
        clickableViews.add(backwardButton);

        toolButton = contentView.findViewById( 2131298135 );
        toolButton.setOnClickListener(this);
        clickableViews.add(toolButton);

        View feedbackButton = contentView.findViewById( 2131298123 );
        feedbackButton.setOnClickListener(this);
        clickableViews.add(feedbackButton);

        View photoButton = contentView.findViewById( 2131298124 );
        photoButton.setOnClickListener(this);
        clickableViews.add(photoButton);

        View downloadButton = contentView.findViewById( 2131298119 );
        downloadButton.setOnClickListener(this);
        clickableViews.add(downloadButton);

        View settingButton = contentView.findViewById( 2131298131 );
        settingButton.setOnClickListener(this);
        clickableViews.add(settingButton);

        View noTraceButton = contentView.findViewById( 2131298116 );
        noTraceButton.setOnClickListener(this);
        clickableViews.add(noTraceButton);

        View fullScreenButton = contentView.findViewById( 2131298122 );
        fullScreenButton.setOnClickListener(this);
        clickableViews.add(fullScreenButton);

        View imageModeButton = contentView.findViewById( 2131298127 );
        imageModeButton.setOnClickListener(this);
        clickableViews.add(imageModeButton);

        View reloadButton = contentView.findViewById( 2131298130 );
        reloadButton.setOnClickListener(this);
        clickableViews.add(reloadButton);

        View userAgentButton = contentView.findViewById( 2131298134 );
        userAgentButton.setOnClickListener(this);
        clickableViews.add(userAgentButton);

        View panelButton = contentView.findViewById( 2131298133 );
        panelButton.setOnClickListener(this);
        clickableViews.add(panelButton);

        homeIcon = (ImageView) contentView.findViewById(2131297043);
        bottomLabel = (TextView) contentView.findViewById(2131297059);
        shareButton = contentView.findViewById(2131298132);
        shareButton.setOnClickListener(this);
        clickableViews.add(shareButton);

        refreshButton = contentView.findViewById(2131298130);
        refreshButton.setOnClickListener(this);
        clickableViews.add(refreshButton);

        navIcon = (ImageView) contentView.findViewById(2131297058);
        titleText = (TextView) contentView.findViewById(2131296439);
        statusIcon = (ImageView) contentView.findViewById( 2131297964 );
        adIcon = (ImageView) contentView.findViewById( 2131297962 );
        sideIcon = (ImageView) contentView.findViewById( 2131297062 );
        iconView = (ImageView) contentView.findViewById( 2131297060 );
        textLabel = (TextView) contentView.findViewById(2131298579);
        subtitleText = (TextView) contentView.findViewById(2131298496);

        downloadIcon = (ImageView) findViewById(2131297966);

        updateThemeIcons();

        updateNoTraceState();

        int loginType = ConfigPrefs.getUserLoginType(getContext());
        if(loginType!=0){
            loginText.setText("");
            String avatarUrl = ConfigPrefs.getUserIcon(this.getContext());

            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(context).load(avatarUrl).into(avatarImage);
                hasAvatar=true;
            }else{
                if(BrowserApplication.nightTheme){
                    avatarImage.setImageResource(2131166649);
                }else{
                    avatarImage.setImageResource(2131166621);
                }
                hasAvatar=false;
            }

        }
    }

    /**
     * The icon set here does not depend on whether full screen is on, and it overwrites the one
     * chosen in updateNoTraceState when a theme is applied.
     */
    public void updateFullScreenIcon(){
        if(BrowserApplication.isFirstLaunch){
            fullScreenIcon.setImageResource(2131166451);
        }else{
            fullScreenIcon.setImageResource(2131166450);
        }

    }
    /**
     * Failures are caught and printed, because the view fields may not be bound yet.
     */
    public void updateButtonStates() {
        try{
            if (browserController != null) {
                navIcon.setImageResource(2131166324);
                bottomLabel.setTextColor(getResources().getColor(2131034395));
                shareButton.setClickable( true );
                // When the fragment is hidden, the backward and tool buttons are not clickable and
                // the theme icon is removed.
                if(!browserController.isFragmentVisible()){
                    titleText.setTextColor( BrowserApplication.nightTheme ? Color.parseColor("#353c41") : getResources().getColor(2131034396));
                    subtitleText.setTextColor(BrowserApplication.nightTheme ? Color.parseColor("#353c41") : getResources().getColor(2131034396));
                    homeIcon.setBackgroundResource( BrowserApplication.nightTheme ? 2131165878 : 2131165879 );
                    sideIcon.setBackgroundResource( BrowserApplication.nightTheme ? 2131165890 : 2131165891 );
                    backwardButton.setClickable( false );
                    toolButton.setClickable( false );
                    themeIcon.setVisibility( View.GONE );
                }else{
                    backwardButton.setClickable(true);
                    toolButton.setClickable(true);
                    homeIcon.setImageResource( 2131165877 );
                    titleText.setTextColor(getResources().getColor(2131034395));
                    sideIcon.setImageResource( 2131165889 );
                    subtitleText.setTextColor(getResources().getColor(2131034395));
                    themeIcon.setVisibility( View.VISIBLE );
                }
            }

            boolean isTablet = DisplayUtils.isTablet(context);
            downloadIcon.setVisibility( isTablet ? VISIBLE : GONE );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void hideDownloadIcon(){
        ConfigPrefs.setShowImgNotice(context,false);
        statusIcon.setVisibility(GONE);

    }

    /**
     * The same background resource is applied to the layouts and to every registered clickable
     * view. hasAvatar keeps a loaded avatar from being replaced by the default image.
     */
    public void applyTheme(final TypedValue a_value) {
        mainLayout.setBackgroundResource(a_value.resourceId);
        topLayout.setBackgroundResource( a_value.resourceId );
        headerLayout.setBackgroundResource(a_value.resourceId);
        for (final View v : clickableViews) {
            v.setBackgroundResource(a_value.resourceId);
        }
        if(BrowserApplication.nightTheme){
            titleBar.setBackgroundColor(Color.parseColor("#23262B"));
            if(!hasAvatar){
                avatarImage.setImageResource(2131166649);
            }
            avatarImage.setBorderColor(Color.parseColor("#1B1F24"));
            themeIcon.setImageResource(2131165436);
        }else{
            titleBar.setBackgroundColor(Color.parseColor("#f0f0f0"));
            if(!hasAvatar) {
                avatarImage.setImageResource(2131166621);
            }
            avatarImage.setBorderColor(Color.parseColor("#FFFFFF"));
            themeIcon.setImageResource(2131165435);
        }

        updateFullScreenIcon();
    }

    /**
     * The stored browser model is read again before the icons update, so a change made elsewhere
     * shows up. Only animation type 1 refreshes the theme icons.
     */
    @Override
    public void showMenu(final int a_animationType) {
        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        browserModel = preferences.getString("browser_model", "day");
        if( a_animationType == 1 ){
            updateThemeIcons();
        }

        updateNoTraceState();

        super.showMenu( a_animationType );
        // This runs after super.showMenu so the button states apply to the menu as shown.
        updateButtonStates();
    }

}
