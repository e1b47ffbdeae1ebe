/*
 * Builds the browser's main pop-up menu on top of BaseMoreMenuBar and carries out whatever each
 * menu button asks for. The constructor stores the activity, tab manager and page controller, then
 * inflateLayout looks up every view, registers this object as click listener and paints the
 * initial icons from stored preferences. showMenu re-reads the day/night model and the no-trace
 * flag before the base class shows the menu, and it refreshes button states afterwards. onClick
 * dispatches on the view id, changes preferences or static BrowserApplication flags, starts
 * activities or acts on the current tab, and most branches end by closing the menu. Shared state
 * lives in default SharedPreferences, ConfigPrefs, AppPrefs and the static incognito and adIcon
 * fields.
 */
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

    /**
     * Every button that gets this class as click listener and a themed background. applyTheme
     * walks this list to restyle them all at once.
     */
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
    /**
     * Static so the static updateAdVisibility can reach it. It holds the view from the most
     * recently inflated menu, and it is null until a menu has been constructed, in which case
     * updateAdVisibility throws NullPointerException.
     */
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

    /**
     * Default SharedPreferences. inflateLayout assigns it through updateNoTraceState, so it is
     * non-null by the time onClick runs, and showMenu reassigns it.
     */
    private SharedPreferences preferences;

    /**
     * Holds "day" or "night", read from the "browser_model" preference in showMenu with "day" as
     * the default. It is still null during construction, so the first updateThemeIcons leaves
     * modeIcon unchanged.
     */
    private String browserModel;
    private ImageView downloadIcon;
    /**
     * In-memory copy of the "noCacheOpen" preference. updateNoTraceState reloads it from storage,
     * so the stored value wins over any direct assignment.
     */
    public static boolean incognito;
    /**
     * True once Glide was asked to load a non-empty avatar URL. applyTheme checks it so a theme
     * change does not overwrite a loaded avatar with the default picture.
     */
    private boolean hasAvatar = false;
    /**
     * Paints the user-agent icon from ConfigPrefs.getUaStatus, where 1 selects the mobile icon and
     * any other value selects the desktop icon. With flag false it only refreshes the icon. With
     * flag true the status has just been toggled, so it also shows a toast, applies the matching
     * user agent to the current tab when that tab is not blank, navigates or reloads, and reports
     * a click event. Any exception is caught and printed.
     */
    private void setUserAgentImage(boolean flag) {
        try{
            Context ctx = context;
            if( ConfigPrefs.getUaStatus(ctx) == 1){
                userAgentIcon.setImageResource(R.drawable.menu_ua_mobile);
                if (flag){
                    Toast.makeText(context,"UA已切换为手机版",Toast.LENGTH_LONG)
                            .show();
                    // Blank pages keep their settings untouched. Only a loaded page gets the new
                    // user-agent string and a reload.
                    if (!browserController.getCurrentTab().isBlankPage()) {
                        browserController.getCurrentTab().webView.getSettings()
                                .setUserAgentString(WebUtils.getUserAgent(context));
                        browserController.getCurrentTab().reload();
                    }
                    DisplayUtils.reportEvent("click_phone_ua");
                }
            }else{
                userAgentIcon.setImageResource(BrowserApplication.nightTheme ? R.drawable.menu_ua_desktop_night : R.drawable.menu_ua_desktop);
                if (flag){
                    Toast.makeText(context,"UA已切换为电脑版",Toast.LENGTH_LONG)
                            .show();
                    if (!browserController.getCurrentTab().isBlankPage()) {
                        browserController.getCurrentTab().webView.getSettings()
                                .setUserAgentString(WebUtils.getPcUserAgent(context));
                        String pageUrl = browserController.getCurrentTab().webView.getUrl();
                        // The match is case-insensitive. A URL starting with the fixed wap prefix
                        // is rewritten to the disk prefix, and the list-view query is appended
                        // unless the URL already ends with "&vmode=list".
                        Pattern wapPattern = Pattern.compile( "https://pan.baidu.com/wap/", Pattern.CASE_INSENSITIVE);
                        Matcher wapMatcher = wapPattern.matcher(pageUrl);
                        String desktopUrl;
                        if(wapMatcher.find()){
                            desktopUrl = pageUrl.replaceAll("(?i)" + "https://pan.baidu.com/wap/","https://pan.baidu.com/disk/");
                            if (!desktopUrl.toLowerCase().endsWith("&vmode=list")) {
                                // Example: a URL that is exactly the wap prefix becomes the disk
                                // prefix followed by "all?path=%2F&vmode=list".
                                desktopUrl = desktopUrl + "all?path=%2F&vmode=list";
                            }

                            // The rewritten URL is spliced into a single-quoted JavaScript
                            // literal, so it goes through escapeJsString first. location.replace
                            // loads the desktop page and replaces the current history entry.
                            browserController.getCurrentTab().webView.evaluateJs(
                                    "location.replace('"+escapeJsString(desktopUrl)+"')");
                        }else{
                            browserController.getCurrentTab().reload();
                        }
                        // The URL is read again after the navigation call. Only values starting
                        // with "http" are URL-encoded as UTF-8 and sent as a GET query parameter
                        // to the backend logging service. An encoding failure lands in the outer
                        // catch.
                        pageUrl = browserController.getCurrentTab().getUrl();
                        if (!TextUtils.isEmpty(pageUrl)&&pageUrl.startsWith("http")){
                            pageUrl = URLEncoder.encode(pageUrl,"UTF-8");
                            pageUrl = "https://service.browser-backend.example/service/addurlchangepclog?url="+pageUrl;
                            HttpClient2.get(context, pageUrl, null);
                        }
                    }
                    // Two different events are reported, depending on whether an animation is
                    // currently attached to the icon.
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
        fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_off);
        // Called with true here and with false in enterFullScreen, so the two calls act as a pair.
        browserController.clearPanelOffset( true );
        FloatWindow.removeFloatView(browserController.activity);
        BrowserApplication.isFullscreen = false;
        browserController.hideWebController();
        browserController.hidePageProgress();
        BrowserApplication.isDownloadEnabled = false;
        Toast.makeText( activity, "全屏模式已关闭", Toast.LENGTH_SHORT).show();
        ConfigPrefs.setFullscreen(activity,false);
        ConfigPrefs.setFullX(activity,-1);
        ConfigPrefs.setFullY(activity,-1);
    }

    /**
     * Starts the user centre with extra "from" = 10 and request code 1070, so the result comes
     * back to the page controller's activity.
     */
    private void openUserCentre() {
        Intent intent = new Intent(context,UserCentreActivity.class);
        intent.putExtra("from",10);
        browserController.activity.startActivityForResult(intent, 1070);
    }

    /**
     * Reads the stored download-notice flag and shows or hides the shared adIcon to match.
     */
    public static void updateAdVisibility(Context ctx) {
        boolean show = ConfigPrefs.getShowDownloadNotice(ctx);
        adIcon.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * index goes into the "position" extra for BookmarkHistoryActivity. context is cast to
     * BrowserActivity, so a menu built on any other context throws ClassCastException here.
     */
    private void openBookmarks(final int index) {
        final Intent startBookmarks = new Intent();
        startBookmarks.putExtra("position", index);
        startBookmarks.setClass(context, BookmarkHistoryActivity.class);

        ((BrowserActivity) context).startActivityForResult(startBookmarks, 0);

    }

    /**
     * "-1" means images are shown, which gives the off icon. Any other stored value gives the on
     * icon. Only the day-theme drawables are used here, while updateThemeIcons picks the night
     * variants.
     */
    private void updateImageModeIcon(){
        Context ctx = context;
        String imageShowType = AppPrefs.getImageShowType(ctx);
        if( "-1".equals(imageShowType) ){
            imageModeIcon.setImageResource(R.drawable.menu_no_image_off);
        }else{
            imageModeIcon.setImageResource(R.drawable.menu_no_image_on);
        }
    }
    /**
     * Full icon refresh: notice dots first, then the day/night mode icon, the image-mode icon in
     * the current theme, and finally the user-agent icon without toggling it.
     */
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

        // Only "day" and "night" set an icon. A null or other model leaves modeIcon as it was.
        if ("night".equals(browserModel)){
            modeIcon.setImageResource(R.drawable.menu_mode_night);
        }else if ("day".equals(browserModel)){
            modeIcon.setImageResource(R.drawable.menu_mode_day);
        }
        if (hideImageState){
            if(BrowserApplication.nightTheme){
                imageModeIcon.setImageResource(R.drawable.menu_no_image_on_night);
            }else{
                imageModeIcon.setImageResource(R.drawable.menu_no_image_on);
            }

        }else{
            if(BrowserApplication.nightTheme){
                imageModeIcon.setImageResource(R.drawable.menu_no_image_off_night);
            }else{
                imageModeIcon.setImageResource(R.drawable.menu_no_image_off);
            }

        }

        setUserAgentImage(false);

    }

    /**
     * Kept in a field because the dialog's own click listener must dismiss it. The field is
     * assigned before show(), so it is set by the time any click arrives.
     */
    private ImageModeDialog imageModeDialog;
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.menu_no_trace_button:
                if(incognito){
                    noTraceIcon.setImageResource(R.drawable.menu_no_trace_off);
                    incognito = false;
                    Toast.makeText(context,"无痕浏览已关闭",Toast.LENGTH_LONG)
                            .show();
                    // commit() writes synchronously, so the updateNoTraceState call below reads
                    // back the value just stored. That call then replaces the icon set here with
                    // the themed one.
                    preferences.edit().putBoolean("noCacheOpen", incognito).commit();
                    BottomBar.noCacheView.setVisibility(View.GONE);
                }else{
                    noTraceIcon.setImageResource(R.drawable.menu_no_trace_on);
                    incognito = true;
                    Toast.makeText(context,"无痕浏览已开启",Toast.LENGTH_LONG)
                            .show();
                    preferences.edit().putBoolean("noCacheOpen", incognito).commit();
                    BottomBar.noCacheView.setVisibility(View.VISIBLE);
                }
                updateNoTraceState();
                break;
            case R.id.menu_image_mode_button: {
                Context ctx = context;
                String imageShowType = AppPrefs.getImageShowType(ctx);
                if( "-1".equals(imageShowType)){

                    // Images are currently shown, so a style-1 chooser opens. Its two choices
                    // store "1" (images on Wi-Fi only) or "2" (no images), and its cancel choice
                    // only dismisses.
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
                    // Any non "-1" mode is switched straight back to showing images, with no
                    // dialog.
                    AppPrefs.saveImageShowType(ctx,"-1");
                }
                // This runs right after show(), before the user picks anything; a choice made in
                // the dialog refreshes the icon again.
                updateImageModeIcon();

                break;
            }

                case R.id.menu_bookmark_button:
                    openBookmarks(0);
                    break;

                case R.id.menu_panel_button:

                    // The tool button is hidden while ad blocking is enabled. Either way, the main
                    // grid is swapped for the panel, and the return keeps the menu open on the
                    // panel.
                    if (BrowserApplication.isAdblockEnabled) {
                        toolButton.setVisibility(View.INVISIBLE);
                    } else {
                        toolButton.setVisibility(View.VISIBLE);
                    }
                    mainLayout.setVisibility(View.INVISIBLE);
                    panelLayout.setVisibility(View.VISIBLE);
                    return;

                case R.id.menu_photo_button: {
                    // The image notice is cleared before the storage check, so it is dismissed
                    // even if the activity does not start.
                    hideDownloadIcon();
                    if (!StorageUtils.isStorageReady()) {
                        Toast.makeText(context, context.getString(R.string.storage_or_network_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(context, PhotoActivity.class);
                    WebUtils.startActivitySafely(context,intent);

                    break;
                }

                case R.id.menu_reload_button:
                    browserController.getCurrentTab().reload();
                    // Runs after the reload is requested on the current tab.
                    tabManager.exitBook(false);

                    break;

                case R.id.menu_full_screen_button:
                    // During first launch the button does nothing and the menu stays open.
                    if( BrowserApplication.isFirstLaunch ){
                        return;
                    }

                    // Three cases. With no float view, not in full screen and a blank page, only
                    // the flag, icon and stored setting change. With a loaded page,
                    // enterFullScreen adds the float view. Anything else, including a second press
                    // after either path set isFullscreen, exits full screen.
                    if( !FloatWindow.isAdded() && !BrowserApplication.isFullscreen && tabManager.getCurrentTab().isBlankPage() ) {
                        BrowserApplication.isFullscreen = true;
                        if( BrowserApplication.nightTheme ){
                            fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_on_night);
                        }else{
                            fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_on);
                        }

                        Toast.makeText( activity, "全屏模式已开启", Toast.LENGTH_SHORT ).show();
                        ConfigPrefs.setFullscreen(activity,true);
                    }else if( !FloatWindow.isAdded() && !BrowserApplication.isFullscreen && !tabManager.getCurrentTab().isBlankPage() ){
                        enterFullScreen();
                    }else{
                        exitFullScreen();
                    }
                    break;

                case R.id.menu_feedback_button: {
                    // Falls back to an empty URL when there is no tab manager or current tab.
                    String url = "";
                    if (tabManager != null && tabManager.getCurrentTab() != null) {
                        url = tabManager.getCurrentTab().getUrl();
                    }
                    Intent intentFeed = new Intent(context, FeedbackActivity.class);
                    intentFeed.putExtra("recentlyurl", url);
                    // Clearing isUmengReady keeps the feedback dot hidden on later calls to
                    // updateViewVisibility.
                    feedbackDot.setVisibility(GONE);
                    BrowserApplication.isUmengReady = false;
                    WebUtils.startActivitySafely(context,intentFeed);

                    break;
                }

                case R.id.menu_download_button: {
                    // The download notice is switched off before the storage check, so it clears
                    // even when the download manager cannot be opened.
                    ConfigPrefs.setShowDownloadNotice(activity,false);
                    DisplayUtils.reportEvent("点击进入下载界面");
                    if (!StorageUtils.isStorageReady()) {
                        Toast.makeText(context, context.getString(R.string.storage_or_network_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    Intent intent = new Intent();
                    intent.setClass(context, DownloadManagerActivity.class);
                    WebUtils.startActivitySafely(context,intent);

                    break;
                }

                case R.id.menu_setting_button: {
                    String url = "";
                    if (tabManager != null && tabManager.getCurrentTab() != null) {
                        url = tabManager.getCurrentTab().getUrl();
                    }
                    Intent intentSetting = new Intent();
                    intentSetting.setClass(browserController.activity, SettingActivity.class);
                    intentSetting.putExtra("recentlyurl", url);
                    // Request code 88 routes the settings result back to the page controller's
                    // activity.
                    browserController.activity.startActivityForResult(intentSetting, 88);
                    break;
                }

                case R.id.menu_login_text:
                case R.id.menu_user_avatar:
                   openUserCentre();
                    break;
                case R.id.menu_night_mode_button:
                // Only the values "day" and "night" toggle. Any other stored model leaves the
                // preference unchanged but is still passed to applyThemeMode.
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
                // Receives the model after any toggle. updateNoTraceState then repaints the
                // theme-dependent icons, and the CallbackHub listener is told to toggle.
                browserController.applyThemeMode(browserModel);

                updateNoTraceState();
                CallbackHub.getInstance().getListener().toggle();
                break;

            case R.id.menu_backward_button:
                // Only acts while the page controller reports its fragment as visible. Otherwise
                // the menu just closes.
                if( browserController.isFragmentVisible() ){
                    browserController.showUrlInput();
                }
                break;
            case R.id.menu_no_notice_button: {
                Context ctx = context;
                // When the no-notice setting is true, an exit dialog is shown. Otherwise the
                // session is saved and the browser exits straight away.
                if(ConfigPrefs.getNoNotice(ctx) ){
                    browserController.showExitDialog();
                }
                else{
                    ErrorReporter.saveSession(ctx);
                    tabManager.exitBrowser();
                }
                break;
            }

            case R.id.menu_share_button:

                // Sharing needs the static wxApi. Without it the button only closes the menu.
                // Failures while capturing or exporting the page are printed and swallowed.
                if( BrowserActivity.wxApi != null) {
                    try {
                        String title = tabManager.getCurrentTab().getTitle();
                        String url = tabManager.getCurrentTab().getOriginalUrl();
                        Bitmap bitmap = ToastUtil.captureWebView(activity, tabManager.getCurrentTab().getWebView());
                        ContentExporter.exportPage(activity, title, url, bitmap, BrowserActivity.wxApi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;

                case R.id.menu_tool_button:
                    tabManager.showFindBar();
                    break;
                case R.id.menu_user_agent_button: {
                    //UA切换
                    Context ctx = context;
                    // Status 1 becomes 2 and any other value becomes 1. setUserAgentImage(true)
                    // then applies the new status to the current tab.
                    ConfigPrefs.setUaStatus(ctx, ConfigPrefs.getUaStatus(ctx) == 1 ? 2 : 1);
                    setUserAgentImage(true);
                    break;
                }
                case R.id.menu_theme_icon: {
                    BrowserWebView webview = tabManager.getCurrentTab().getWebView();
                    if (webview != null) {
                        // Calls the page-side toApp.uploadAdInfo with two zeros, the page's user
                        // agent and its URL. A tab without a web view is skipped.
                        webview.evaluateJs( "toApp.uploadAdInfo(0, 0, navigator.userAgent, document.URL);" );
                    }
                    break;
                }
                default:
                    break;

            }
        // Closes the menu for every branch that reaches the end of the switch, including unknown
        // ids.
        closeMenuQuickly();
        }

    private ImageView userAgentIcon;

    /**
     * Each notice view is null-checked and follows its stored flag or
     * BrowserApplication.isUmengReady. The method returns early without a context, and it asks the
     * page controller to refresh the bottom bar icons last.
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

        browserController.updateBottomBarIcons();

    }
    /**
     * menuOpen is kept by the base class.
     */
    public boolean isMenuShowing() {
        return menuOpen;
    }

    /**
     * A login type of 0 means no user, which shows the login prompt and the default avatar.
     * Otherwise the text is cleared and a non-empty icon URL is loaded with Glide. Both themes
     * load the URL the same way and differ only in the default picture.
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
                    avatarImage.setImageResource(R.drawable.menu_avatar_default_night);
                    hasAvatar=false;
                }
            }else{
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    Glide.with(context).load(avatarUrl).into(avatarImage);
                    hasAvatar=true;
                }else{
                    avatarImage.setImageResource(R.drawable.menu_avatar_default);
                    hasAvatar=false;
                }
            }

        } else {
            loginText.setText("立即登录");

            if(BrowserApplication.nightTheme) {
                avatarImage.setImageResource(R.drawable.menu_avatar_default_night);
            }else{
                avatarImage.setImageResource(R.drawable.menu_avatar_default);
            }
            hasAvatar=false;
        }

    }

    /**
     * The full-screen path for a loaded page. It disables ad blocking, adds the float view, sets
     * isFullscreen and saves the full-screen flag.
     */
    public void enterFullScreen() {
        // This call, and the isFullscreen flag set below, are undone by exitFullScreen.
        browserController.clearPanelOffset( false );
        FloatWindow.addFloatView(browserController.activity);
        browserController.resetScrollAndHideBottomBar();
        BrowserApplication.isFullscreen = true;
        fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_on);
        Toast.makeText( activity, "全屏模式已开启", Toast.LENGTH_SHORT ).show();
        ConfigPrefs.setFullscreen(activity,true);
    }

    /**
     * Reloads preferences and incognito from storage, then paints the no-trace, full-screen and
     * theme icons for the current theme and flags.
     */
    public void updateNoTraceState(){
        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        incognito = preferences.getBoolean("noCacheOpen", false);

        if(BrowserApplication.nightTheme){
            if(incognito){
                noTraceIcon.setImageResource(R.drawable.menu_no_trace_on_night);
            }else{
                noTraceIcon.setImageResource(R.drawable.menu_no_trace_off_night);
            }

            if( BrowserApplication.isFullscreen ){
                fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_on_night);
            }else{
                fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_off_night);
            }
            themeIcon.setImageResource(R.drawable.menu_theme_night);
        }else{
            themeIcon.setImageResource(R.drawable.menu_theme_day);
            if(incognito){
                noTraceIcon.setImageResource(R.drawable.menu_no_trace_on);
            }else{
                noTraceIcon.setImageResource(R.drawable.menu_no_trace_off);
            }

            if( BrowserApplication.isFullscreen ){
                fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_on);
            }else{
                fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_off);
            }
        }
    }
    /**
     * The activity, controller and tab manager are assigned before inflateLayout because its icon
     * refresh reaches browserController through updateViewVisibility.
     */
    public BottomMoreMenuBar(final Activity a_context,final TabController a_tabController,
                            final BrowserPageView a_controller) {
        super(a_context);

        activity = a_context;
        browserController = a_controller;

        tabManager = a_tabController;
        inflateLayout();
    }

    /**
     * Looks up the views from the base class's contentView, except loginText, titleBar and
     * downloadIcon, which are found through this view. Each button is wired to onClick and
     * collected for theming, then the icons and avatar are painted.
     */
    public void inflateLayout(){

        userAgentIcon = contentView.findViewById( R.id.menu_user_agent_icon );
        topLayout = contentView.findViewById( R.id.menu_top_layout );
        mainLayout = contentView.findViewById( R.id.menu_btnview );
        headerLayout= contentView.findViewById( R.id.menu_header_layout );
        panelLayout = contentView.findViewById( R.id.menu_panel_group );
        modeIcon = contentView.findViewById( R.id.menu_mode_icon );

        fullScreenIcon = contentView.findViewById( R.id.menu_full_screen_icon );

        noTraceIcon = contentView.findViewById( R.id.menu_no_trace_icon );
        imageModeIcon = contentView.findViewById( R.id.menu_image_mode_icon );

        loginText = findViewById( R.id.menu_login_text );
        loginText.setOnClickListener(this);
        titleBar = findViewById( R.id.menu_title_bar );

        View noNoticeButton = contentView.findViewById( R.id.menu_no_notice_button );
        noNoticeButton.setOnClickListener(this);
        clickableViews.add(noNoticeButton);

        View nightModeButton = contentView.findViewById( R.id.menu_night_mode_button );
        nightModeButton.setOnClickListener(this);
        clickableViews.add(nightModeButton);
        //书签
        View bookmarkButton = contentView.findViewById( R.id.menu_bookmark_button );
        bookmarkButton.setOnClickListener(this);
        clickableViews.add(bookmarkButton);

        avatarImage = contentView.findViewById( R.id.menu_avatar_image );

        userAvatar = contentView.findViewById( R.id.menu_user_avatar );
        // The avatar and the theme icon get click listeners but stay out of clickableViews, so
        // applyTheme does not change their backgrounds.
        userAvatar.setOnClickListener(this);

        if(BrowserApplication.nightTheme){
            avatarImage.setBorderColor(Color.parseColor("#1B1F24"));
            avatarImage.setImageResource(R.drawable.menu_avatar_default_night);
        }else{
            avatarImage.setBorderColor(Color.parseColor("#FFFFFF"));
            avatarImage.setImageResource(R.drawable.menu_avatar_default);
        }
        themeIcon = contentView.findViewById( R.id.menu_theme_icon );
        themeIcon.setOnClickListener(this);

        //意见反馈
        feedbackDot = contentView.findViewById( R.id.menu_feedback_dot );

        backwardButton = contentView.findViewById( R.id.menu_backward_button );
        backwardButton .setOnClickListener(this);
        clickableViews.add(backwardButton);

        toolButton = contentView.findViewById( R.id.menu_tool_button );
        toolButton.setOnClickListener(this);
        clickableViews.add(toolButton);

        View feedbackButton = contentView.findViewById( R.id.menu_feedback_button );
        feedbackButton.setOnClickListener(this);
        clickableViews.add(feedbackButton);

        View photoButton = contentView.findViewById( R.id.menu_photo_button );
        photoButton.setOnClickListener(this);
        clickableViews.add(photoButton);

        View downloadButton = contentView.findViewById( R.id.menu_download_button );
        downloadButton.setOnClickListener(this);
        clickableViews.add(downloadButton);

        View settingButton = contentView.findViewById( R.id.menu_setting_button );
        settingButton.setOnClickListener(this);
        clickableViews.add(settingButton);

        View noTraceButton = contentView.findViewById( R.id.menu_no_trace_button );
        noTraceButton.setOnClickListener(this);
        clickableViews.add(noTraceButton);

        View fullScreenButton = contentView.findViewById( R.id.menu_full_screen_button );
        fullScreenButton.setOnClickListener(this);
        clickableViews.add(fullScreenButton);

        View imageModeButton = contentView.findViewById( R.id.menu_image_mode_button );
        imageModeButton.setOnClickListener(this);
        clickableViews.add(imageModeButton);

        View reloadButton = contentView.findViewById( R.id.menu_reload_button );
        reloadButton.setOnClickListener(this);
        clickableViews.add(reloadButton);

        View userAgentButton = contentView.findViewById( R.id.menu_user_agent_button );
        userAgentButton.setOnClickListener(this);
        clickableViews.add(userAgentButton);

        View panelButton = contentView.findViewById( R.id.menu_panel_button );
        panelButton.setOnClickListener(this);
        clickableViews.add(panelButton);

        homeIcon = contentView.findViewById(R.id.menu_home_icon);
        bottomLabel = contentView.findViewById(R.id.menu_bottom_label);
        shareButton = contentView.findViewById(R.id.menu_share_button);
        shareButton.setOnClickListener(this);
        clickableViews.add(shareButton);

        // This looks up the same id as reloadButton, so the same view goes into clickableViews a
        // second time and applyTheme sets its background twice.
        refreshButton = contentView.findViewById(R.id.menu_reload_button);
        refreshButton.setOnClickListener(this);
        clickableViews.add(refreshButton);

        navIcon = contentView.findViewById(R.id.menu_nav_icon);
        titleText = contentView.findViewById(R.id.menu_title_text);
        statusIcon = contentView.findViewById( R.id.menu_status_icon );
        adIcon = contentView.findViewById( R.id.menu_ad_icon );
        sideIcon = contentView.findViewById( R.id.menu_side_icon );
        iconView = contentView.findViewById( R.id.menu_icon_view );
        textLabel = contentView.findViewById(R.id.menu_text_label);
        subtitleText = contentView.findViewById(R.id.menu_subtitle_text);

        downloadIcon = findViewById(R.id.menu_download_icon);

        // Runs only after every lookup above, because it and updateNoTraceState touch modeIcon,
        // imageModeIcon, the notice views, fullScreenIcon and themeIcon.
        updateThemeIcons();

        updateNoTraceState();

        // Same avatar logic as updateUserInfo, except that a logged-out user keeps the default
        // avatar set earlier and the login text from the layout.
        int loginType = ConfigPrefs.getUserLoginType(getContext());
        if(loginType!=0){
            loginText.setText("");
            String avatarUrl = ConfigPrefs.getUserIcon(this.getContext());

            if (avatarUrl != null && !avatarUrl.isEmpty()) {
                Glide.with(context).load(avatarUrl).into(avatarImage);
                hasAvatar=true;
            }else{
                if(BrowserApplication.nightTheme){
                    avatarImage.setImageResource(R.drawable.menu_avatar_default_night);
                }else{
                    avatarImage.setImageResource(R.drawable.menu_avatar_default);
                }
                hasAvatar=false;
            }

        }
    }

    /**
     * Uses only isFirstLaunch and never isFullscreen. updateNoTraceState is what shows the on
     * state.
     */
    public void updateFullScreenIcon(){
        if(BrowserApplication.isFirstLaunch){
            fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_new);
        }else{
            fullScreenIcon.setImageResource(R.drawable.menu_fullscreen_off);
        }

    }
    /**
     * While the controller's fragment is hidden, the title texts are dimmed, the backward and tool
     * buttons stop accepting clicks and the theme icon is removed. Otherwise they are restored.
     * Exceptions are printed and swallowed.
     */
    public void updateButtonStates() {
        try{
            if (browserController != null) {
                navIcon.setImageResource(R.drawable.menu_nav_icon);
                bottomLabel.setTextColor(getResources().getColor(R.color.menu_text_color));
                shareButton.setClickable( true );
                if(!browserController.isFragmentVisible()){
                    titleText.setTextColor( BrowserApplication.nightTheme ? Color.parseColor("#353c41") : getResources().getColor(R.color.menu_text_disabled));
                    subtitleText.setTextColor(BrowserApplication.nightTheme ? Color.parseColor("#353c41") : getResources().getColor(R.color.menu_text_disabled));
                    homeIcon.setBackgroundResource( BrowserApplication.nightTheme ? R.drawable.menu_home_icon_bg_night : R.drawable.menu_home_icon_bg );
                    sideIcon.setBackgroundResource( BrowserApplication.nightTheme ? R.drawable.menu_side_icon_bg_night : R.drawable.menu_side_icon_bg );
                    backwardButton.setClickable( false );
                    toolButton.setClickable( false );
                    themeIcon.setVisibility( View.GONE );
                }else{
                    backwardButton.setClickable(true);
                    toolButton.setClickable(true);
                    homeIcon.setImageResource( R.drawable.menu_home_icon );
                    titleText.setTextColor(getResources().getColor(R.color.menu_text_color));
                    sideIcon.setImageResource( R.drawable.menu_side_icon );
                    subtitleText.setTextColor(getResources().getColor(R.color.menu_text_color));
                    themeIcon.setVisibility( View.VISIBLE );
                }
            }

            boolean isTablet = DisplayUtils.isTablet(context);
            // downloadIcon is visible only on tablets.
            downloadIcon.setVisibility( isTablet ? VISIBLE : GONE );
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears the stored image notice and hides statusIcon, which updateViewVisibility ties to that
     * same flag.
     */
    public void hideDownloadIcon(){
        ConfigPrefs.setShowImgNotice(context,false);
        statusIcon.setVisibility(GONE);

    }

    /**
     * The theme's resource id becomes the background of the three layouts and of every collected
     * button. The title bar colour, avatar border, default avatar (unless one was loaded) and
     * theme icon then follow nightTheme.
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
                avatarImage.setImageResource(R.drawable.menu_avatar_default_night);
            }
            avatarImage.setBorderColor(Color.parseColor("#1B1F24"));
            themeIcon.setImageResource(R.drawable.menu_theme_night);
        }else{
            titleBar.setBackgroundColor(Color.parseColor("#f0f0f0"));
            if(!hasAvatar) {
                avatarImage.setImageResource(R.drawable.menu_avatar_default);
            }
            avatarImage.setBorderColor(Color.parseColor("#FFFFFF"));
            themeIcon.setImageResource(R.drawable.menu_theme_day);
        }

        updateFullScreenIcon();
    }

    @Override
    public void showMenu(final int a_animationType) {
        preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Re-read on every show, so a model changed elsewhere is picked up before any icon is
        // painted.
        browserModel = preferences.getString("browser_model", "day");
        // Only animation type 1 triggers the full icon refresh. The no-trace and full-screen icons
        // are refreshed on every show.
        if( a_animationType == 1 ){
            updateThemeIcons();
        }

        updateNoTraceState();

        super.showMenu( a_animationType );
        // Runs after the base class shows the menu, so the button states reflect the controller's
        // state at that moment.
        updateButtonStates();
    }

}
