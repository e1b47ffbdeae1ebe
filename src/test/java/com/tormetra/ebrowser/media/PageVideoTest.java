/*
 * Drives the browser through the AppRun rule to load a video page, play a clip in MyJzvdStd and
 * check three things: where the player is attached, which state it reaches and which player
 * choices persist. It also calls the page's WebChromeClient directly to show and hide HTML5
 * fullscreen views. Most tests mark the active network as connected Wi-Fi through playOnPage
 * before playing. One test builds a mobile-data setup of its own and so calls
 * AppRun.playVideoOnPage directly. Saved play positions are read back through WebVideoDao using
 * the page URL, not the video URL, which is why two pages can hold separate entries for one clip.
 */
package com.tormetra.ebrowser.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.view.BrowserWebView;
import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;
import com.tormetra.ebrowser.webViewVideo.WebVideoDao;
import com.tormetra.ebrowser.webViewVideo.WebVideoUtils;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbManager;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.shadows.ShadowToast;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PageVideoTest {
    /**
     * The rule supplies run.server, whose baseUrl prefixes every page and media URL below, and
     * startBrowser, which opens the browser on a given URL.
     */
    @Rule
    public final AppRun run = new AppRun();

    private void wifi(Context context) {
        // Replaces the active network on the shadow ConnectivityManager with a connected Wi-Fi
        // network, so the player sees Wi-Fi as the current connection.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The page loads a video (the WebView reports the resource to its client); the user taps play. */
    private MyJzvdStd playOnPage(BrowserActivity browser, String video) throws Exception {
        // The network has to be set before AppRun.playVideoOnPage, because playback starts inside
        // that call.
        wifi(browser);
        return AppRun.playVideoOnPage(browser, video);
    }

    @Test
    public void aVideoThePageLoadsPlaysInTheAppsPlayerOverThePage() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        BrowserWebView web = AppRun.controller(browser).getTabManager().getSelectedTab().getWebView();
        String video = run.server.baseUrl() + "/media/clip.mp4";
        MyJzvdStd player = playOnPage(browser, video);
        // The player's data source must carry exactly the URL the page loaded, not a rewritten
        // one.
        assertEquals(video, player.jzDataSource.getCurrentUrl());
        // The player's grandparent is the same container that holds the WebView, so the player is
        // laid over the page inside the activity rather than in a window of its own.
        assertSame(web.getParent(), player.getParent().getParent());
        // Every playing test expects state 4 once playVideoOnPage has returned.
        assertEquals(4, player.state);
    }

    @Test
    public void withKeepFloatingOnTheVideoPlaysInAWindowOfItsOwn() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        // The keep-floating preference is switched on before play, so the player is placed in a
        // separate window from the start.
        com.tormetra.publiccode.util.ConfigPrefs.setOpenVideoKeepSuspends(browser, true);
        MyJzvdStd player = playOnPage(browser, run.server.baseUrl() + "/media/float.mp4");
        // The root view belongs to the player's window, and its layout params carry the window
        // type checked next.
        View window = player.getRootView();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        assertEquals(4, player.state);
    }

    @Test
    public void speedLoopSizeLockAndThePlayPositionAreKept() throws Exception {
        String page = run.server.baseUrl() + "/site/video";
        BrowserActivity browser = run.startBrowser(page);
        MyJzvdStd player = playOnPage(browser, run.server.baseUrl() + "/media/clip.mp4");

        // Tapping the speed text opens the list of speeds.
        player.findViewById(R.id.player_speed_text).performClick();
        AppRun.settle(300);
        RecyclerView speeds = player.findViewById(R.id.player_speed_recycler);
        // A RecyclerView binds no rows until it is measured and laid out, so it is given a 1000 by
        // 1000 size by hand; only then can AppRun.find reach the "2.0" row.
        speeds.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        speeds.layout(0, 0, 1000, 1000);
        AppRun.find(speeds, "2.0").performClick();
        // The delta of 0 means the saved speed must be exactly 2.0, and the label on the speed
        // button must change to match it.
        assertEquals(2.0f, WebVideoUtils.getSavedDoubleSpeed(browser), 0);
        assertEquals("2.0", ((TextView) player.findViewById(R.id.player_speed_text)).getText().toString());

        player.findViewById(R.id.player_loop_button).performClick();
        assertEquals("已开启循环播放", ShadowToast.getTextOfLatestToast());
        // The orientation button asks the activity for sensor landscape, which shows up as the
        // requested orientation.
        player.findViewById(R.id.player_orientation_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, browser.getRequestedOrientation());
        player.findViewById(R.id.player_lock_button).performClick();
        assertEquals("已锁定", ShadowToast.getTextOfLatestToast());

        // The reload comes after 3000 of settling while the clip plays, and the play time then
        // stored for the page must be at least 3000.
        AppRun.settle(3000);
        AppRun.controller(browser).getTabManager().getSelectedTab().getWebView().reload();
        WebVideoDao dao = new WebVideoDao(VideoDbManager.getInstance().getDatabase(), browser);
        assertTrue(dao.getPlayTime(page) >= 3000);
        // Opening the history panel must list exactly one entry: this page's video.
        player.findViewById(R.id.player_history_button_layout).performClick();
        RecyclerView history = player.findViewById(R.id.player_history_recycler);
        assertEquals(1, history.getAdapter().getItemCount());
    }

    @Test
    public void theSameVideoOnAnotherPageGetsAHistoryEntryOfItsOwn() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        String video = run.server.baseUrl() + "/media/clip.mp4";
        playOnPage(browser, video);
        // The home button brings up the hot-site grid, and its first item leads to a second page.
        browser.findViewById(R.id.home_button_container).performClick();
        AppRun.settle(300);
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        // The item view comes from the adapter itself, so the click behaves as a tap on a real
        // grid row.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppRun.settle(300);
        String second = AppRun.loadedUrl(browser);
        playOnPage(browser, video);
        WebVideoDao dao = new WebVideoDao(VideoDbManager.getInstance().getDatabase(), browser);
        // The play time is looked up under the second page's URL, so a non-negative result shows
        // that this page got a record of its own for the same video URL.
        assertTrue(dao.getPlayTime(second) >= 0);
    }

    @Test
    public void playStartsOnMobileDataWhileWifiIsConnecting() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        // The active network is connected mobile data while the Wi-Fi entry reports that it is
        // still connecting.
        ConnectivityManager cm = (ConnectivityManager) browser.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        // playOnPage is skipped here because its call to wifi would replace the mobile network set
        // just above.
        MyJzvdStd player = AppRun.playVideoOnPage(browser, run.server.baseUrl() + "/media/clip.mp4");
        assertEquals(4, player.state);
    }

    @Test
    public void html5FullscreenShowsAndHidesThePagesCustomView() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        Tab tab = AppRun.controller(browser).getTabManager().getSelectedTab();
        BrowserWebView web = tab.getWebView();
        // The shadow returns the WebChromeClient the browser installed, so the test can call
        // onShowCustomView as the web engine would.
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View custom = new FrameLayout(browser);
        // A one-element array lets the lambda set a flag, since a local boolean captured by a
        // lambda cannot be assigned.
        boolean[] hidden = {false};
        chrome.onShowCustomView(custom, () -> hidden[0] = true);
        AppRun.settle(200);
        assertTrue(custom.isShown());
        // The guide is checked again after 5000 more of settling, when it must no longer be shown.
        View guide = browser.findViewById(R.id.ad_tip_layout); // shown on the first fullscreen, for 5 s
        assertTrue(guide.isShown());
        AppRun.settle(5000);
        assertFalse(guide.isShown());
        // Hiding must make the browser call the callback passed to onShowCustomView and detach the
        // custom view from its parent.
        chrome.onHideCustomView();
        AppRun.settle(200);
        assertTrue(hidden[0]);
        assertNull(custom.getParent());
    }

    @Test
    public void aSecondFullscreenRequestIsDeclinedAndTheFirstViewStaysShown() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        WebChromeClient chrome = shadowOf(AppRun.controller(browser).getTabManager().getSelectedTab().getWebView()).getWebChromeClient();
        View custom = new FrameLayout(browser);
        chrome.onShowCustomView(custom, () -> { });
        boolean[] declined = {false};
        // A second request arrives while the first view is still showing; the browser must answer
        // it by calling its callback and must leave the first view in place.
        chrome.onShowCustomView(new FrameLayout(browser), () -> declined[0] = true);
        AppRun.settle(200);
        assertTrue(declined[0]);
        assertTrue(custom.isShown());
    }
}
