/*
 * Robolectric tests of ad filtering: the Adblock Plus engine the app builds from rule files in its
 * private directories, the rule download that deletes a stale zip, the filter switch on the ad
 * settings screen, the per-domain rule screen, the page marking panel and the report screen. Each
 * test starts the app through AppRun. Most plant engine files with placeEngineFiles before the
 * browser starts, so the engine has rules at launch. forgetEngine clears the static engine set-up
 * after each test, because AppRun does not reset it. Page scripts are checked as the strings
 * handed to the WebView, and the page bridge is called by reflection.
 */
package com.tormetra.ebrowser.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.SettingActivity;
import com.tormetra.ebrowser.SettingAdActivity;
import com.tormetra.ebrowser.SettingAdBlockRuleActivity;
import com.tormetra.ebrowser.UploadAdActivity;
import com.tormetra.ebrowser.core.controller.BrowserPageView;
import com.tormetra.ebrowser.database.BlockUrlRules;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.entity.ScriptEntity;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.view.BrowserWebView;

import org.adblockplus.libadblockplus.android.AdblockEngine;
import org.adblockplus.libadblockplus.android.settings.AdblockHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {
    @Rule
    public final AppRun run = new AppRun();

    @After
    public void forgetEngine() {
        // the engine set-up is static: a later test must start without it
        AdblockHelper.deinit();
        // With the provider null, the next test's app has no engine until it builds one.
        BrowserApplication.adblockEngineProvider = null;
    }

    /** The native library and rule file a former start left in the app's private directories, and a stale zip. */
    private File placeEngineFiles() throws Exception {
        // getDir creates a missing directory, so both directories exist before files are written
        // into them.
        File adblock = run.app.getDir("adblock", Context.MODE_PRIVATE);
        File libs = run.app.getDir("libs", Context.MODE_PRIVATE);
        // An empty file under the native library's name; createNewFile returns false if the file
        // already exists, which fails the assertion.
        assertTrue(new File(libs, "libadblockplus-jni.so").createNewFile());
        // One user subscription with one filter that blocks ads.tracker-demo.cn and its
        // subdomains; the line starting with "!" is a filter comment.
        String rules = "# Adblock Plus preferences\nversion=5\n\n[Subscription]\nurl=~user~1\n\n[Subscription filters]\n! ads\n||ads.tracker-demo.cn^\n";
        java.nio.file.Files.write(new File(adblock, "patterns.ini").toPath(), rules.getBytes());
        File staleZip = new File(adblock, "abprules.zip");
        // An empty zip that a started download deletes, so whether it still exists tells whether a
        // download began.
        assertTrue(staleZip.createNewFile());
        return staleZip;
    }

    @Test
    public void engineStartsWithTheAppRulesDownloadFailsQuietlyAndTheBroadcastRestartsTheEngine() throws Exception {
        File staleZip = placeEngineFiles();
        BrowserActivity browser = run.startBrowser(null);
        AdblockEngine engine = BrowserApplication.adblockEngineProvider.getEngine();
        assertTrue(engine.isEnabled());

        // the rules are older than 4 h: the download starts (it deletes the old zip) and fails on the fixed host three times
        AppRun.settle(9000);
        assertFalse(staleZip.exists());
        assertEquals(0, com.tormetra.publiccode.util.ConfigPrefs.getAdBlockTime(browser));
        assertTrue(new File(run.app.getDir("adblock", Context.MODE_PRIVATE), "patterns.ini").exists());

        // The local broadcast with filetype 5002 makes the app build the engine again; a different
        // engine object shows it was rebuilt rather than reused.
        LocalBroadcastManager.getInstance(browser).sendBroadcast(new Intent("MY_NEW_LIFEFORM").putExtra("filetype", 5002));
        AppRun.settle(200);
        AdblockEngine restarted = BrowserApplication.adblockEngineProvider.getEngine();
        assertNotSame(engine, restarted);
        assertTrue(restarted.isEnabled());
    }

    @Test
    public void rulesDownloadedWithinFourHoursAreNotFetchedAgain() throws Exception {
        File staleZip = placeEngineFiles();
        // Records the current time as the last download, so at start the rules count as recent and
        // the stale zip is left alone.
        com.tormetra.publiccode.util.ConfigPrefs.setAdBlockTime(run.app);
        run.startBrowser(null);
        AppRun.settle(1000);
        assertTrue(staleZip.exists());
    }

    @Test
    public void listedRequestsAreBlockedUntilTheAdFilterIsSwitchedOffAndTheRuleScreenDeletesRulesUntilNoneIsLeft() throws Exception {
        placeEngineFiles();
        BrowserActivity browser = run.startBrowser("https://example.org/");
        // the page's requests, as the engine hands them to the tab's client
        WebView page = AppRun.controller(browser).getCurrentTab().getWebView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A blocked request gets a response with an empty body: the first read returns -1 at the
        // end of the stream.
        WebResourceResponse ad = client.shouldInterceptRequest(page, request("https://ads.tracker-demo.cn/banner.js"));
        assertEquals(-1, ad.getData().read());
        // An unmatched request returns null, which tells the WebView to load it normally.
        assertNull(client.shouldInterceptRequest(page, request("https://example.org/app.js")));
        // Rules are written straight into the app database; two rules for one domain must appear
        // as one domain row.
        BlockUrlRules rules = new BlockUrlRules(DatabaseManager.getInstance().getDatabase(), run.app);
        rules.insertScripts(Arrays.asList(script("m.example.com", "示例##0", "div.banner"), script("m.example.com", "示例##0", "div.float")));

        Activity settings = run.start(new Intent(browser, SettingActivity.class));
        settings.findViewById(R.id.setting_adblock).performClick();
        // Robolectric records but does not start the activity the click asks for, so the test
        // starts it from the recorded intent.
        SettingAdActivity adSettings = (SettingAdActivity) run.start(shadowOf(settings).getNextStartedActivity());
        RecyclerView domains = adSettings.findViewById(R.id.domain_rv);
        AppRun.settle(200);
        assertEquals(1, domains.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, domains.getVisibility());
        assertNotNull(AppRun.find(domains, "m.example.com"));

        // The first tap switches the filter off: the stored flag becomes false, nothing is blocked
        // and the domain list is hidden.
        adSettings.findViewById(R.id.no_ad_ll).performClick();
        assertFalse(ConfigPrefs.getShowAd(adSettings));
        assertNull(client.shouldInterceptRequest(page, request("https://ads.tracker-demo.cn/banner.js")));
        assertNull(client.shouldInterceptRequest(page, request("https://example.org/app.js")));
        assertEquals(View.GONE, domains.getVisibility());
        // The second tap switches the filter back on, and the ad request again gets a blocking
        // response.
        adSettings.findViewById(R.id.no_ad_ll).performClick();
        assertTrue(ConfigPrefs.getShowAd(adSettings));
        assertNotNull(client.shouldInterceptRequest(page, request("https://ads.tracker-demo.cn/banner.js")));
        AppRun.settle(200);

        // Tapping the row opens the rule screen for a result, with the domain in the "domain"
        // extra.
        domains.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(adSettings).getNextStartedActivityForResult().intent;
        assertEquals("m.example.com", open.getStringExtra("domain"));
        SettingAdBlockRuleActivity ruleScreen = (SettingAdBlockRuleActivity) run.start(open);
        RecyclerView ruleList = ruleScreen.findViewById(R.id.rule_rv);
        AppRun.settle(200);
        assertEquals(2, ruleList.getAdapter().getItemCount());
        // Deleting one of two rules shows a toast and keeps the screen open with one rule left.
        ruleList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_ad).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rules.getRulesByDomain("m.example.com", false).size());
        assertFalse(ruleScreen.isFinishing());
        // Lets the list refresh before the remaining row is read at position 0.
        AppRun.settle(200);
        // Deleting the last rule closes the screen and removes the domain from the database.
        ruleList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.action_ad).performClick();
        assertTrue(ruleScreen.isFinishing());
        assertTrue(rules.getAllDomains().isEmpty());
    }

    @Test
    public void theFilterSwitchedOffBeforeTheEngineStartedStaysOffInTheEngineAndOneTapTurnsBothOn() throws Exception {
        // With no planted files the app builds no engine at start, so the switch below changes
        // before any engine exists.
        BrowserActivity browser = run.startBrowser(null); // no rules yet: no engine
        Activity settings = run.start(new Intent(browser, SettingActivity.class));
        settings.findViewById(R.id.setting_adblock).performClick();
        SettingAdActivity adSettings = (SettingAdActivity) run.start(shadowOf(settings).getNextStartedActivity());
        adSettings.findViewById(R.id.no_ad_ll).performClick();
        // the rules arrive and the engine starts
        placeEngineFiles();
        LocalBroadcastManager.getInstance(browser).sendBroadcast(new Intent("MY_NEW_LIFEFORM").putExtra("filetype", 5002));
        AppRun.settle(200);
        assertFalse(BrowserApplication.adblockEngineProvider.getEngine().isEnabled());
        // One tap turns both the stored flag and the new engine on.
        adSettings.findViewById(R.id.no_ad_ll).performClick();
        assertTrue(ConfigPrefs.getShowAd(adSettings));
        assertTrue(BrowserApplication.adblockEngineProvider.getEngine().isEnabled());
    }

    @Test
    public void markPanelDrivesThePageScriptAndClosesOnBlock() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/");
        BrowserPageView page = (BrowserPageView) AppRun.controller(browser).getFragment();
        BrowserWebView webView = AppRun.controller(browser).getTabManager().getSelectedTab().getWebView();
        // Opens the marking panel directly instead of through the menu.
        page.showAdBlockBottom();
        View panel = browser.findViewById(R.id.adblock_frame);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Each panel button evaluates a javascript: string on the tab's WebView;
        // getLastEvaluatedJavascript holds only the most recent one.
        click(panel, R.id.adblock_next_layout);
        assertEquals("javascript:adjustment_area()", shadowOf(webView).getLastEvaluatedJavascript());
        // The preview button toggles: the first tap previews, relabels the button and hides the
        // next-step row, and the second tap reverses all three.
        click(panel, R.id.adblock_preview);
        assertEquals("javascript:preview_view(true)", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals("撤销预览", ((TextView) panel.findViewById(R.id.adblock_preview)).getText().toString());
        assertEquals(View.GONE, panel.findViewById(R.id.adblock_next_layout).getVisibility());
        click(panel, R.id.adblock_preview);
        assertEquals("javascript:preview_view(false)", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.adblock_next_layout).getVisibility());

        // Climbs from the block button to the panel's direct child that contains it; that child is
        // the bar the block tap must hide.
        View bottom = (View) panel.findViewById(R.id.adblock_block).getParent();
        while (!(bottom.getParent() == panel)) bottom = (View) bottom.getParent();
        click(panel, R.id.adblock_block);
        // Blocking passes 1 as the first argument, where the menu report in the next test passes
        // 0.
        assertEquals("javascript:toApp.uploadAdInfo(1, 0, navigator.userAgent, document.URL);", shadowOf(webView).getLastEvaluatedJavascript());
        assertEquals(View.GONE, bottom.getVisibility());
    }

    @Test
    public void menuReportRunsThePageScriptAndTheReportScreenShowsTheUrlAndCloses() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/news");
        BrowserPageView page = (BrowserPageView) AppRun.controller(browser).getFragment();
        BrowserWebView webView = AppRun.controller(browser).getTabManager().getSelectedTab().getWebView();
        // A click on menu_theme_icon in the more menu starts the report by evaluating the bridge
        // call.
        page.bottomMoreMenu.findViewById(R.id.menu_theme_icon).performClick();
        assertEquals("javascript:toApp.uploadAdInfo(0, 0, navigator.userAgent, document.URL);", shadowOf(webView).getLastEvaluatedJavascript());

        // Robolectric runs no JS: the page's script calls the tab's toApp bridge as the page would
        Object toApp = shadowOf(webView).getJavascriptInterface("toApp");
        // getMethod finds only public methods; setAccessible still allows the call when the bridge
        // class itself is not public.
        java.lang.reflect.Method upload = toApp.getClass().getMethod("uploadAdInfo", int.class, int.class, String.class, String.class);
        upload.setAccessible(true);
        // The arguments match what the page script would pass; the bridge then starts
        // UploadAdActivity.
        upload.invoke(toApp, 0, 0, "ua", "https://example.org/news");
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(UploadAdActivity.class.getName(), next.getComponent().getClassName());
        UploadAdActivity report = (UploadAdActivity) run.start(next);
        assertEquals("https://example.org/news", ((TextView) report.findViewById(R.id.tv_curl)).getText().toString());
        // The report screen also loads its fixed confirmation page into wv_up_sure.
        assertEquals("http://app.example/image/shield_ad_sure.html", shadowOf((android.webkit.WebView) report.findViewById(R.id.wv_up_sure)).getLastLoadedUrl());
        report.findViewById(R.id.back_icon).performClick();
        assertTrue(report.isFinishing());
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** A request of the page for the address. */
    private static WebResourceRequest request(String url) {
        // A dynamic proxy implements the interface: getUrl returns the address, boolean methods
        // return false and every other method, such as getMethod or getRequestHeaders, returns
        // null, so only code that reads the URL or flags works on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getReturnType() == boolean.class ? false : null);
    }

    private static ScriptEntity script(String domain, String title, String rule) {
        // Only domain, title, switch type and the jshtml selector are set; all other fields keep
        // their defaults.
        ScriptEntity entity = new ScriptEntity();
        entity.setDomain(domain);
        entity.setTitle(title);
        entity.setSwitchtype(1);
        entity.setJshtml(rule);
        return entity;
    }
}
