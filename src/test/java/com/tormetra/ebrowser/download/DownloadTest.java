/*
 * Drives the browser's download flow end to end under Robolectric, against a local HTTP server
 * that records every path it is asked for. Each test sets the fake network with network(), starts
 * the browser, fires a download through the tab WebView's download listener via pageDownload(),
 * and clicks through the dialogs. It then checks the bytes on disk, the rows DownloadDao keeps and
 * the list of fetched paths. Setup binds the real DownloadService before any browser starts, since
 * the Controller and the download screen bind to it. The slow /movie.bin gives the tests time to
 * pause, resume and lose Wi-Fi mid-transfer.
 */
package com.tormetra.ebrowser.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tc.lib.core.DownloadService;
import com.tc.lib.entity.DownloadEntity;
import com.tc.lib.entity.FileDownloadedEntity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.DownloadManagerActivity;
import com.tormetra.ebrowser.utils.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lib.download.data.db.DownloadDao;
import lib.download.data.db.DownloadDbHelper;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Body for every path but /movie.bin; downloaded files are compared against it byte for byte.
     */
    private static final byte[] SMALL = "%PDF-1.4 report body".getBytes();
    /**
     * /movie.bin is CHUNKS pieces of CHUNK zero bytes: 60 × 16384 = 983,040 bytes, sent over
     * roughly six seconds of 100 ms sleeps, so there is time to pause it mid-transfer.
     */
    private static final int CHUNK = 16 * 1024;
    private static final int CHUNKS = 60;

    /**
     * Bound to a fresh ephemeral port for each test; url() reads the port back.
     */
    private HttpServer files;
    /** The paths the file server was asked for, in order. */
    private final List<String> fetched = Collections.synchronizedList(new ArrayList<>());
    /**
     * The instance built in setup, kept so tests can call isRunning() on it directly.
     */
    private DownloadService service;

    /** Files served from this machine: /report.pdf and /tool.apk at once, /movie.bin slowly (60 chunks, 100 ms apart). */
    @Before
    public void serveFilesAndTheDownloadService() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        files = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        files.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before any response is written, so a request counts even if the client
            // drops it mid-body.
            fetched.add(path);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/movie.bin")) {
                    // The declared length is the full 983,040 bytes, so a client that stops early
                    // leaves a short file whose size the tests can watch.
                    exchange.sendResponseHeaders(200, (long) CHUNK * CHUNKS);
                    for (int i = 0; i < CHUNKS; i++) {
                        out.write(new byte[CHUNK]);
                        out.flush();
                        // This sleep lets a pause or Wi-Fi loss land between chunks; an
                        // InterruptedException it throws falls into the catch below.
                        Thread.sleep(100);
                    }
                } else {
                    exchange.sendResponseHeaders(200, SMALL.length);
                    out.write(SMALL);
                }
            } catch (Exception ignored) {
                // the app closed the connection (paused)
            }
        });
        files.start();
        // as on a phone, the public folders lie on the external storage (Robolectric keeps them apart)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // the service the Controller and the download screen bind to
        service = Robolectric.setupService(DownloadService.class);
        // Makes bindService for DownloadService return this service's binder, so the app talks to
        // the same instance the tests inspect.
        shadowOf(run.app).setComponentNameAndServiceForBindService(new ComponentName(run.app, DownloadService.class), service.onBind(null));
    }

    @After
    public void stopServing() {
        // Stops at once with no grace delay, abandoning any /movie.bin transfer still sleeping.
        files.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + path;
    }

    private void network(boolean wifi, boolean mobile) {
        // Both types are set on every call, so each call replaces the whole picture;
        // network(false, false) leaves no connection at all.
        ConnectivityManager cm = (ConnectivityManager) run.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
    }

    private static NetworkInfo info(int type, boolean connected) {
        // The info is marked available (the true argument), with matching detailed and coarse
        // states and subtype 0.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static File downloaded(String name) {
        // Where the app stores finished downloads, built from AppConfig's root, app and download
        // directory names.
        return new File(AppConfig.rootDir + AppConfig.appDir + File.separator + AppConfig.downloadDir, name);
    }

    private DownloadDao dao() {
        // A fresh DAO over the app's shared database, so each call reads the current rows.
        return new DownloadDao(DownloadDbHelper.getInstance(run.app).getDatabase(), run.app);
    }

    /** The page's download, as the tab's WebView reports it. */
    private Dialog pageDownload(BrowserActivity browser, String path, String disposition) throws Exception {
        // Calls the selected tab's download listener as the WebView would, with content length -1
        // (unknown); with a null disposition the app names the file from the URL path, e.g.
        // /report.pdf gives report.pdf.
        shadowOf(AppRun.controller(browser).getTabManager().getSelectedTab().getWebView()).getDownloadListener()
                .onDownloadStart(url(path), "Mozilla/5.0", disposition, "application/octet-stream", -1);
        AppRun.settle(200);
        // Normally the download prompt; if the app showed no dialog (e.g. without a network), it
        // is whatever dialog came before.
        return ShadowDialog.getLatestDialog();
    }

    private List<String> finishedNames() {
        List<String> names = new ArrayList<>();
        // Only completed downloads appear here, as queryDownloaded() returns them.
        for (FileDownloadedEntity done : dao().queryDownloaded()) names.add(done.filename);
        return names;
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // Polls up to 150 times with AppRun.settle(100) between checks, a budget of 15,000 ms of
        // settling, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) AppRun.settle(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Waits until the file is complete and the browser has announced it; returns the notice. */
    private View announced(String name) throws Exception {
        // Both halves must hold: the database lists the file as finished, and the latest dialog
        // shows its full storage path, not just its name.
        waitFor(() -> finishedNames().contains(name)
                && AppRun.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), downloaded(name).getPath()) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void aPageDownloadOnWifiShowsTheNameAndDownloadsTheFileFromThisMachine() throws Exception {
        network(true, false);
        BrowserActivity browser = run.startBrowser(null);
        // The URL carries no file name, so report.pdf can only come from the Content-Disposition
        // header.
        Dialog dialog = pageDownload(browser, "/files/get?id=7", "attachment; filename=\"report.pdf\"");
        assertTrue(dialog.isShowing());
        assertNotNull(AppRun.find(dialog.getWindow().getDecorView(), "report.pdf"));
        AppRun.click(dialog, "下载");
        // the browser in front announces the finished file: its name and where it lies
        assertNotNull(AppRun.find(announced("report.pdf"), "report.pdf"));
        assertArrayEquals(SMALL, Files.readAllBytes(downloaded("report.pdf").toPath()));
        // An empty unfinished list shows the completed task left it.
        assertTrue(dao().getDownloads(DownloadDao.FILTER_UNFINISHED).isEmpty());
    }

    @Test
    public void downloadingAFileAgainAsksFirstAndConfirmingFetchesItAgain() throws Exception {
        network(true, false);
        BrowserActivity browser = run.startBrowser(null);
        AppRun.click(pageDownload(browser, "/report.pdf", null), "下载");
        announced("report.pdf");
        // A second request for a file already finished; the app asks before fetching.
        AppRun.click(pageDownload(browser, "/report.pdf", null), "下载");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(AppRun.find(ask.getWindow().getDecorView(), browser.getString(R.string.file_already_downloaded)));
        // The server saw only the first request, so nothing is fetched while the question is open.
        assertEquals(Arrays.asList("/report.pdf"), fetched);
        AppRun.click(ask, "确认");
        // Two fetches and a finished row show the confirmation downloaded the file anew.
        waitFor(() -> fetched.size() == 2 && finishedNames().contains("report.pdf"));
        assertEquals(Arrays.asList("/report.pdf", "/report.pdf"), fetched);
        assertArrayEquals(SMALL, Files.readAllBytes(downloaded("report.pdf").toPath()));
    }

    @Test
    public void onMobileDataItQueuesForWifiADuplicateAsksAndDownloadsNowAndWithoutNetworkItTellsTheUser() throws Exception {
        // Mobile data only, so the prompt offers to wait for Wi-Fi.
        network(false, true);
        BrowserActivity browser = run.startBrowser(null);
        Dialog dialog = pageDownload(browser, "/report.pdf", null);
        AppRun.click(dialog, "等待WIFI时下载");
        AppRun.settle(4500);
        assertEquals("下载任务已创建，将在接入WIFI后下载", ShadowToast.getTextOfLatestToast());
        // The queued task is stored as unfinished with connectType 1, and no file has been written
        // yet.
        ArrayList<DownloadEntity> queued = dao().getDownloads(DownloadDao.FILTER_UNFINISHED);
        assertEquals(1, queued.size());
        assertEquals("report.pdf", queued.get(0).FileName);
        assertEquals(1, queued.get(0).connectType);
        assertFalse(downloaded("report.pdf").exists());

        Dialog again = pageDownload(browser, "/report.pdf", null);
        AppRun.click(again, "等待WIFI时下载");
        AppRun.settle(200);
        Dialog ask = ShadowDialog.getLatestDialog();
        // A separate question dialog opens on top of the prompt instead of a second task being
        // queued.
        assertTrue(ask != again && ask.isShowing());
        assertNotNull(AppRun.find(ask.getWindow().getDecorView(), browser.getString(R.string.file_already_downloaded)));
        // Still one unfinished task: the duplicate was not queued.
        assertEquals(1, dao().getDownloads(DownloadDao.FILTER_UNFINISHED).size());
        assertTrue(fetched.isEmpty());
        AppRun.click(ask, "确认"); // downloads it now
        announced("report.pdf");
        // Only one request reached the server, so confirming did not fetch the file twice.
        assertEquals(Arrays.asList("/report.pdf"), fetched);

        // With neither network connected, the app shows a toast instead of a prompt.
        network(false, false);
        pageDownload(browser, "/tool.apk", null);
        assertEquals(browser.getString(R.string.storage_or_network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDownloadScreenPausesResumesDeletesAndOpensAndWifiLossPausesUntilItReturns() throws Exception {
        network(true, false);
        BrowserActivity browser = run.startBrowser(null);
        AppRun.click(pageDownload(browser, "/tool.apk", null), "下载");
        announced("tool.apk");
        AppRun.click(pageDownload(browser, "/movie.bin", null), "下载");
        // Waits until part of movie.bin is on disk, so the pause below hits a live transfer.
        waitFor(() -> downloaded("movie.bin").length() > 0);

        DownloadManagerActivity manager = (DownloadManagerActivity) run.start(new Intent(browser, DownloadManagerActivity.class));
        ListView list = manager.findViewById(com.tormetra.ebrowser.R.id.download_list);
        // Rows are found by file name; text() reads the state line shown under it.
        View row = row(list, "movie.bin");
        assertTrue(text(row).startsWith("下载中"));
        AppRun.find(row, "暂停").performClick();
        AppRun.settle(500);
        // The size at the moment of pausing; 700 ms later, about seven server chunks on, it must
        // be unchanged.
        long stopped = downloaded("movie.bin").length();
        row = row(list, "movie.bin");
        assertTrue(text(row).startsWith("已暂停"));
        AppRun.settle(700);
        assertEquals(stopped, downloaded("movie.bin").length());
        AppRun.find(row, "继续").performClick();
        AppRun.settle(500);
        assertTrue(text(row(list, "movie.bin")).startsWith("下载中"));

        // Wi-Fi goes: the running download pauses; it comes back: the download goes on
        network(false, true);
        // The shadow state changes first, so code reading ConnectivityManager when the broadcast
        // arrives sees Wi-Fi gone.
        AppRun.settle(3000);
        browser.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info(ConnectivityManager.TYPE_WIFI, false)));
        AppRun.settle(600);
        // A stopped service and a file size that holds over 600 ms show the transfer paused
        // instead of going on over mobile data.
        assertFalse(service.isRunning());
        long lost = downloaded("movie.bin").length();
        AppRun.settle(600);
        assertEquals(lost, downloaded("movie.bin").length());
        network(true, false);
        browser.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info(ConnectivityManager.TYPE_WIFI, true)));
        AppRun.settle(300);
        // The Wi-Fi broadcast restarts the service, and the download must then reach the full
        // 983,040 bytes.
        assertTrue(service.isRunning());
        waitFor(() -> finishedNames().contains("movie.bin"));
        assertEquals((long) CHUNK * CHUNKS, downloaded("movie.bin").length());

        // finished: the APK offers install, the delete removes the file
        manager.findViewById(com.tormetra.ebrowser.R.id.download_tab_done).performClick();
        AppRun.settle(200);
        // The finished tab lists tool.apk; clicking its row must start a view intent of the
        // package-archive type, read back from the shadow.
        int apk = position(list, "tool.apk");
        // The position doubles as the row id here.
        list.performItemClick(list.getChildAt(apk), apk, apk);
        Intent open = shadowOf(manager).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        // Delete on a finished row must remove the file, its database row and its list entry.
        AppRun.find(row(list, "movie.bin"), "删除").performClick();
        AppRun.settle(200);
        assertFalse(downloaded("movie.bin").exists());
        assertFalse(finishedNames().contains("movie.bin"));
        assertNull(AppRun.find(list, "movie.bin"));
    }

    /**
     * Lays the list out at a fixed 1080×1920 so ListView creates its row views; without a layout
     * it has no children to search, and rows beyond that size still cannot be found.
     */
    private static View row(ListView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position(list, name));
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppRun.find(list.getChildAt(i), name) != null) return i;
        }
        // The message gives the child count in brackets, e.g. [3] for three rows.
        throw new AssertionError("no row " + name + " in " + Arrays.toString(new int[]{list.getChildCount()}));
    }

    /** The state line of a row (under the name). */
    private static String text(View row) {
        ViewGroupTexts texts = new ViewGroupTexts();
        texts.collect(row);
        // Depth-first order puts the name at index 0; a row with fewer than two TextViews throws
        // IndexOutOfBoundsException.
        return texts.all.get(1);
    }

    private static class ViewGroupTexts {
        final List<String> all = new ArrayList<>();

        /**
         * Walks the view tree depth-first, parent before children, gathering each TextView's text
         * in order.
         */
        void collect(View view) {
            if (view instanceof TextView) all.add(((TextView) view).getText().toString());
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }
}
