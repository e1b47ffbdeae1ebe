/*
 * Drives the browser's bottom-bar menu and the screens it opens, then checks the effects through
 * preferences, toasts, WebView settings, started intents and the record table. The menu helper
 * opens the menu and clicks an entry, switching to the second panel when the entry is not on the
 * first one. Screens the browser starts for result are run through run.start, and their result
 * code and intent are handed back with receiveResult, as the system would do. Some tests restart
 * the app through the splash screen to check what survives a relaunch. Fake servers are set up
 * through the rule's server data or a local HttpServer.
 */
package com.tormetra.ebrowser.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.RadioButton;

import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.SettingActivity;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.publiccode.util.WebUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuAndSettingsTest {
    @Rule
    public final AppRun run = new AppRun();

    /** Opens the menu from the bottom bar and clicks one of its entries (opening "更多" for the second panel's). */
    private static void menu(BrowserActivity browser, int entry) throws Exception {
        browser.findViewById(R.id.title_bar_container).performClick();
        AppRun.settle(400);
        // An entry not shown on the first panel needs the "更多" button. The assertion after it then
        // catches an id that is on neither panel.
        if (!browser.findViewById(entry).isShown()) {
            AppRun.find(browser.getWindow().getDecorView(), "更多").performClick();
        }
        assertTrue(browser.findViewById(entry).isShown());
        browser.findViewById(entry).performClick();
        AppRun.settle(400);
    }

    private static Tab tab(BrowserActivity browser) throws Exception {
        return AppRun.controller(browser).getTabManager().getSelectedTab();
    }

    /** The top view of the activity content, where the night mask lies. */
    private static View topOfContent(BrowserActivity browser) {
        ViewGroup content = browser.findViewById(android.R.id.content);
        // The last child of the content view is drawn above its siblings.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private static int themeValue(android.content.res.Resources.Theme theme) {
        // Resolves menuRowBackground in the theme, following references.
        TypedValue value = new TypedValue();
        theme.resolveAttribute(R.attr.menuRowBackground, value, true);
        // Returns the resource id when the attribute is a reference and the raw data otherwise, so
        // one int can compare two themes.
        return value.resourceId != 0 ? value.resourceId : value.data;
    }

    @Test
    public void nightModeFlipsThePreferenceTheThemeAndDimsThePage() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(browser);
        android.content.res.Resources.Theme night = browser.getResources().newTheme();
        night.applyStyle(R.style.MainTheme_bt_night, true);
        android.content.res.Resources.Theme day = browser.getResources().newTheme();
        day.applyStyle(R.style.MainTheme, true);
        // The day and night themes must differ in this attribute, or the theme comparisons below
        // would prove nothing.
        assertTrue(themeValue(day) != themeValue(night));

        menu(browser, R.id.menu_night_mode_button);
        // The mode is stored under browser_model, and the static flag on BrowserApplication
        // changes with it.
        assertEquals("night", prefs.getString("browser_model", null));
        assertTrue(BrowserApplication.isNightMode);
        assertEquals(themeValue(night), themeValue(browser.getTheme()));
        View mask = topOfContent(browser);
        assertEquals(View.VISIBLE, mask.getVisibility());
        // The mask must be visible and carry exactly this background color.
        assertEquals(0xa9000000, ((ColorDrawable) mask.getBackground()).getColor());

        // closed and launched again, the browser comes up in night mode with the page dimmed
        run.last.pause().stop().destroy();
        // This uses the rule's relaunch, not the private relaunch defined further down in this
        // class.
        browser = run.relaunch();
        mask = topOfContent(browser);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertEquals(0xa9000000, ((ColorDrawable) mask.getBackground()).getColor());

        menu(browser, R.id.menu_night_mode_button);
        assertEquals("day", prefs.getString("browser_model", null));
        assertFalse(BrowserApplication.isNightMode);
        assertEquals(themeValue(day), themeValue(browser.getTheme()));
        // The same mask view found after the relaunch goes to GONE when night mode is switched
        // off.
        assertEquals(View.GONE, mask.getVisibility());
    }

    /** The web engine finishing the tab's page under the given title (Robolectric's WebView has no engine). */
    private static void finishPage(Tab tab, String title) {
        // Both callbacks go through the clients the browser installed: first the title, then the
        // page-finished event with the URL the WebView last loaded.
        android.webkit.WebView view = tab.getWebView();
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    private static int historyRows(String url) {
        // Counts record rows with type 1 and this exact URL. The URL is bound as a query argument,
        // and the cursor is closed by try-with-resources.
        try (android.database.Cursor c = com.tormetra.ebrowser.database.DatabaseManager.getInstance().getDatabase()
                .rawQuery("SELECT * FROM record WHERE type=1 AND url=?", new String[]{url})) {
            return c.getCount();
        }
    }

    @Test
    public void theMenuOpensOnItsFirstPanelAfterMoreWasShown() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        View menuButton = browser.findViewById(R.id.title_bar_container);
        menuButton.performClick();
        AppRun.settle(400);
        // Switches to the second panel, where the feedback entry is.
        AppRun.find(browser.getWindow().getDecorView(), "更多").performClick();
        assertTrue(browser.findViewById(R.id.menu_feedback_button).isShown());
        // The back key closes the menu, so the next tap on the menu button must show the first
        // panel again.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.settle(400);
        menuButton.performClick();
        AppRun.settle(400);
        assertTrue(browser.findViewById(R.id.menu_setting_button).isShown());
        assertFalse(browser.findViewById(R.id.menu_feedback_button).isShown());
    }

    @Test
    public void incognitoIsStoredToldAndKeepsPagesOutOfTheHistory() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        menu(browser, R.id.menu_no_trace_button);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(browser).getBoolean("noCacheOpen", true));
        assertEquals("无痕浏览已开启", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.no_cache_status).getVisibility());
        String page = run.server.baseUrl() + "/site/news";
        tab(browser).loadUrl(page);
        finishPage(tab(browser), "新闻");
        // While incognito is on, a finished page adds no history row.
        assertEquals(0, historyRows(page));

        menu(browser, R.id.menu_no_trace_button);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(browser).getBoolean("noCacheOpen", true));
        assertEquals("无痕浏览已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, browser.findViewById(R.id.no_cache_status).getVisibility());
        // Once incognito is off, finishing the same page again adds exactly one row.
        finishPage(tab(browser), "新闻");
        assertEquals(1, historyRows(page));
    }

    @Test
    public void theNoImageChoicesAreStoredAndAppliedToTheWebViewOnTheNextLoad() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/news");
        WebSettings settings = tab(browser).getWebView().getSettings();
        menu(browser, R.id.menu_image_mode_button);
        AppRun.click(ShadowDialog.getLatestDialog(), "无图模式");
        // Picking the no-image choice stores the image show type as "2".
        assertEquals("2", com.tormetra.publiccode.util.AppPrefs.getImageShowType(browser));
        // The new setting reaches the WebView only through a reload, which is why every check of
        // the block flag follows one.
        menu(browser, R.id.menu_reload_button);
        assertTrue(settings.getBlockNetworkImage());

        menu(browser, R.id.menu_image_mode_button);
        // Choosing the image mode entry again turns no-image mode off, and the type goes back to
        // "-1".
        assertEquals("已关闭无图模式", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", com.tormetra.publiccode.util.AppPrefs.getImageShowType(browser));
        menu(browser, R.id.menu_reload_button);
        assertFalse(settings.getBlockNetworkImage());

        // Wi-Fi only, while the device is on mobile data
        shadowOf((android.net.ConnectivityManager) browser.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
        menu(browser, R.id.menu_image_mode_button);
        // Smart mode is stored as "1", and with no Wi-Fi network present it blocks network images
        // after the reload.
        AppRun.click(ShadowDialog.getLatestDialog(), "智能无图（仅WiFi下显示图片）");
        assertEquals("1", com.tormetra.publiccode.util.AppPrefs.getImageShowType(browser));
        menu(browser, R.id.menu_reload_button);
        assertTrue(settings.getBlockNetworkImage());
    }

    private static View floatButton(BrowserActivity browser) {
        // Searches the views that were added through the window manager, using the shadow, and
        // returns the first FloatWindowSmallView or null.
        for (View v : ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow
                .extract(browser.getWindowManager())).getViews()) {
            if (v instanceof com.tormetra.ebrowser.view.FloatWindowSmallView) return v;
        }
        return null;
    }

    @Test
    public void fullscreenHidesTheBarsAndTheFloatingButtonBringsThemBack() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/news");
        View bottomBar = browser.findViewById(R.id.bottom_container);
        assertTrue(bottomBar.isShown());
        menu(browser, R.id.menu_full_screen_button);
        assertEquals("全屏模式已开启", ShadowToast.getTextOfLatestToast());
        assertFalse(bottomBar.isShown());
        View button = floatButton(browser);
        assertNotNull(button);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Tapping the floating button brings the bars back and hides the button, while fullscreen
        // stays on.
        button.performClick();
        AppRun.settle(300);
        assertTrue(bottomBar.isShown());
        assertEquals(View.GONE, button.getVisibility());

        menu(browser, R.id.menu_full_screen_button);
        assertEquals("全屏模式已关闭", ShadowToast.getTextOfLatestToast());
        // Turning fullscreen off removes the floating button from the window manager instead of
        // just hiding it.
        assertNull(floatButton(browser));
        assertTrue(bottomBar.isShown());
    }

    @Test
    public void theMenuSwitchesTheUserAgentAndReloads() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/news");
        WebSettings settings = tab(browser).getWebView().getSettings();
        menu(browser, R.id.menu_user_agent_button);
        assertEquals("UA已切换为电脑版", ShadowToast.getTextOfLatestToast());
        assertEquals(WebUtils.getPcUserAgent(browser), settings.getUserAgentString());
        // The reload count adds up on the same WebView: 1 after the first switch and 2 after the
        // second.
        assertEquals(1, shadowOf(tab(browser).getWebView()).getReloadInvocations());

        menu(browser, R.id.menu_user_agent_button);
        assertEquals("UA已切换为手机版", ShadowToast.getTextOfLatestToast());
        assertEquals(WebUtils.getUserAgent(browser), settings.getUserAgentString());
        assertEquals(2, shadowOf(tab(browser).getWebView()).getReloadInvocations());
    }

    @Test
    public void theUaScreenSetsMobileDesktopOrACustomAgentAndRefusesAnEmptyOne() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        menu(browser, R.id.menu_setting_button);
        // The settings activity is built from the intent the browser started for result.
        Activity settings = run.start(shadowOf(browser).getNextStartedActivityForResult().intent);
        settings.findViewById(R.id.setting_ua).performClick();
        Intent uaScreen = shadowOf(settings).getNextStartedActivity();
        Activity ua = run.start(uaScreen);
        ua.findViewById(R.id.option2_lay).performClick();
        // In the code, option2 stores status 2 and option3 stores status 1.
        assertEquals(2, ConfigPrefs.getUaStatus(ua));
        ua.findViewById(R.id.option3_lay).performClick();
        assertEquals(1, ConfigPrefs.getUaStatus(ua));
        // The custom row opens the input for the agent text.
        ua.findViewById(R.id.clear_layout).performClick();
        EditText input = ua.findViewById(R.id.et_input);
        input.setText("");
        // An empty entry is refused with a toast, the screen stays open and the status stays 1.
        ua.findViewById(R.id.bt_sure).performClick();
        assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(ua.isFinishing());
        assertEquals(1, ConfigPrefs.getUaStatus(ua));
        input.setText("MyAgent/1.0");
        ua.findViewById(R.id.bt_sure).performClick();
        assertTrue(ua.isFinishing());
        // A non-empty entry stores status 3 and closes the screen.
        assertEquals(3, ConfigPrefs.getUaStatus(ua));
        Tab fresh = AppRun.controller(browser).openNewTab();
        // A tab opened afterwards takes the custom agent in its settings.
        assertEquals("MyAgent/1.0", fresh.getWebView().getSettings().getUserAgentString());
        // later the mobile agent, and on the next visit the custom row again shows the saved agent
        run.start(uaScreen).findViewById(R.id.option3_lay).performClick();
        ua = run.start(uaScreen);
        ua.findViewById(R.id.clear_layout).performClick();
        assertEquals("MyAgent/1.0", ((EditText) ua.findViewById(R.id.et_input)).getText().toString());
        ua.findViewById(R.id.bt_sure).performClick();
        assertEquals("MyAgent/1.0", ConfigPrefs.getCustomizeData(ua));
    }

    @Test
    public void theSettingsFontSizeGoesToEveryTab() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        // A second tab is opened first, so the change must reach tabs that are not selected.
        Tab second = AppRun.controller(browser).openNewTab();
        menu(browser, R.id.menu_setting_button);
        ShadowActivity.IntentForResult asked = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(SettingActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The settings screen is started with request code 88.
        assertEquals(88, asked.requestCode);
        Activity settings = run.start(asked.intent);
        ((RadioButton) settings.findViewById(R.id.font_size_huge)).performClick();
        // The settings screen's own result code and intent are handed back to the browser by hand.
        shadowOf(browser).receiveResult(asked.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        AppRun.settle(200);
        for (int i = 0; i < AppRun.controller(browser).getTabManager().getTabCount(); i++) {
            // The huge font choice must give a text zoom of 150 on every tab.
            assertEquals(150, AppRun.controller(browser).getTabManager().getTab(i).getWebView().getSettings().getTextZoom());
        }
        assertEquals(150, second.getWebView().getSettings().getTextZoom());
    }

    @Test
    public void theDefaultBrowserScreenTellsWhetherThisAppIsTheDefaultAndOffersTheChooser() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        // no default browser chosen yet: the system's chooser ("android") answers the VIEW intent
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("http://static.example/about/" + com.tormetra.ebrowser.utils.AppConfig.appChannel + ".html"));
        view.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        view.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The resolve info names package android and the system ResolverActivity as the only
        // answer to the VIEW intent.
        android.content.pm.ResolveInfo chooser = new android.content.pm.ResolveInfo();
        chooser.activityInfo = new android.content.pm.ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ResolverActivity";
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(browser.getPackageManager());
        // It is registered for this exact intent, so only a lookup with the same action, data and
        // categories finds it.
        pm.addResolveInfoForIntent(view, chooser);

        menu(browser, R.id.menu_setting_button);
        Activity settings = run.start(shadowOf(browser).getNextStartedActivityForResult().intent);
        settings.findViewById(R.id.setting_default).performClick();
        Activity screen = run.start(shadowOf(settings).getNextStartedActivity());
        // While this app is not the default, the prompt is shown and the success row is hidden.
        assertTrue(screen.findViewById(R.id.set_prompt_ll).isShown());
        assertFalse(screen.findViewById(R.id.ll_check_default).isShown());

        // The button starts a plain VIEW intent with no component, leaving the choice to the
        // system.
        screen.findViewById(R.id.huawei_set_btn).performClick();
        android.content.Intent asked = shadowOf(screen).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, asked.getAction());
        assertEquals(view.getData(), asked.getData());
        assertNull(asked.getComponent());

        // the user picks this app in the chooser and comes back
        pm.removeResolveInfosForIntent(view, "android");
        // Pausing and resuming the last started activity makes the screen look up the default
        // browser again.
        run.last.pause().resume();
        assertTrue(screen.findViewById(R.id.ll_check_default).isShown());
        assertEquals("默认浏览器设置成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackOpensTheServersFeedbackPageWithThePageTheUserWasOn() throws Exception {
        String page = run.server.baseUrl() + "/site/news";
        BrowserActivity browser = run.startBrowser(page);
        menu(browser, R.id.menu_feedback_button);
        android.content.Intent feedback = shadowOf(browser).getNextStartedActivity();
        assertEquals(com.tormetra.ebrowser.FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        Activity form = run.start(feedback);
        android.net.Uri loaded = android.net.Uri.parse(
                shadowOf((android.webkit.WebView) form.findViewById(R.id.feedback_webview)).getLastLoadedUrl());
        // With its query removed, the loaded URL must be the server's feedback page.
        assertEquals(run.server.baseUrl() + "/feedback.html", loaded.buildUpon().clearQuery().build().toString());
        // The page the user was on goes in recentlyurl, and the package name goes in packagename.
        assertEquals(page, loaded.getQueryParameter("recentlyurl"));
        assertEquals(browser.getPackageName(), loaded.getQueryParameter("packagename"));
    }

    @Test
    public void theUserCentreOpensForResult1070WhoseAnswerStopsTheVideoAndWeChatSignInAsksTheSdk() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        com.tormetra.publiccode.util.AppPrefs.saveNameUserId(browser, "wx-union-1"); // signed in on an earlier day
        android.webkit.WebView web = tab(browser).getWebView();
        // Showing a custom view first makes the video tip visible, so the later check can see it
        // hidden.
        shadowOf(web).getWebChromeClient().onShowCustomView(new View(browser), () -> { });
        View videoTip = browser.findViewById(R.id.ad_tip_layout);
        assertEquals(View.VISIBLE, videoTip.getVisibility());

        menu(browser, R.id.menu_login_text);
        ShadowActivity.IntentForResult asked = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(com.tormetra.ebrowser.UserCentreActivity.class.getName(), asked.intent.getComponent().getClassName());
        // The user centre is started with request code 1070.
        assertEquals(1070, asked.requestCode);
        Activity centre = run.start(asked.intent);
        android.widget.TextView state = centre.findViewById(R.id.user_state);
        assertEquals("已登录：wx-union-1", state.getText().toString());
        // Logging out in the centre changes the state text at once.
        AppRun.find(centre.getWindow().getDecorView(), "退出登录").performClick();
        assertEquals("未登录", state.getText().toString());

        AppRun.find(centre.getWindow().getDecorView(), "微信登录").performClick();
        // With no WeChat client installed, the sign-in button answers with a toast.
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());

        // Handing the centre's result back to the browser hides the video tip.
        shadowOf(browser).receiveResult(asked.intent, shadowOf(centre).getResultCode(), shadowOf(centre).getResultIntent());
        AppRun.settle(200);
        assertEquals(View.GONE, videoTip.getVisibility());
    }

    @Test
    public void aWeChatLoginShowsInTheMenuAndALogoutTakesItAway() throws Exception {
        // WeChat's API answered from this machine: the token for the code, then the user for the token
        com.sun.net.httpserver.HttpServer wechat = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getByName("127.0.0.1"), 0), 0);
        String api = "http://127.0.0.1:" + wechat.getAddress().getPort();
        wechat.createContext("/sns/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Answers by query string. code=auth-7 returns token-7 and open-7; a request with that
            // token and openid returns the user, union-7, with a head image URL on this same
            // server; anything else returns an empty object.
            byte[] body = (query.contains("code=auth-7") ? "{\"access_token\":\"token-7\",\"openid\":\"open-7\"}"
                    : query.contains("access_token=token-7&openid=open-7")
                    ? "{\"openid\":\"open-7\",\"unionid\":\"union-7\",\"headimgurl\":\"" + api + "/head.png\"}" : "{}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response, since the body stream is not opened in a
            // try-with-resources block.
            exchange.close();
        });
        wechat.start();
        // spwxapiurl in the config preferences points the app's WeChat API calls at the local
        // server. commit writes it synchronously, before the browser starts.
        run.app.getSharedPreferences("config", 0).edit().putString("spwxapiurl", api).commit();
        // The finally block stops the server even when an assertion fails.
        try {
            BrowserActivity browser = run.startBrowser(null);
            android.widget.TextView login = browser.findViewById(R.id.menu_login_text);
            assertEquals("立即登录", login.getText().toString());

            menu(browser, R.id.menu_login_text);
            ShadowActivity.IntentForResult asked = shadowOf(browser).getNextStartedActivityForResult();
            Activity centre = run.start(asked.intent);
            // A successful SendAuth.Resp carrying code auth-7 is passed into
            // WXEntryActivity.onResp, as the SDK would pass it after the user agrees.
            com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
            resp.errCode = com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK;
            resp.code = "auth-7";
            ((com.tormetra.ebrowser.wxapi.WXEntryActivity) run.start(new android.content.Intent(browser,
                    com.tormetra.ebrowser.wxapi.WXEntryActivity.class))).onResp(resp);
            android.widget.TextView state = centre.findViewById(R.id.user_state);
            // Polls for up to 50 rounds, because the token and user lookups finish after onResp
            // has returned.
            for (int i = 0; i < 50 && !state.getText().toString().equals("已登录：union-7"); i++) AppRun.settle(100);
            assertEquals("已登录：union-7", state.getText().toString());
            shadowOf(browser).receiveResult(asked.intent, shadowOf(centre).getResultCode(), shadowOf(centre).getResultIntent());
            AppRun.settle(200);
            // Once signed in, the menu's login text is empty, and the head image URL is kept as
            // the user icon.
            assertEquals("", login.getText().toString());
            assertEquals(api + "/head.png", ConfigPrefs.getUserIcon(browser));

            // The old centre is finished so that the next menu tap opens a new one.
            centre.finish();
            menu(browser, R.id.menu_login_text);
            asked = shadowOf(browser).getNextStartedActivityForResult();
            centre = run.start(asked.intent);
            AppRun.find(centre.getWindow().getDecorView(), "退出登录").performClick();
            shadowOf(browser).receiveResult(asked.intent, shadowOf(centre).getResultCode(), shadowOf(centre).getResultIntent());
            AppRun.settle(200);
            // After logout the menu shows the sign-in prompt again.
            assertEquals("立即登录", login.getText().toString());
        } finally {
            wechat.stop(0);
        }
    }

    /** The user leaves the browser and starts the app again from the launcher. */
    private BrowserActivity relaunch() throws Exception {
        run.last.pause().stop().destroy();
        // A null intent starts the launcher path at the splash screen. The loop then waits up to
        // 100 rounds for the splash to start its next activity, starts it and settles 1500, and
        // fails if nothing is started.
        Activity splash = run.launch(null);
        for (int i = 0; i < 100; i++) {
            AppRun.settle(100);
            android.content.Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                BrowserActivity browser = (BrowserActivity) run.start(next);
                AppRun.settle(1500);
                return browser;
            }
        }
        throw new AssertionError("the splash opened no activity");
    }

    /** The showing dialog that has the given text, or null. */
    private static android.app.Dialog showing(String text) {
        // Only dialogs that are still showing count, and the first one holding the text is
        // returned.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && AppRun.find(d.getWindow().getDecorView(), text) != null) return d;
        }
        return null;
    }

    private static android.net.Uri nextMarketPage(BrowserActivity browser) {
        // Reads started intents until one has a market scheme. Every other intent it reads is used
        // up and cannot be read again.
        for (android.content.Intent i; (i = shadowOf(browser).getNextStartedActivity()) != null; ) {
            if (i.getData() != null && "market".equals(i.getData().getScheme())) return i.getData();
        }
        return null;
    }

    @Test
    public void theRatingPromptsShowOnTheSecondAndFifthRunsAndOpenTheMarketPage() throws Exception {
        // the server has not marked this version reviewed ("restate"), and its list of cities where no
        // rating prompt shows leaves out the user's (海淀,北京)
        java.lang.reflect.Field data = appserver.AppServer.class.getDeclaredField("data");
        data.setAccessible(true);
        org.json.JSONObject config = ((org.json.JSONObject) data.get(run.server)).getJSONObject("config");
        config.remove("restate");
        config.put("spnolocation", "上海,广州");
        android.net.Uri market = android.net.Uri.parse("market://details?id=" + run.app.getPackageName());

        BrowserActivity browser = run.startBrowser(null);
        // The first run shows no rating prompt.
        assertNull(showing("去评分免费解锁"));
        browser = relaunch(); // the second run of the day
        // The second run shows the first prompt, and clicking it opens the market page for this
        // package.
        AppRun.click(showing("去评分免费解锁"), "去评分免费解锁");
        assertEquals(market, nextMarketPage(browser));
        // Runs three and four show neither prompt.
        for (int runs = 3; runs <= 4; runs++) {
            browser = relaunch();
            assertNull(showing("去评分免费解锁"));
            assertNull(showing("马上去评分"));
        }
        browser = relaunch(); // the fifth run
        // The fifth run shows the second prompt, which also leads to the market page.
        AppRun.click(showing("马上去评分"), "马上去评分");
        assertEquals(market, nextMarketPage(browser));
    }
}
