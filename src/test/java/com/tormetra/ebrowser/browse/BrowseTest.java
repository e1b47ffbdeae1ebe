/*
 * Drives the browser's main activity under Robolectric through links handed in by intent, the
 * address bar and its search encoding, the bar buttons and back key, the exit dialog and tab
 * restore, the long-press menu, find in page, the keyboard quick bars, file upload, handing links
 * to other apps and the block list. Where Robolectric's engine stays silent, helpers reach in.
 * engineCalls swaps the WebView's private provider for a recording proxy, longPress calls the
 * hidden long-click path by reflection, and follow calls the client's shouldOverrideUrlLoading
 * with a hand-built request. serveCode starts one loopback HTTP server for QR-code images per
 * test, which stopImages shuts down together with resetting the Keyboard shadow's static height.
 */
package com.tormetra.ebrowser.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpServer;
import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.SetDefaultActivity;
import com.tormetra.ebrowser.SplashActivity;
import com.tormetra.ebrowser.ZxingResultActivity;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.core.controller.Controller;
import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.view.InputQuickView;
import com.tormetra.ebrowser.view.TopCopyView;
import com.tormetra.publiccode.widget.WebFindView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Null until serveCode first runs in a test; after that one server holds every image path of
     * that test.
     */
    private HttpServer images;

    @After
    public void stopImages() {
        // Stopped with no delay so the next test can start its own server.
        if (images != null) images.stop(0);
        // The height is static, so it is reset here or a later test using the Keyboard shadow
        // would start with the keyboard open.
        Keyboard.height = 0;
    }

    /**
     * The soft keyboard, which Robolectric lacks: while it shows, the part of the screen left
     * visible to the window (Robolectric takes the display's size for it) ends its height above
     * the bottom.
     */
    @Implements(Display.class)
    public static class Keyboard extends ShadowDisplay {
        /**
         * Set through the class because Robolectric makes the shadow instances; 0 means no
         * keyboard, so the whole display stays visible.
         */
        static int height;

        @RealObject
        private Display display;

        @Implementation
        protected void getRectSize(Rect rect) {
            // With a 1920-pixel-high display and height 300, the visible rectangle ends at 1620,
            // so the app sees its bottom 300 pixels covered.
            rect.set(0, 0, display.getWidth(), display.getHeight() - height);
        }
    }

    // 1. a link handed in

    @Test
    public void aLinkOpenedWhileTheBrowserIsNotRunningGoesThroughTheSplash() throws Exception {
        // With the flag cleared, the activity forwards the link to the splash screen instead of
        // loading it itself.
        AppConfig.browserOpened = false; // a new process
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")).setClass(run.app, BrowserActivity.class);
        // Only create() runs, and the splash intent is read straight after it.
        Activity browser = Robolectric.buildActivity(BrowserActivity.class, view).create().get();
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://example.org/", next.getStringExtra("url"));
    }

    @Test
    public void linksHandedToTheRunningBrowserLoadInTheTab() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        run.last.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
        assertEquals("https://example.org/", AppRun.loadedUrl(browser));
        // A plain url extra is loaded as given.
        run.last.newIntent(new Intent().putExtra("url", "https://example.org/news"));
        assertEquals("https://example.org/news", AppRun.loadedUrl(browser));
        // A scanned code that is not an address is searched: the search address plus the text.
        run.last.newIntent(new Intent().putExtra("zxing_result", "code"));
        assertEquals(SettingsStore.getInstance().getSearchUrl(browser) + "code", AppRun.loadedUrl(browser));
        // A defaulturl extra is not loaded; it starts SetDefaultActivity marked with from "1".
        run.last.newIntent(new Intent().putExtra("defaulturl", "https://example.org/about"));
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(SetDefaultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("from"));
    }

    // 2. the address bar

    @Test
    public void theAddressBarOpensAddressesAndSearchesWords() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        PhoneUiController ui = ui(browser);
        // Tapping the search field opens the search panel that holds the address edit.
        ui.titleBar.findViewById(R.id.homeSearchEdit).performClick();
        EditText address = ui.titleBar.urlEdit;
        assertTrue(ui.isSearchShown());
        address.setText("example.com");
        enter(address);
        assertEquals("http://example.com", AppRun.loadedUrl(browser));
        assertFalse(ui.isSearchShown()); // the page shows

        address.setText("https://example.org/x"); // the button reads "前往" and opens it
        ui.titleBar.findViewById(R.id.urlActionButton).performClick();
        AppRun.settle(300);
        assertEquals("https://example.org/x", AppRun.loadedUrl(browser));

        // Text with a space is not taken as an address, so it is searched, with the space encoded
        // as %20.
        address.setText("hello world");
        ui.titleBar.findViewById(R.id.urlActionButton).performClick();
        AppRun.settle(300);
        String search = SettingsStore.getInstance().getSearchUrl(browser) + "hello%20world"; // the words encoded
        assertEquals(search, AppRun.loadedUrl(browser));

        // Entering empty text leaves the loaded page unchanged, so the last search address is
        // still the loaded one.
        address.setText("");
        enter(address);
        AppRun.settle(300);
        assertEquals(search, AppRun.loadedUrl(browser));
    }

    @Test
    public void searchedWordsWithAmpersandHashPlusOrPercentReachTheEngineWhole() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        PhoneUiController ui = ui(browser);
        ui.titleBar.findViewById(R.id.homeSearchEdit).performClick();
        ui.titleBar.urlEdit.setText("c++ & c# 100%");
        ui.titleBar.findViewById(R.id.urlActionButton).performClick();
        AppRun.settle(300);
        // Each special character is percent-encoded so the engine gets the words whole: + becomes
        // %2B, space %20, & %26, # %23 and % %25.
        assertEquals(SettingsStore.getInstance().getSearchUrl(browser) + "c%2B%2B%20%26%20c%23%20100%25", AppRun.loadedUrl(browser));
    }

    // 3. navigation

    @Test
    public void theBarButtonsActOnTheTab() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/a");
        PhoneUiController ui = ui(browser);
        Tab tab = AppRun.controller(browser).getCurrentTab();
        // The recorder goes in before any click so the stop button's stopLoading is seen.
        List<String> engine = engineCalls(tab.getWebView());
        ShadowWebView page = shadowOf(tab.getWebView());
        // Two history entries are pushed so back has somewhere to go: back reaches a, forward
        // returns to b.
        page.pushEntryToHistory("https://example.org/a");
        page.pushEntryToHistory("https://example.org/b"); // the page followed a link

        ui.bottomBar.findViewById(R.id.back_button_container).performClick();
        assertEquals("https://example.org/a", tab.getUrl());
        ui.bottomBar.findViewById(R.id.forward_button_container).performClick();
        assertEquals("https://example.org/b", tab.getUrl());
        ui.titleBar.findViewById(R.id.reloadButton).performClick();
        // Reloads are counted by the shadow, so the proxy is not needed for this one.
        assertEquals(1, page.getReloadInvocations());
        ui.titleBar.findViewById(R.id.stopButton).performClick();
        // stopLoading shows only in the proxy's record.
        assertTrue(engine.contains("stopLoading"));
        ui.bottomBar.findViewById(R.id.home_button_container).performClick();
        assertTrue(tab.isHomePage());
    }

    @Test
    public void theBackKeyClosesWhatIsOpenThenWalksTheHistoryThenAsksToExit() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        PhoneUiController ui = ui(browser);
        ui.titleBar.findViewById(R.id.homeSearchEdit).performClick();
        assertTrue(ui.isSearchShown());
        back(browser);
        assertFalse(ui.isSearchShown());

        ui.bottomBar.findViewById(R.id.title_bar_container).performClick();
        assertTrue(ui.bottomMoreMenu.isMenuShowing());
        back(browser);
        assertFalse(ui.bottomMoreMenu.isMenuShowing());

        // The link is handed in by intent so the tab leaves its home page before history is
        // pushed.
        run.last.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        Tab tab = AppRun.controller(browser).getCurrentTab();
        ShadowWebView page = shadowOf(tab.getWebView());
        page.pushEntryToHistory("https://example.org/a");
        page.pushEntryToHistory("https://example.org/b");
        back(browser);
        assertEquals("https://example.org/a", tab.getUrl());
        assertFalse(tab.isHomePage());
        // the press right after the long-press menu closes is swallowed, the next one acts
        longPress(tab.getWebView(), WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/next");
        PopupWindow menu = shadowOf(run.app).getLatestPopupWindow();
        menu.dismiss(); // a tap outside it
        back(browser);
        assertFalse(tab.isHomePage());
        back(browser); // the tab's first page goes back to its home page
        assertTrue(tab.isHomePage());

        // The restore flag starts clear, so the later true comes from the ticked save box.
        assertFalse(ConfigPrefs.getCanRestore(browser));
        back(browser);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // Ticking the save box before exiting is what sets the restore flag.
        exit.findViewById(R.id.exit_dialog_save_check).performClick();
        AppRun.click(exit, "退出");
        assertTrue(ConfigPrefs.getCanRestore(browser));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void theExitDialogCancelsOrExitsWithoutSavingWhenNotTicked() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        back(browser);
        // Cancel only hides the dialog; the activity keeps running.
        AppRun.click(ShadowDialog.getLatestDialog(), "取消");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(browser.isFinishing());
        back(browser);
        AppRun.click(ShadowDialog.getLatestDialog(), "退出");
        assertTrue(browser.isFinishing());
        // Exiting without the box ticked leaves nothing to restore.
        assertFalse(ConfigPrefs.getCanRestore(browser));
    }

    @Test
    public void withoutTheExitDialogASecondBackPressWithinTwoSecondsExits() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        // With this setting false, the back key shows a toast and waits for a second press instead
        // of opening the dialog.
        ConfigPrefs.setNoNotice(browser, false); // "不再提示" was ticked in the exit dialog
        back(browser);
        assertEquals(browser.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        // 2100 ms passes the 2-second window, so the next press only arms the exit again.
        AppRun.settle(2100); // the first press is disarmed after 2 s
        back(browser);
        AppRun.settle(200);
        assertFalse(browser.isFinishing());
        // Pressed about 200 ms after the arming press, inside the window, so the activity
        // finishes.
        back(browser);
        AppRun.settle(100);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void anExitThatSavesTheTabRestoresItSelectedAndShownAtTheNextStart() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/news");
        browser.findViewById(R.id.title_bar_container).performClick();
        AppRun.settle(300);
        // This menu button opens the same exit dialog as the back key.
        browser.findViewById(R.id.menu_no_notice_button).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.exit_dialog_save_check).performClick();
        AppRun.click(exit, "退出");
        assertTrue(browser.isFinishing());
        // The old activity is taken through to destroy before relaunch, so the new one starts from
        // what the exit saved.
        run.last.pause().stop().destroy();

        BrowserActivity again = run.relaunch();
        Tab tab = AppRun.controller(again).getTabManager().getSelectedTab();
        // Exactly one tab comes back, the saved one, not one extra beside a new blank tab.
        assertEquals(1, AppRun.controller(again).getTabManager().getTabCount());
        assertEquals("https://example.org/news", shadowOf(tab.getWebView()).getLastLoadedUrl());
        // The restored page is shown on screen, not the home page.
        assertTrue(tab.getWebView().isShown());
    }

    // 4. the long-press menu

    @Test
    public void theLongPressMenuSavesImagesOpensLinksAndReadsCodes() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/");
        // Storage permissions are granted first, since the save writes under AppConfig's root
        // directory.
        shadowOf(run.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String urlCode = serveCode("/url.png", "https://example.org/from-code");
        String textCode = serveCode("/text.png", "just text");
        Controller controller = AppRun.controller(browser);
        WebView page = controller.getCurrentTab().getWebView();

        // The folder is built from the same AppConfig parts; the toast must name this path.
        File saved = new File(AppConfig.rootDir + AppConfig.appDir + File.separator + AppConfig.downloadDir);
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, urlCode);
        choose("保存图片");
        String told = "图片已保存到 " + saved.getPath();
        // The save finishes later, so the toast is polled for up to 50 rounds of 100 ms, about 5
        // seconds.
        for (int i = 0; i < 50 && !told.equals(ShadowToast.getTextOfLatestToast()); i++) AppRun.settle(100);
        assertTrue(hasPng(saved));
        assertEquals(told, ShadowToast.getTextOfLatestToast());

        int tabs = controller.getTabManager().getTabCount();
        Tab first = controller.getCurrentTab();
        longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/next");
        // A background open adds a tab while the current tab stays the same object.
        choose("后台打开");
        assertEquals(tabs + 1, controller.getTabManager().getTabCount());
        assertSame(first, controller.getCurrentTab());
        longPress(page, WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/next");
        // A new-window open adds a second tab, switches to it and loads the link.
        choose("新窗口打开");
        assertEquals(tabs + 2, controller.getTabManager().getTabCount());
        assertEquals("https://example.org/next", AppRun.loadedUrl(browser));

        longPress(page, WebView.HitTestResult.IMAGE_TYPE, urlCode);
        choose("识别二维码");
        // Decoding runs later; a code holding an address is loaded directly, so the loaded address
        // is polled for.
        for (int i = 0; i < 50 && !"https://example.org/from-code".equals(AppRun.loadedUrl(browser)); i++) AppRun.settle(100);
        assertEquals("https://example.org/from-code", AppRun.loadedUrl(browser));

        // A code holding plain text is not loaded; it starts ZxingResultActivity with the text in
        // qrcode_result.
        longPress(page, WebView.HitTestResult.IMAGE_TYPE, textCode);
        choose("识别二维码");
        Intent result = null;
        for (int i = 0; i < 50 && result == null; i++) {
            AppRun.settle(100);
            result = shadowOf(browser).getNextStartedActivity();
        }
        assertEquals(ZxingResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("just text", result.getStringExtra("qrcode_result"));
    }

    // 5. find in page and the quick bars

    @Test
    public void theFindBarSearchesThePage() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/");
        // The recorder goes in before the find bar opens so every call it makes is seen.
        List<String> engine = engineCalls(AppRun.controller(browser).getCurrentTab().getWebView());
        // The menu's tool button opens the find bar; the waits let the menu and then the bar show.
        browser.findViewById(R.id.title_bar_container).performClick(); // the menu
        AppRun.settle(400);
        browser.findViewById(R.id.menu_tool_button).performClick();
        AppRun.settle(400);
        WebFindView find = first(browser.getWindow().getDecorView(), WebFindView.class);
        assertTrue(find.isShown());
        ((EditText) find.searchView).setText("word");
        AppRun.find(find, "下一个").performClick();
        AppRun.find(find, "上一个").performClick();
        ((EditText) find.searchView).setText("");
        AppRun.find(find, "关闭").performClick();
        // Typing sends findAllAsync, next and previous send findNext true and false, clearing the
        // text sends clearMatches, and closing sends clearMatches again.
        assertEquals(Arrays.asList("findAllAsync word", "findNext true", "findNext false", "clearMatches", "clearMatches"), engine);
        // Closing takes the find bar out of the view tree, not merely hides it.
        assertNull(first(browser.getWindow().getDecorView(), WebFindView.class));
    }

    @Test
    @Config(shadows = Keyboard.class)
    public void theKeyboardBarsInsertAndSearchWhatTheyShow() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/");
        ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", "copied words"));
        PhoneUiController ui = ui(browser);
        ui.titleBar.findViewById(R.id.homeSearchEdit).performClick();
        // the keyboard opens over the bottom of the window
        Keyboard.height = 300;
        browser.findViewById(android.R.id.content).requestLayout();
        AppRun.settle(200);

        View decor = browser.getWindow().getDecorView();
        // The quick-input bar inserts its label text into the address edit.
        AppRun.find(first(decor, InputQuickView.class), "www.").performClick();
        assertEquals("www.", ui.titleBar.urlEdit.getText().toString());
        // The copy bar searches the clipboard text, with its space encoded.
        AppRun.find(first(decor, TopCopyView.class), "搜索").performClick();
        assertEquals(SettingsStore.getInstance().getSearchUrl(browser) + "copied%20words", AppRun.loadedUrl(browser));
    }

    // 6. file upload

    @Test
    public void aPageGetsTheChosenFileOrNothingWhenCancelled() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/upload");
        WebView page = AppRun.controller(browser).getCurrentTab().getWebView();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        // The list's add method serves as the page's callback, so each answer the app gives lands
        // as one entry.
        chrome.onShowFileChooser(page, first::add, fileParams(false));
        ShadowActivity.IntentForResult chooser = shadowOf(browser).getNextStartedActivityForResult();
        // 111 is the request code the browser uses for the chooser; the result below is matched by
        // it.
        assertEquals(111, chooser.requestCode);
        Uri file = Uri.parse("content://media/external/images/media/7");
        // A picked file's data URI reaches the page as a one-element array.
        shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, first.size());
        assertEquals(Arrays.asList(file), Arrays.asList(first.get(0)));

        List<Uri[]> second = new ArrayList<>();
        chrome.onShowFileChooser(page, second::add, fileParams(false));
        chooser = shadowOf(browser).getNextStartedActivityForResult();
        // A cancelled chooser answers null, so the page's request does not stay open.
        shadowOf(browser).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
        // The earlier callback is not called again by the later result.
        assertEquals(1, first.size()); // each request is answered once
    }

    @Test
    public void aPhotoTakenForThePageGoesToIt() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/upload");
        WebView page = AppRun.controller(browser).getCurrentTab().getWebView();
        List<Uri[]> answers = new ArrayList<>();
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, answers::add, fileParams(true));
        ShadowActivity.IntentForResult camera = shadowOf(browser).getNextStartedActivityForResult();
        // With capture on, the browser starts the camera rather than a chooser, with the same
        // request code.
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(111, camera.requestCode);
        // The result carries no data; the page gets a file: URI ending in .jpg that the browser
        // prepared.
        shadowOf(browser).receiveResult(camera.intent, Activity.RESULT_OK, null); // the camera wrote the file it was given
        assertEquals(1, answers.size());
        assertEquals("file", answers.get(0)[0].getScheme());
        assertTrue(answers.get(0)[0].getPath().endsWith(".jpg"));
    }

    // 7. a page opening another app

    @Test
    public void anotherAppOpensOnceAlwaysOrNeverAsChosenForTheSite() throws Exception {
        BrowserActivity browser = run.startBrowser("https://shop.example.org/pay");
        WebView page = AppRun.controller(browser).getCurrentTab().getWebView();
        String app = "weixin://dl/business";
        // An https link returns false, so the web view loads it itself.
        assertFalse(follow(page, "https://shop.example.org/pay", "https://shop.example.org/next")); // the browser loads it
        // A link in another scheme returns true, and a dialog asks how to open it.
        assertTrue(follow(page, "https://shop.example.org/pay", app));
        choose(com.tormetra.publiccode.R.id.oauth_once);
        assertEquals(app, shadowOf(browser).getNextStartedActivity().getDataString());

        // After "once" the same page's link asks again.
        follow(page, "https://shop.example.org/pay", app);
        choose(com.tormetra.publiccode.R.id.oauth_always);
        assertEquals(app, shadowOf(browser).getNextStartedActivity().getDataString());
        Dialog asked = ShadowDialog.getLatestDialog();
        // After "always", a page on the same host opens the app with no new dialog.
        follow(page, "https://shop.example.org/cart", app);
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertEquals(app, shadowOf(browser).getNextStartedActivity().getDataString());

        // A page on another host asks again; after "no", nothing starts, and a second link from
        // that host neither asks nor starts anything.
        follow(page, "https://other.example.net/", app);
        choose(com.tormetra.publiccode.R.id.oauth_no);
        assertNull(shadowOf(browser).getNextStartedActivity());
        asked = ShadowDialog.getLatestDialog();
        follow(page, "https://other.example.net/", app);
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    /** The page at pageUrl follows a link to url; true when the browser leaves it to the app. */
    private static boolean follow(WebView page, String pageUrl, String url) {
        // The page address is pushed first so the web view's current address is the page making
        // the request.
        shadowOf(page).pushEntryToHistory(pageUrl);
        // The request reads as a main-frame GET from a user gesture, not a redirect, with no
        // headers.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public java.util.Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        });
    }

    // 8. the block list

    @Test
    public void aBlockedAddressShowsTheBlockedPageInstead() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/");
        String blocked = run.server.baseUrl() + "/blocked";
        WebView view = AppRun.controller(browser).getCurrentTab().getWebView();
        ShadowWebView page = shadowOf(view);
        // A link to the blocked address is taken over (true) and replaced by the app's blocked
        // page, loaded as data with the blocked address as base.
        assertTrue(follow(view, "https://example.org/", blocked)); // a link on the page
        ShadowWebView.LoadDataWithBaseURL linked = page.getLastLoadDataWithBaseURL();
        assertEquals(blocked, linked.baseUrl);
        assertTrue(linked.data.contains("无法访问"));
        run.last.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(blocked))); // a link handed in
        // A blocked link handed in by intent is not loaded either; the last address loaded stays
        // the start page.
        assertEquals("https://example.org/", page.getLastLoadedUrl());
        // A new loadDataWithBaseURL call is recorded, again based on the blocked address.
        assertNotSame(linked, page.getLastLoadDataWithBaseURL());
        assertEquals(blocked, page.getLastLoadDataWithBaseURL().baseUrl);
    }

    private static boolean hasPng(File dir) {
        // list() gives null when the folder does not exist; that counts as no PNG.
        String[] names = dir.list();
        return names != null && Arrays.stream(names).anyMatch(name -> name.endsWith(".png"));
    }

    private static PhoneUiController ui(BrowserActivity browser) throws Exception {
        // The controller's fragment is the phone UI controller that holds the bars and menus.
        return (PhoneUiController) AppRun.controller(browser).getFragment();
    }

    private static void enter(View view) {
        // Both key down and key up are sent, as a real Enter press would send them.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    private static void back(BrowserActivity browser) throws Exception {
        // onKeyDown is called directly instead of dispatching the event through the window.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.settle(100);
    }

    /**
     * Long-presses the page over an element of the given hit-test type, the way the engine hands a
     * long press back to the view (WebView.PrivateAccess.super_performLongClick; Robolectric's
     * stand-in engine drops performLongClick).
     */
    private static void longPress(WebView page, int type, String extra) throws Exception {
        // The hit-test result is set first, so the menu reads the element type and its link or
        // image address from it.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        Class<?> access = Class.forName("android.webkit.WebView$PrivateAccess");
        Constructor<?> make = access.getDeclaredConstructor(WebView.class);
        make.setAccessible(true);
        Method longClick = access.getDeclaredMethod("super_performLongClick");
        longClick.setAccessible(true);
        // The call returns true when the press was handled.
        assertTrue((Boolean) longClick.invoke(make.newInstance(page)));
    }

    /** Picks an entry of the menu that is showing (a PopupWindow). */
    private void choose(String text) throws Exception {
        // Only the latest popup is checked, so the menu must be the last popup opened.
        PopupWindow menu = shadowOf(run.app).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        AppRun.find(menu.getContentView(), text).performClick();
        AppRun.settle(100);
    }

    /** Picks an entry of the dialog that is showing. */
    private static void choose(int id) throws Exception {
        // Only the latest dialog is checked, so the chosen dialog must be the last one opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        AppRun.settle(100);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        // Depth-first, returning the first view of the type or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Records the find and stop calls that reach the WebView's engine (Robolectric's stand-in
     * engine answers them without a trace).
     */
    private static List<String> engineCalls(WebView view) throws Exception {
        // mProvider is the WebView's private engine; it is swapped for a proxy that forwards every
        // call unchanged.
        Field field = WebView.class.getDeclaredField("mProvider");
        field.setAccessible(true);
        Object engine = field.get(view);
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        List<String> calls = new ArrayList<>();
        List<String> recorded = Arrays.asList("findAllAsync", "findNext", "clearMatches", "stopLoading");
        field.set(view, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (recorded.contains(method.getName())) {
                StringBuilder call = new StringBuilder(method.getName());
                // Arguments are appended after spaces, so a forward step records "findNext true".
                if (args != null) for (Object arg : args) call.append(' ').append(arg);
                calls.add(call.toString());
            }
            // Every method is forwarded to the original engine, recorded or not, so the page
            // behaves as before.
            return method.invoke(engine, args);
        }));
        // The returned list keeps filling as calls come in, so tests read it after acting.
        return calls;
    }

    /** Serves a PNG holding a QR code of the text, on a web server of its own; returns its address. */
    private String serveCode(String path, String text) throws Exception {
        // The text becomes a 240 by 240 QR module matrix.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Pixels are row-major: the pixel at x, y sits at index y * 240 + x.
                pixels[y * 240 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Compressed to PNG at quality 100, which PNG ignores as it is lossless.
        Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        if (images == null) {
            // Port 0 takes a free port on the loopback address, and the server is started once and
            // reused for later paths.
            images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            images.start();
        }
        // Each path gets its own handler that answers with the PNG bytes and a 200 status.
        images.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // The address uses the loopback host and the port actually bound.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + images.getAddress().getPort() + path;
    }

    private static WebChromeClient.FileChooserParams fileParams(boolean capture) {
        // Only the mode, accept types and capture flag carry values; title, file name hint and
        // createIntent return null.
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return capture;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }
}
