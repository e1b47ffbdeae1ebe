/*
 * Drives the browser activity under Robolectric to check that visited pages, star bookmarks and
 * reader bookmarks reach the bookmark/history screen, and that they can be opened or deleted from
 * it. The helpers form one chain. visit and finish load a page and fire the web view client's
 * start and finish callbacks so the app records it. openBookmarksAndHistory starts the screen from
 * the intent the menu asked for. titles, pick and longPressAndDelete then read and act on the list
 * of whichever pager page is current. One test caps the app's database at its present size to
 * check the full-storage notice.
 */
package com.tormetra.ebrowser.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tormetra.ebrowser.AddFavoriteActivity;
import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BookmarkHistoryActivity;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.database.DatabaseManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarksAndHistoryTest {
    /**
     * The rule is shared by every test; the static helpers that must start activities take it as a
     * parameter.
     */
    @Rule
    public final AppRun run = new AppRun();

    /** A tap on a home grid cell, then the page finishes loading. */
    private static void visit(BrowserActivity browser, int cell) throws Exception {
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        // The cell index serves as both position and id, and the clicked view is freshly built by
        // the adapter rather than the one on screen, which is all the grid's listener is handed.
        grid.performItemClick(grid.getAdapter().getView(cell, null, grid), cell, cell);
        finish(browser);
    }

    /** The selected tab's web view reports its page loaded (Robolectric's web view titles a page by its address). */
    private static void finish(BrowserActivity browser) throws Exception {
        WebView web = AppRun.controller(browser).getTabManager().getSelectedTab().getWebView();
        // The address is read back from the shadow, so the callbacks report exactly what the tab
        // loaded; in the calendar step that is the search address.
        String url = shadowOf(web).getLastLoadedUrl();
        // The callbacks are fired by hand and in load order, start before finish, because
        // Robolectric's web view does not call its client.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        AppRun.settle(200);
    }

    /** The menu's bookmarks button opens the bookmark/history screen; the page at the given tab is shown. */
    private static Activity openBookmarksAndHistory(AppRun run, BrowserActivity browser, int page) throws Exception {
        // Tapping the title bar container opens the menu; the wait lets the menu's buttons appear
        // before the bookmarks button is clicked.
        browser.findViewById(R.id.title_bar_container).performClick();
        AppRun.settle(300);
        browser.findViewById(R.id.menu_bookmark_button).performClick();
        // The menu starts the screen for a result, so its intent is taken from the browser's
        // shadow and started by hand through the rule.
        ShadowActivity.IntentForResult opened = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(BookmarkHistoryActivity.class.getName(), opened.intent.getComponent().getClassName());
        Activity screen = run.start(opened.intent);
        ((ViewPager) screen.findViewById(R.id.viewpager_universal)).setCurrentItem(page);
        AppRun.settle(300);
        return screen;
    }

    /** The titles listed on the shown page of the screen, top down. */
    private static List<String> titles(Activity screen) {
        List<String> titles = new ArrayList<>();
        ListView list = shownList(screen);
        // Only data rows are read: with one header, three rows and no footer, getCount is 4 and i
        // runs from 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            // The title is taken as the first child of the row's first child; a row layout with
            // another nesting makes these casts fail.
            titles.add(((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getText().toString());
        }
        return titles;
    }

    private static ListView shownList(Activity screen) {
        ViewPager pager = screen.findViewById(R.id.viewpager_universal);
        // The list follows the pager's current item, so titles, pick and longPressAndDelete act on
        // the page chosen in openBookmarksAndHistory (0 bookmarks, 1 novel, 2 history in these
        // tests).
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        return findList(page.getView());
    }

    private static ListView findList(View view) {
        // Depth-first search: the first ListView met wins, and null comes back when the page holds
        // none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View row(ListView list, int index) {
        // The index counts data rows only; the header count is added to reach the adapter
        // position.
        return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list);
    }

    /** The screen's answer goes back to the browser, which loads the picked page. */
    private static void pick(BrowserActivity browser, Activity screen, int index) throws Exception {
        ListView list = shownList(screen);
        // The position passed includes the headers while the id is the bare data index, the same
        // pair used for the long press.
        list.performItemClick(row(list, index), index + list.getHeaderViewsCount(), index);
        // The screen's result is handed to the browser by hand, with the screen's own starting
        // intent as the request, because Robolectric does not carry results between activities.
        shadowOf(browser).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.settle(300);
    }

    private static void longPressAndDelete(Activity screen, int index) throws Exception {
        ListView list = shownList(screen);
        // The listener is called directly, then the row is rebuilt from the adapter, so the delete
        // control must come from the adapter's state after the long press.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, index), index + list.getHeaderViewsCount(), index);
        View delete = AppRun.find(row(list, index), "删除");
        assertNotNull("no delete button", delete);
        delete.performClick();
        AppRun.settle(200);
    }

    @Test
    public void visitedPagesAreListedNewestFirstDeletedAndOpened() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        String news = run.server.baseUrl() + "/site/news";
        String video = run.server.baseUrl() + "/site/video";
        // The calendar entry opens a search for a fixed word; this is the search address that
        // finish will report for it.
        String calendar = run.server.baseUrl() + "/search?word=%E6%97%A5%E5%8E%86";
        visit(browser, 0);
        visit(browser, 1);
        // Back to the home page so the calendar entry is on screen to click.
        AppRun.controller(browser).getCurrentTab().loadHome();
        browser.findViewById(R.id.calendar_entry).performClick();
        finish(browser);
        Activity screen = openBookmarksAndHistory(run, browser, 2);
        // Newest first: the calendar search was visited last and is listed at the top, news first
        // and at the bottom.
        assertEquals(List.of(calendar, video, news), titles(screen));

        // Row 0 is the calendar search, so only video and news remain.
        longPressAndDelete(screen, 0);
        assertEquals(List.of(video, news), titles(screen));

        // After the deletion, index 1 is the news page.
        pick(browser, screen, 1);
        assertEquals(news, AppRun.loadedUrl(browser));

        // The screen is opened again because pick returned from it to the browser.
        screen = openBookmarksAndHistory(run, browser, 2);
        AppRun.find(screen.getWindow().getDecorView(), "清空历史").performClick();
        AppRun.settle(200);
        assertEquals(List.of(), titles(screen));
    }

    @Test
    public void privateAndServerSitePagesAreNotKeptWhileHttpAndHttpsPagesAre() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/");
        // The start page is reported loaded so it is recorded like any http or https page.
        finish(browser);
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        AppRun.controller(browser).getCurrentTab().loadHome();
        AppRun.settle(200);
        // The last home cell opens the server's site page, which the final assertion shows is not
        // kept.
        visit(browser, grid.getAdapter().getCount() - 1); // the last cell: the server's site page
        switchIncognitoAtHome(browser); // on
        // Visited while private browsing is on, so cell 0 (news) must not appear.
        visit(browser, 0);
        switchIncognitoAtHome(browser); // off
        visit(browser, 1);
        Activity screen = openBookmarksAndHistory(run, browser, 2);
        // Only the video page and the https start page are kept, newest first.
        assertEquals(List.of(run.server.baseUrl() + "/site/video", "https://example.org/"), titles(screen));
    }

    /** Back on the home page, the menu's private-browsing button. */
    private static void switchIncognitoAtHome(BrowserActivity browser) throws Exception {
        AppRun.controller(browser).getCurrentTab().loadHome();
        browser.findViewById(R.id.title_bar_container).performClick();
        AppRun.settle(300);
        // Each call toggles private browsing, so the test's two calls turn it on and then off
        // again.
        browser.findViewById(R.id.menu_no_trace_button).performClick();
        AppRun.settle(300);
    }

    @Test
    public void aFullDiskWhileSavingTellsTheUser() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        android.database.sqlite.SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        // The cap equals the present size: with 4096-byte pages and 10 pages the database may not
        // grow past 40960 bytes.
        db.setMaximumSize(db.getPageSize() * pages(db)); // the disk is full: the database can't grow
        // Row sizes run 2000, 200, 20 and 2 characters; each size is inserted until
        // SQLiteFullException, so smaller rows fill the space larger ones left, and the loop ends
        // when size reaches 0.
        for (int size = 2000; size > 0; size /= 10) { // and its pages are filled up
            try {
                while (true) {
                    android.content.ContentValues filler = new android.content.ContentValues();
                    filler.put("url", "x".repeat(size));
                    filler.put("type", 99);
                    db.insertOrThrow("record", null, filler);
                }
            } catch (android.database.sqlite.SQLiteFullException full) {
                // next, smaller rows
            }
        }
        // Visiting a page makes the app save it, which now fails on the full database; the latest
        // toast must be the app's storage-full notice.
        visit(browser, 0);
        assertEquals("存储空间已满，请及时清理", ShadowToast.getTextOfLatestToast());
    }

    private static long pages(android.database.sqlite.SQLiteDatabase db) {
        try (android.database.Cursor c = db.rawQuery("PRAGMA page_count", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void theStarAddsThePageToTheBookmarksWhichOpenAndDelete() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        visit(browser, 1);
        String video = run.server.baseUrl() + "/site/video";
        // uiController is private, so reflection reaches it and addFavorite is called as the
        // star's action without clicking the star.
        Field ui = BrowserActivity.class.getDeclaredField("uiController");
        ui.setAccessible(true);
        ((PhoneUiController) ui.get(browser)).addFavorite(); // the star
        // The star starts AddFavoriteActivity with a plain start, not for a result, and the test
        // starts it by hand.
        Intent add = shadowOf(browser).getNextStartedActivity();
        assertEquals(AddFavoriteActivity.class.getName(), add.getComponent().getClassName());
        Activity adder = run.start(add);
        // The form opens filled with the current page's address.
        assertEquals(video, ((EditText) adder.findViewById(R.id.favorite_url)).getText().toString());
        ((EditText) adder.findViewById(R.id.favorite_title)).setText("视频页");
        adder.findViewById(R.id.favorite_save).performClick();
        AppRun.settle(200);

        AppRun.controller(browser).getCurrentTab().loadHome();
        // Page 0 of the screen holds the star bookmarks.
        Activity screen = openBookmarksAndHistory(run, browser, 0);
        assertEquals(List.of("视频页"), titles(screen));
        pick(browser, screen, 0);
        assertEquals(video, AppRun.loadedUrl(browser));

        // Reopened because pick returned to the browser.
        screen = openBookmarksAndHistory(run, browser, 0);
        longPressAndDelete(screen, 0);
        assertEquals(List.of(), titles(screen));
    }

    @Test
    public void theNovelTabListsTheReadersBookmarks() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        visit(browser, 1);
        browser.findViewById(R.id.bookmark_layout).performClick(); // the reader's bookmark button
        assertEquals("已成功添加书签", ShadowToast.getTextOfLatestToast());
        // Page 1 lists the reader's bookmarks; the entry reads as the address because the page's
        // title was its address.
        Activity screen = openBookmarksAndHistory(run, browser, 1);
        assertEquals(List.of(run.server.baseUrl() + "/site/video"), titles(screen));
    }
}
