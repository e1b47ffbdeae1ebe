/*
 * Exercises the player's download button end to end. A loopback HTTP server hands out a fixed 48
 * KB clip, the network type and free storage space are faked, and dialogs are answered by clicking
 * their button text. One path goes through the storage permission request and the settings screen,
 * confirms the caching and then polls until the whole file appears in a cache folder named by the
 * MD5 of the video URL. The other two paths switch to mobile data, choose waiting for Wi-Fi, and
 * check either the stored task state 7 or the error icon shown when the download database cannot
 * open.
 */
package com.tormetra.ebrowser.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.tc.lib.core.DownloadService;
import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.view.BrowserWebView;
import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import android.os.Environment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import download.task.data.db.DownloadTaskDao;
import download.task.data.db.DownloadDbHelper;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    @Rule
    public final AppRun run = new AppRun();

    /**
     * 48 * 1024 = 49152 bytes. serveMedia fills byte i with i cast to byte, so the values wrap
     * every 256 and the payload is not all zeros. The saved file must match this length exactly.
     */
    private static final byte[] CLIP = new byte[48 * 1024];
    /**
     * A new server is started before each test and stopped after it.
     */
    private HttpServer media;

    @Before
    public void serveMedia() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage is there
        // Refilling the shared static array each time gives every test the same content.
        for (int i = 0; i < CLIP.length; i++) CLIP[i] = (byte) i;
        // Port 0 lets the system pick a free port, and the backlog is 10.
        media = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        // Every path gets the same clip with its exact length as the content length, so the
        // download can be checked for completeness.
        media.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, CLIP.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CLIP);
            }
        });
        media.start();
    }

    @After
    public void stopMedia() {
        // The 0 stops the server without waiting for open exchanges.
        media.stop(0);
    }

    private String mediaUrl(String path) {
        // The port is read back from the bound address because it was chosen at bind time.
        return "http://127.0.0.1:" + media.getAddress().getPort() + path;
    }

    private void network(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected network of the given type.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        if (type != ConnectivityManager.TYPE_WIFI) {
            // For a type other than Wi-Fi, the Wi-Fi entry is set to disconnected as well, so a
            // lookup of TYPE_WIFI on its own also finds no Wi-Fi.
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        }
    }

    private MyJzvdStd playOnPage(BrowserActivity browser, String video, boolean storageGranted) throws Exception {
        // The storage root is created and given stats, so any free-space check on it finds room
        // for the clip.
        File storage = new File(com.tormetra.ebrowser.utils.AppConfig.storageRoot);
        storage.mkdirs();
        ShadowStatFs.registerStats(storage, 100000, 50000, 50000); // 4 KB blocks: 200 MB free
        // With storageGranted false the permissions stay off, and the download button then starts
        // the permission flow.
        if (storageGranted) grantStorage();
        return AppRun.playVideoOnPage(browser, video);
    }

    private void grantStorage() {
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void confirmingTheDownloadDialogQueuesTheVideoAndDownloadsIt() throws Exception {
        // an earlier install left its folder at the storage root, which the app keeps using; it has no all-files access yet
        new File(Environment.getExternalStorageDirectory(), com.tormetra.publiccode.util.DensityUtils.DIR_NAME + "/" + run.app.getPackageName()).mkdirs();
        shadowOf(run.app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                run.app.getApplicationInfo().uid, run.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // the download service the Controller binds to
        shadowOf(run.app).setComponentNameAndServiceForBindService(new ComponentName(run.app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(null));
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        network(browser, ConnectivityManager.TYPE_WIFI);
        String video = mediaUrl("/films/clip.mp4");
        // Storage is left ungranted on purpose, so the download dialog cannot appear until the
        // settings round trip below is done.
        MyJzvdStd player = playOnPage(browser, video, false);

        player.findViewById(R.id.player_download_button).performClick();
        AppRun.settle(300);
        // the player asks for storage first: on Android 11 and later, all-files access in the settings screen
        AppRun.click(ShadowDialog.getLatestDialog(), "去设置");
        // The settings screen is started for result with request code 5007, and the same intent is
        // needed to send the answer back.
        ShadowActivity.IntentForResult settings = shadowOf(browser).getNextStartedActivityForResult();
        assertEquals(5007, settings.requestCode);
        // Permissions are granted before the result arrives, as if the user had allowed access on
        // the settings screen.
        grantStorage();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000); // where the app now keeps its files
        // Delivering RESULT_OK makes the flow continue, so the confirm-caching dialog appears
        // next.
        shadowOf(browser).receiveResult(settings.intent, Activity.RESULT_OK, null);
        AppRun.settle(300);
        AppRun.click(ShadowDialog.getLatestDialog(), "确认缓存");
        DownloadTaskDao tasks = new DownloadTaskDao(DownloadDbHelper.getInstance(browser).getDatabase(), browser);
        File saved = null;
        // Polls for up to 100 rounds. A file counts only when the folder holds exactly one .mp4
        // whose length equals the 49152-byte clip, so a partly written file keeps the loop going.
        for (int i = 0; i < 100 && saved == null; i++) {
            AppRun.settle(100);
            // The folder is worked out again each round because it may not exist yet, and in that
            // case listFiles returns null.
            File dir = new File(com.media.cache.VideoDownloadManager.getInstance().getCacheRoot(), com.media.cache.utils.VideoCacheUtils.computeMD5(video));
            File[] files = dir.listFiles((d, name) -> name.endsWith(".mp4"));
            if (files != null && files.length == 1 && files[0].length() == CLIP.length) saved = files[0];
        }
        assertNotNull(saved);
        // The download task must also be present in the task database under the video URL.
        assertTrue(tasks.getTaskState(video) >= 0);
    }

    @Test
    public void waitingForWifiStoresTheTaskWithState7() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        network(browser, ConnectivityManager.TYPE_WIFI);
        String video = mediaUrl("/films/later.mp4");
        // Play starts on Wi-Fi with storage granted, and the network changes to mobile data only
        // before the download tap, so the dialog offers to wait for Wi-Fi.
        MyJzvdStd player = playOnPage(browser, video, true);
        network(browser, ConnectivityManager.TYPE_MOBILE);
        player.findViewById(R.id.player_download_button).performClick();
        AppRun.settle(300);
        AppRun.click(ShadowDialog.getLatestDialog(), "等待WIFI时缓存");
        AppRun.settle(300);
        DownloadTaskDao tasks = new DownloadTaskDao(DownloadDbHelper.getInstance(browser).getDatabase(), browser);
        // The task is stored under the video URL with state 7.
        assertEquals(7, tasks.getTaskState(video));
    }

    @Test
    public void withoutTheDownloadDatabaseWaitingForWifiShowsTheCachingFailed() throws Exception {
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), run.app.getPackageName() + "/.Db/filedownload.db").mkdirs(); // a folder where the database goes: it can't open
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/video");
        network(browser, ConnectivityManager.TYPE_WIFI);
        // Storage is granted, so the failure can come only from the database path that is blocked
        // by a folder.
        MyJzvdStd player = playOnPage(browser, mediaUrl("/films/later.mp4"), true);
        network(browser, ConnectivityManager.TYPE_MOBILE);
        player.findViewById(R.id.player_download_button).performClick();
        AppRun.settle(300);
        AppRun.click(ShadowDialog.getLatestDialog(), "等待WIFI时缓存");
        AppRun.settle(300);
        ImageView button = player.findViewById(R.id.player_download_button);
        // getCreatedFromResId shows which drawable resource the download button now displays.
        assertEquals(R.drawable.video_icon_loading_error, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
