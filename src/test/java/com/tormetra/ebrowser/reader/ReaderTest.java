/*
 * Drives the app's reading mode end to end under Robolectric. Before each test a local HTTP server
 * serves a book index and two chapter pages. openReader turns novel mode on, loads the index and
 * then chapter 1 so the transcoder switches the tab into reading, and fills the browser, reader,
 * page and pages fields that every other helper relies on, so it must run first in each test. The
 * catalogue tests hand JSON to the page's toApp bridge in place of the page script, and the
 * read-aloud tests replay the app's last service intent into a ReadAloudService built by hand.
 * stopSite resets NovelMode's static flags so one test's reading state cannot leak into the next.
 */
package com.tormetra.ebrowser.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.fragment.WebFragment;
import com.tormetra.ebrowser.yuedu.page.PageController;
import com.tormetra.ebrowser.yuedu.page.PageView;
import com.tormetra.ebrowser.yuedu.service.ReadAloudService;
import com.tormetra.publiccode.adapter.CatalogueAdapter;
import com.tormetra.publiccode.noveltranscode.NovelMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Reading mode: a novel's chapter pages, served from this machine, read in the app's reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Supplies the helpers used throughout: startBrowser, start, settle, find, click and
     * loadedUrl.
     */
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Created fresh for every test on a port the system picks, so book's URL differs from one test
     * to the next.
     */
    private HttpServer site;
    /**
     * Base URL ending in /book/: the index is book itself and the chapters are book + "1.html" and
     * book + "2.html".
     */
    private String book;

    @Before
    public void serveNovel() throws Exception {
        site = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // One handler serves every path: only the two chapter paths get chapter pages, and
        // anything else, /book/ and list2.html included, gets the index page, which links both
        // chapters but has no chapter body.
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String page;
            // Chapter 1 links chapter 2 as its next chapter; chapter 2 is built with null, so it
            // has no next link, and that is what produces the end-of-book toast later.
            if (path.equals("/book/1.html")) {
                page = chapter("第一章 山门", "/book/2.html");
            } else if (path.equals("/book/2.html")) {
                page = chapter("第二章 下山", null);
            } else {
                page = "<html><head><title>书</title></head><body><a href=\"/book/1.html\">第一章 山门</a><a href=\"/book/2.html\">第二章 下山</a></body></html>";
            }
            // The length comes from the UTF-8 bytes rather than the string because each of these
            // CJK characters takes three bytes, and sendResponseHeaders must get the exact body
            // length.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange ends the response; without it the client would keep waiting for
            // more body.
            exchange.close();
        });
        site.start();
        // Read after start so the port is the one actually bound, not the 0 that was requested.
        book = "http://127.0.0.1:" + site.getAddress().getPort() + "/book/";
    }

    @After
    public void stopSite() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        site.stop(0);
        // These flags are static, so they outlive the activity and would carry into the next test
        // in the same JVM unless reset here.
        NovelMode.enabled = false;
        NovelMode.isReading = false;
    }

    /**
     * Builds a chapter page: a nav bar holding the index link plus a next-chapter link when next
     * is non-null, an h1 title, and a content div of 40 numbered paragraphs. The page title is the
     * chapter title with a suffix. Forty paragraphs are more than one reader page holds, which is
     * what lets the tests turn pages within a chapter.
     */
    private static String chapter(String title, String next) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 40; i++) {
            text.append("<p>").append(title).append("，第").append(i).append("段：山风吹过石阶，少年背着竹篓一步一步向上走去，云雾在他脚下翻涌。</p>");
        }
        return "<html><head><title>" + title + "_书</title></head><body><div class=\"nav\"><a href=\"/book/\">目录</a>"
                + (next == null ? "" : "<a href=\"" + next + "\">下一章</a>") + "</div><h1>" + title + "</h1><div id=\"content\">" + text + "</div></body></html>";
    }

    /** The tab's web view is sent to url (a link on the page) and reports it loaded; the transcoder's read goes on. */
    private static void open(Tab tab, String url) throws Exception {
        WebView web = tab.getWebView();
        // The load is skipped when the view already holds this URL, so a load the app started
        // itself (the next chapter, a catalogue jump) is not sent twice.
        if (!url.equals(shadowOf(web).getLastLoadedUrl())) web.loadUrl(url);
        // Robolectric's web view never fires its client callbacks, so start and finish are called
        // by hand, and onPageFinished is what sets the transcoder reading the page.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Gives the transcoder's background work 1.5 s to parse the page and build the reader
        // before anything is asserted.
        AppRun.settle(1500);
    }

    /** From the app's start: novel mode on (the bottom bar's tabs button), the book's page, then its first chapter's link. */
    private Tab openReader() throws Exception {
        browser = run.startBrowser(null);
        // The tabs button both switches novel mode on and opens the tab overview, which is why
        // back is pressed straight after.
        browser.findViewById(R.id.close_tabs_container).performClick();
        AppRun.settle(300);
        back(); // the tab overview closes
        Tab tab = AppRun.controller(browser).getTabManager().getSelectedTab();
        open(tab, book);
        // The index has chapter links but no chapter body, so reading must not start yet; this
        // shows the transcoder tells an index from a chapter.
        assertFalse(NovelMode.isReading); // no chapter on the book's page
        open(tab, book + "1.html");
        assertTrue(NovelMode.isReading);
        reader = tab.getFragment();
        page = tab.getPageView();
        // pageController is private in WebFragment, so it is read by reflection; renaming that
        // field breaks every test here.
        Field field = WebFragment.class.getDeclaredField("pageController");
        field.setAccessible(true);
        pages = (PageController) field.get(reader);
        return tab;
    }

    private BrowserActivity browser;
    private WebFragment reader;
    private PageView page;
    private PageController pages;

    /**
     * x and y are fractions of the page view: (0.9, 0.9) is the lower right that the tests use to
     * turn forward, (0.1, 0.9) turns back, and (0.5, 0.5) is the middle that opens the menu. The
     * up event follows the down by 50 ms, making a short tap.
     */
    private void tap(float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page.getWidth() * x, page.getHeight() * y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, page.getWidth() * x, page.getHeight() * y, 0));
        AppRun.settle(400);
    }

    private void back() throws Exception {
        // Goes through the activity's own key handling, so whatever back does there (closing the
        // tab overview, showing the reader's exit dialog) is what gets exercised.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppRun.settle(300);
    }

    private void click(int id) throws Exception {
        browser.findViewById(id).performClick();
        AppRun.settle(300);
    }

    /** The reader's menu opens the catalogue page in the catalogue's web view. */
    private WebView openCatalogue() throws Exception {
        tap(0.5f, 0.5f); // the menu
        click(R.id.catalogue_button);
        // webView is a private field of the fragment holding the catalogue's web view, which is a
        // different view from the tab's web view showing the chapter.
        Field field = WebFragment.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(reader);
    }

    /** The catalogue page's script reports what it found to the app (Robolectric has no JS engine). */
    private static void report(WebView catalogue, String menuInfo) throws Exception {
        // toApp is the name the bridge is registered under. setMenuInfo is looked up by reflection
        // because the bridge's class is not visible here, and it is made accessible in case it is
        // not public.
        Object bridge = shadowOf(catalogue).getJavascriptInterface("toApp");
        Method setMenuInfo = bridge.getClass().getMethod("setMenuInfo", String.class);
        setMenuInfo.setAccessible(true);
        setMenuInfo.invoke(bridge, menuInfo);
        AppRun.settle(300);
    }

    /** A catalogue page's report: chapters from..to of the book ("第n章", n.html), and its next page. */
    private String chapters(int from, int to, String next) {
        StringBuilder list = new StringBuilder();
        for (int i = from; i <= to; i++) {
            // The comma goes before every entry except the first, which keeps the JSON array
            // valid.
            list.append(i == from ? "" : ",").append("{\"title\":\"第").append(i).append("章\",\"link\":\"").append(book).append(i).append(".html\"}");
        }
        return "{\"chapter\":[" + list + "],\"next\":\"" + next + "\",\"select\":[],\"pagetitle\":\"书\"}";
    }

    /** What the app asked the read-aloud service to read last (the download service started with the app comes first). */
    private Intent lastReading() {
        // Draining the queue means each call sees only services started since the previous call.
        // Only intents carrying a content extra count as read-aloud requests, the latest one wins,
        // and null is returned when none was started.
        Intent last = null;
        for (Intent service; (service = shadowOf(browser).getNextStartedService()) != null; ) {
            if (service.hasExtra("content")) last = service;
        }
        return last;
    }

    private static String novelToast() {
        // This toast uses a custom view, so its text is read from tv_novel_hide rather than from
        // ShadowToast's plain text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_novel_hide)).getText().toString();
    }

    @Test
    public void aChapterPageOpensInTheReaderAndTurnsIntoTheNextChapterToTheEnd() throws Exception {
        Tab tab = openReader();
        assertEquals("第一章 山门", reader.getFictionList().get(0).getTitle());
        // The reader's text starts with the h1 title on its own line, then each paragraph indented
        // by two ideographic spaces (U+3000).
        assertTrue(pages.getCurrentText().startsWith("第一章 山门\n\u3000\u3000第一章 山门，第1段"));
        tap(0.9f, 0.9f);
        // Page positions are zero-based: one forward tap goes from 0 to 1, and one back tap
        // returns to 0.
        assertEquals(1, pages.getCurPagePos());
        tap(0.1f, 0.9f);
        assertEquals(0, pages.getCurPagePos());

        while (pages.getCurrentChapter() != null) tap(0.9f, 0.9f);
        // getCurrentChapter turns null once the reader has stepped past chapter 1's last page, and
        // by then it has asked the tab to load the next-chapter link.
        assertEquals(book + "2.html", AppRun.loadedUrl(browser)); // past the last page the next chapter is asked for
        // The load was only requested; reporting it finished makes the transcoder append chapter 2
        // to the fiction list, so it sits at chapter position 1.
        open(tab, book + "2.html");
        assertEquals(2, reader.getFictionList().size());
        assertEquals(1, pages.getCurChapterPos());
        assertTrue(pages.getCurrentText().startsWith("第二章 下山"));

        while (pages.getCurrentChapter() != null) tap(0.9f, 0.9f);
        // Stepping past chapter 2's end has no next link to follow, so the reader shows a toast
        // instead of loading anything.
        tap(0.9f, 0.9f); // the second chapter has no next one
        assertEquals("没有下一章了", novelToast());
    }

    @Test
    public void theCatalogueListsTheChaptersAndJumps() throws Exception {
        Tab tab = openReader();
        WebView catalogue = openCatalogue();
        // The catalogue opens on the index page that the chapter's nav bar links to.
        assertEquals(book, shadowOf(catalogue).getLastLoadedUrl());
        report(catalogue, "{\"chapter\":[{\"title\":\"第一章 山门\",\"link\":\"" + book
                + "1.html\"},{\"title\":\"第二章 下山\",\"link\":\"" + book + "2.html\"}],\"next\":\"\",\"select\":[],\"pagetitle\":\"书\"}");
        RecyclerView list = browser.findViewById(R.id.rv_chapter);
        // Robolectric runs no layout pass on its own, so the list is measured and laid out at
        // 600x1200 to bind its rows before find can see them.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1200);
        assertNotNull(AppRun.find(list, "第二章 下山"));
        AppRun.find(list, "第二章 下山").performClick();
        AppRun.settle(300);
        assertEquals(book + "2.html", AppRun.loadedUrl(browser));
        open(tab, book + "2.html");
        // A jump from the catalogue replaces the fiction list instead of appending to it, so it
        // holds only chapter 2, whereas page turning grew it to 2 entries.
        assertEquals(1, reader.getFictionList().size());
        assertTrue(pages.getCurrentText().startsWith("第二章 下山"));
    }

    @Test
    public void aCatalogueWithoutChaptersSaysItCannotBeRead() throws Exception {
        openReader();
        // An empty chapter array makes the catalogue panel show its failure layout with the
        // not-parsable message.
        report(openCatalogue(), chapters(1, 0, ""));
        assertEquals(View.VISIBLE, browser.findViewById(R.id.ll_loaded_fair).getVisibility());
        assertEquals("目录不支持解析", ((TextView) browser.findViewById(R.id.tv_catalogure_fair)).getText().toString());
    }

    @Test
    public void inDescendingOrderTheCataloguesNextPageIsKept() throws Exception {
        openReader();
        WebView catalogue = openCatalogue();
        // Eight chapters, 2 to 9, with list2.html given as the catalogue's next page.
        report(catalogue, chapters(2, 9, book + "list2.html"));
        click(R.id.ll_chapter_sort); // 第9章 … 第2章
        RecyclerView list = browser.findViewById(R.id.rv_chapter);
        // A list 400 px tall cannot show all eight rows at once, so there is something to drag.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 400);
        long t = SystemClock.uptimeMillis(); // a slow drag up to the list's end, no fling: the next page is loaded
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 380, 0));
        // Twelve moves of 30 px, one every 50 ms, take the finger from y 380 towards the top; the
        // final move and the up come 300 ms later at 20, slow enough that no fling starts.
        for (int i = 1; i <= 12; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 300, 380 - 30 * i, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_MOVE, 300, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 300, 20, 0));
        // Reaching the end of the reversed list still loads the next page from the report; the
        // descending order does not change which page comes next.
        assertEquals(book + "list2.html", shadowOf(catalogue).getLastLoadedUrl());
        report(catalogue, chapters(10, 10, ""));
        // The next page's chapter 10 ends up first in the adapter: in descending order, later
        // chapters go to the top.
        assertEquals("第10章", ((CatalogueAdapter) list.getAdapter()).getChapters().get(0).getTitle());
    }

    @Test
    public void theSettingsChangeThePage() throws Exception {
        openReader();
        tap(0.5f, 0.5f);
        click(R.id.web_settings_button); // settings
        String before = pages.getCurrentText();
        click(R.id.font_size_zoom_in);
        // The first zoom-in step lands on 22; larger text fits fewer characters on a page, so the
        // current page's text gets shorter.
        assertEquals(ReadSettings.getInstance().getFontSize(), 22);
        assertTrue(pages.getCurrentText().length() < before.length());
        for (int i = 0; i < 10; i++) {
            // The buttons ignore a click that follows the previous one too quickly, so each click
            // waits 600 ms.
            Thread.sleep(600); // the buttons take one click at a time
            click(R.id.font_size_zoom_in);
        }
        // Ten more clicks stop at 40, the top of the range, and the clicks past it give the
        // out-of-range toast.
        assertEquals(40, ReadSettings.getInstance().getFontSize());
        assertEquals("超出调整范围了", ShadowToast.getTextOfLatestToast());

        Thread.sleep(600);
        click(R.id.reading_seek_3);
        assertEquals(0.6f, ReadSettings.getInstance().getParaSpacing(), 0.01f);
        int colour = ReadSettings.getInstance().getBackgroundColor();
        click(R.id.host_color_4);
        assertEquals(4, ReadSettings.getInstance().getColorIndex());
        // Choosing colour index 4 must change the stored background colour, not only the index.
        assertTrue(colour != ReadSettings.getInstance().getBackgroundColor());
        click(R.id.mode_cover);
        // Cover mode is stored as page mode 0.
        assertEquals(0, ReadSettings.getInstance().getPageMode());
        click(R.id.day_night_layout);
        // The day/night switch writes browser_model to the default preferences and relabels its
        // own button.
        assertEquals("night", PreferenceManager.getDefaultSharedPreferences(browser).getString("browser_model", "day"));
        assertEquals("夜间", ((TextView) browser.findViewById(R.id.day_night_text)).getText().toString());
    }

    @Test
    public void aBookmarkIsSavedAutoReadTurnsAndReadAloudSpeaks() throws Exception {
        openReader();
        tap(0.5f, 0.5f);
        click(R.id.bookmark_layout);
        // The first click saves a bookmark for the current page; after that the button's label
        // changes, and a second click opens the novel bookmark list.
        assertEquals("书签", ((TextView) browser.findViewById(R.id.bookmark_text)).getText().toString());
        click(R.id.bookmark_layout); // now it opens the novel bookmarks
        Intent opened = shadowOf(browser).getNextStartedActivityForResult().intent;
        // Robolectric only records started activities, so the bookmark screen is started by hand
        // from the recorded intent.
        Activity marks = run.start(opened);
        AppRun.settle(500);
        // The heading counts the novel bookmarks, so it shows that exactly one was saved.
        assertNotNull(AppRun.find(marks.getWindow().getDecorView(), "小说书签（1）"));

        tap(0.5f, 0.5f);
        click(R.id.web_settings_button); // settings
        click(R.id.mode_simulation); // auto-read comes with this page mode
        assertEquals(View.VISIBLE, browser.findViewById(R.id.auto_read).getVisibility());
        click(R.id.auto_read);
        // The auto-read dialog's continue button lets auto-reading run; after 2 s the private
        // autoOffset must be positive, which shows the next page has started to be uncovered.
        AppRun.click(ShadowDialog.getLatestDialog(), "继续阅读");
        AppRun.settle(2000);
        Field uncovered = PageView.class.getDeclaredField("autoOffset"); // how far the next page is uncovered
        uncovered.setAccessible(true);
        assertTrue(uncovered.getFloat(page) > 0);
        AppRun.click(ShadowDialog.getLatestDialog(), "退出自动阅读");

        // Captured before playing, so it can be compared with what the engine speaks.
        String reading = pages.getCurrentText();
        click(R.id.play_button_icon);
        // Started services do not run under Robolectric, so the last read-aloud intent is replayed
        // into a service built by hand; startCommand(0, 1) delivers it with no flags and start id
        // 1.
        ServiceController<ReadAloudService> aloud = Robolectric.buildService(ReadAloudService.class, lastReading()).create().startCommand(0, 1);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The service speaks only after its TextToSpeech reports a successful init, so the
        // listener is called by hand here.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the device's speech engine is ready
        AppRun.settle(500);
        String spoken = String.join("", engine.getSpokenTextList()); // the page, sentence by sentence
        // Spaces, line breaks and ideographic spaces are stripped on both sides, because splitting
        // the page into sentences changes the breaks between them but not the words.
        assertEquals(reading.replaceAll("[\\s\u3000]", ""), spoken.replaceAll("[\\s\u3000]", ""));
        assertEquals(1, pages.getCurPagePos()); // read to its end, the page turns
        // Destroying the built service releases it so it does not carry into the next test.
        aloud.destroy();
    }

    @Test
    public void readAloudAtAChaptersEndGoesOnFromTheNextChaptersFirstPage() throws Exception {
        Tab tab = openReader();
        while (pages.getCurrentChapter() != null) tap(0.9f, 0.9f); // past the end: the tab loads chapter 2
        // Going past the end started loading chapter 2, but that load is never reported finished
        // here, so one back tap lands on chapter 1's last page with nothing loaded after it.
        tap(0.1f, 0.9f); // back on chapter 1's last page
        tap(0.5f, 0.5f);
        click(R.id.play_button_icon);
        ServiceController<ReadAloudService> aloud = Robolectric.buildService(ReadAloudService.class, lastReading()).create().startCommand(0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppRun.settle(500); // the page is read, no next page yet: the service is told to stop
        aloud.destroy();
        // Reporting chapter 2 loaded now makes the reader go on reading aloud from its first page,
        // which sends a new read-aloud intent whose content is that page's text.
        open(tab, book + "2.html");
        assertEquals(1, pages.getCurChapterPos());
        assertEquals(0, pages.getCurPagePos());
        assertEquals(pages.getCurrentText(), lastReading().getStringExtra("content"));
    }

    @Test
    public void exitReturnsToTheWebPage() throws Exception {
        Tab tab = openReader();
        back();
        // Back in reading mode brings up the exit dialog; choosing its direct exit leaves reading
        // without saving anything first.
        AppRun.click(ShadowDialog.getLatestDialog(), "直接退出");
        AppRun.settle(500);
        assertFalse(NovelMode.isReading);
        assertFalse(NovelMode.enabled);
        // No PageView may remain among the tab web view's children, which shows the reader's view
        // was taken out and the web page is back.
        for (int i = 0; i < tab.getWebView().getChildCount(); i++) {
            assertFalse(tab.getWebView().getChildAt(i) instanceof PageView);
        }
        assertEquals(book + "1.html", tab.getUrl());
    }
}
