/*
 * Checks the browser's home screen and tab handling under Robolectric; the AppRun rule supplies
 * the app and a fake server whose base URL and request log the tests read. Grid tests read titles
 * from the hot-site adapter and click cells. The edit and city tests start the child activity from
 * the recorded intent and hand its result back by hand. Tab tests drive the overview reached from
 * the bottom bar. restart() takes the browser through focus loss, pause, stop and destroy before
 * relaunching; the weather-cache and tab-restore tests use it to check what survives.
 */
package com.tormetra.ebrowser.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.ChoiceCityActivity;
import com.tormetra.ebrowser.EditActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.core.controller.TabManager;
import com.tormetra.ebrowser.entity.BookItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAndTabsTest {
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Reads titles from the adapter's items rather than from views, so every cell counts, whether
     * shown or not.
     */
    private static List<String> gridTitles(BrowserActivity browser) {
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((BookItem) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static void clickGridCell(BrowserActivity browser, int position) {
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        // Builds the cell view from the adapter, because the grid has never been laid out and has
        // no child views to click.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    @Test
    public void theGridShowsTheServerSitesAndACellLoadsItsSiteInTheTab() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        // Four sites from the server, plus a trailing cell with an empty title.
        assertEquals(List.of("新闻", "视频", "小说", "游戏", ""), gridTitles(browser));
        clickGridCell(browser, 0);
        // Cell 0 loads the server's /site/news page in the current tab.
        assertEquals(run.server.baseUrl() + "/site/news", AppRun.loadedUrl(browser));
    }

    @Test
    public void aLongPressEditsTheSitesAndTheGridFollows() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        // Calls the long-press listener directly, with the first cell at position 0.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        ShadowActivity.IntentForResult edit = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), edit.intent.getComponent().getClassName());
        Activity editor = run.start(edit.intent);
        // find returns the first match, so the first listed site's delete control is the one
        // clicked.
        AppRun.find(editor.getWindow().getDecorView(), "删除").performClick(); // the first site, 新闻
        AppRun.settle(300);
        // Hands the editor's result code and intent back to the browser, standing in for the
        // system's return to the caller.
        shadowOf(browser).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppRun.settle(300);
        assertEquals(List.of("视频", "小说", "游戏", ""), gridTitles(browser));
    }

    @Test
    public void theCalendarEntrySearches() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        browser.findViewById(R.id.calendar_entry).performClick();
        // The search word arrives percent-encoded in the word parameter of the server's search
        // path.
        assertEquals(run.server.baseUrl() + "/search?word=%E6%97%A5%E5%8E%86", AppRun.loadedUrl(browser));
    }

    @Test
    public void aNewCityRefreshesTheWeatherWhoseAnswerIsKeptTenMinutes() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        // Captured before run.start launches the chooser, so restart() below gets the browser's
        // own controller.
        ActivityController<? extends Activity> browserLife = run.last;
        browser.findViewById(R.id.change_city).performClick();
        ShadowActivity.IntentForResult choice = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(ChoiceCityActivity.class.getName(), choice.intent.getComponent().getClassName());
        Activity chooser = run.start(choice.intent);
        ((EditText) chooser.findViewById(R.id.city_input)).setText("上海");
        ((EditText) chooser.findViewById(R.id.district_input)).setText("");
        // Confirms the city with an empty district; the result is then forwarded as in the edit
        // test.
        chooser.findViewById(R.id.city_sure).performClick();
        shadowOf(browser).receiveResult(choice.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // Gives the weather request time to reach the fake server and the answer time to fill the
        // views.
        AppRun.settle(1500);
        assertEquals("上海", ((TextView) browser.findViewById(R.id.weather_address)).getText().toString());
        assertEquals("多云", ((TextView) browser.findViewById(R.id.weather_temp)).getText().toString());

        // The weather requests so far; the restart below must add none, so the answer is served
        // from what was kept.
        long asked = weatherRequests();
        BrowserActivity again = restart(browserLife);
        assertEquals(asked, weatherRequests());
        assertEquals("上海", ((TextView) again.findViewById(R.id.weather_address)).getText().toString());
    }

    private long weatherRequests() {
        // Counts the logged requests whose text contains the weather query path.
        return run.server.requests().stream().filter(r -> r.contains("AppSettings.ashx?type=19")).count();
    }

    /** The tab overview, as the bottom bar's tabs button opens it. */
    private static View openOverview(BrowserActivity browser) {
        browser.findViewById(R.id.close_tabs_container).performClick();
        // settle throws InterruptedException, but this helper declares none, so the exception is
        // wrapped.
        try {
            AppRun.settle(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The overview is recognized by its new-tab button label; the root of that view is
        // returned so searches cover the whole overview window.
        View overview = AppRun.find(browser.getWindow().getDecorView(), "新建窗口");
        assertNotNull("no tab overview", overview);
        return overview.getRootView();
    }

    private static void clickInOverview(BrowserActivity browser, String text) throws Exception {
        View view = AppRun.find(openOverview(browser), text);
        assertNotNull("no \"" + text + "\" in the tab overview", view);
        view.performClick();
        AppRun.settle(400); // the overview slides away
    }

    @Test
    public void theOverviewOpensSwitchesAndClosesTabs() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        TabManager tabs = AppRun.controller(browser).getTabManager();
        clickGridCell(browser, 0);
        Tab first = tabs.getSelectedTab();
        String news = run.server.baseUrl() + "/site/news";

        clickInOverview(browser, "新建窗口");
        // The new tab is appended and selected: index 1 of 2.
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedIndex());
        Tab second = tabs.getSelectedTab();

        // the first card shows the first tab's address; a tap on it switches back
        View card = (View) AppRun.find(openOverview(browser), news).getParent().getParent();
        card.performClick();
        AppRun.settle(500);
        assertSame(first, tabs.getSelectedTab());

        // closing the selected tab selects the other one
        clickInOverview(browser, "×");
        // One tab remains, and it is the second one.
        assertEquals(1, tabs.getTabCount());
        assertSame(second, tabs.getSelectedTab());
    }

    @Test
    public void atTwentyTabsNoMoreOpenAndTheUserIsTold() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        TabManager tabs = AppRun.controller(browser).getTabManager();
        // Each round opens the overview afresh, because a click inside it closes it.
        while (tabs.getTabCount() < 20) {
            clickInOverview(browser, "新建窗口");
        }
        // Cleared so the assertion sees only what the 21st attempt shows.
        ShadowToast.reset();
        clickInOverview(browser, "新建窗口");
        assertEquals(20, tabs.getTabCount());
        // The count stays at 20, and the user gets the R.string.developing text.
        assertEquals(browser.getString(R.string.developing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTabsComeBackAfterARestart() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        // Tab 0 loads /site/video before the new tab, left on its home page, is added.
        clickGridCell(browser, 1);
        clickInOverview(browser, "新建窗口");
        assertEquals(2, AppRun.controller(browser).getTabManager().getTabCount());

        BrowserActivity again = restart(run.last);
        TabManager tabs = AppRun.controller(again).getTabManager();
        assertEquals(2, tabs.getTabCount());
        // Each restored tab reloads its own address: tab 0 its site, tab 1 the packaged home page.
        assertEquals(run.server.baseUrl() + "/site/video", shadowOf(tabs.getTab(0).getWebView()).getLastLoadedUrl());
        // the tab left on its home page loads the home page the app ships
        String home = shadowOf(tabs.getTab(1).getWebView()).getLastLoadedUrl();
        assertEquals("file:///android_asset/home/custompage.html", home);
        // Strips the asset prefix to open home/custompage.html and confirms it is the home page by
        // its title.
        try (java.io.InputStream page = again.getAssets().open(home.substring("file:///android_asset/".length()))) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<title>首页</title>"));
        }
    }

    /** The user leaves the browser (it loses focus, stops and is destroyed) and starts the app again. */
    private BrowserActivity restart(ActivityController<? extends Activity> old) throws Exception {
        // Focus is gained and then lost before pause, in the order a user leaving would produce.
        old.windowFocusChanged(true);
        old.windowFocusChanged(false);
        old.pause().stop().destroy();
        // Settles after destroy so any work it triggers can run before the relaunch.
        AppRun.settle(300);
        // relaunch returns a new BrowserActivity, which callers use from here on in place of the
        // old one.
        return run.relaunch();
    }
}
