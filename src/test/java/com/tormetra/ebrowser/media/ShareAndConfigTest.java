/*
 * Checks sharing and the settings the app takes from its server. The menu's share action, with no
 * WeChat client present, ends in a toast. WebUtils.shareFile wraps an ACTION_SEND in a chooser,
 * and the stream it carries is a content URI from the app's FileProvider authority. At start the
 * server's search URL and hot sites are applied, and a pushed news URL is loaded with its opening
 * reported back through a request the fake server records.
 */
package com.tormetra.ebrowser.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.entity.BookItem;
import com.tormetra.publiccode.util.WebUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareAndConfigTest {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void theMenusShareGoesToWeChatThroughItsSdkAndAFileIsSharedThroughTheFileProvider() throws Exception {
        BrowserActivity browser = run.startBrowser(run.server.baseUrl() + "/site/news");
        browser.findViewById(R.id.menu_share_button).performClick();
        AppRun.settle(300);
        // With no WeChat client installed, the share ends in a toast instead of an intent.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        File file = new File(browser.getExternalFilesDir(null), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content of the file does not matter; only the intent built for it is checked.
            out.write(new byte[16]);
        }
        WebUtils.shareFile(browser, file.getName(), file.getPath(), "clip");
        Intent chooser = shadowOf(browser).getNextStartedActivity();
        // The started activity is the chooser, and the real send intent sits in its EXTRA_INTENT
        // extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.tormetra.ebrowser.fileprovider", uri.getAuthority());
    }

    @Test
    public void theServersSearchUrlAndHotSitesAreApplied() throws Exception {
        // A null start URL opens the home screen with the hot-site grid.
        BrowserActivity browser = run.startBrowser(null);
        assertEquals(run.server.baseUrl() + "/search?word=", SettingsStore.getInstance().getSearchUrl(browser));
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        int video = -1;
        // Finds the hot site titled "视频". If several match, the last one wins; if none does, the
        // index stays -1.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("视频".equals(((BookItem) grid.getAdapter().getItem(i)).getTitle())) video = i;
        }
        // No item view is passed, and the position doubles as the item id.
        grid.performItemClick(null, video, video);
        AppRun.settle(300);
        assertEquals(run.server.baseUrl() + "/site/video", AppRun.loadedUrl(browser));
    }

    @Test
    public void aPushedNewsOpensAndItsOpeningIsReported() throws Exception {
        String news = run.server.baseUrl() + "/site/news?id=1&hwzpushnewsid=42";
        BrowserActivity browser = run.startBrowser(news);
        assertEquals(news, AppRun.loadedUrl(browser));
        // The value 42 from the page's query must come back as PushQueueID=42 in a request the
        // server recorded.
        assertTrue(run.server.requests().stream().anyMatch(r -> r.contains("AppSettings.ashx?type=7&PushQueueID=42")));
    }
}
