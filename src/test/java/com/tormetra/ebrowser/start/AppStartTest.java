/*
 * Robolectric tests of the app's cold start through the splash and its privacy agreement, and of
 * the hot start after a long time in the background. Each test drives activities through the
 * AppRun rule, which supplies the application, a local server and the activity it built last. The
 * server's request log shows which settings the app fetched. HttpClient.soUrl is static, so the
 * consent tests clear it first; a non-null value afterwards can then only come from the SDK start
 * in that same test.
 */
package com.tormetra.ebrowser.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.SplashActivity;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.publiccode.util.AppPrefs;

import org.adblockplus.libadblockplus.HttpClient;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import lib.permission.ui.dialog.PermissionDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * run.last is used below as the lifecycle controller of the browser the rule started last, so
     * it can be paused, stopped and restarted.
     */
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void agreeingStartsTheSdksAsksTheServerAndOpensTheHomePageWithTheUrlHandedToTheSplash() throws Exception {
        // Cleared so that the non-null check further down proves this test's agreement started the
        // SDKs, and not an earlier test in the same process.
        HttpClient.soUrl = null;
        BrowserActivity browser = run.startBrowser("https://example.org/");
        assertTrue(AppPrefs.isPrivateStarted(browser));
        assertNotNull(HttpClient.soUrl); // initSdks ran
        // type=5 is the splash-settings query; only its prefix is matched and the remaining
        // parameters are not checked.
        assertTrue(run.server.requests().stream().anyMatch(r -> r.startsWith("GET /AppSettings.ashx?type=5&")));
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        assertTrue(grid.getAdapter().getCount() > 0);
        // The address label shows the city named in the local server's weather answer.
        assertEquals("海淀", ((TextView) browser.findViewById(R.id.weather_address)).getText().toString());
        // The url given to the splash must pass through the agreement and reach the browser
        // unchanged.
        assertEquals("https://example.org/", AppRun.loadedUrl(browser));
    }

    @Test
    public void theProcessKeysItsWebViewDataDirectoryByItsName() throws Exception {
        run.startBrowser(null);
        // getDataDirectorySuffix is not public, so it is read through reflection; invoking it on
        // null works only because the method is static.
        java.lang.reflect.Method suffix = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getDataDirectorySuffix");
        suffix.setAccessible(true);
        assertEquals(run.app.getPackageName(), suffix.invoke(null));
    }

    @Test
    public void decliningTheAgreementClosesTheAppWithoutStartingTheSdks() throws Exception {
        HttpClient.soUrl = null;
        Activity splash = run.launch(null);
        // The agreement dialog is the latest one shown; clicking its 不同意 button and settling lets
        // the decline take effect before the checks.
        AppRun.click(ShadowDialog.getLatestDialog(), "不同意");
        AppRun.settle(300);
        assertTrue(splash.isFinishing());
        assertFalse(AppPrefs.isPrivateStarted(splash));
        assertNull(HttpClient.soUrl);
        // No next activity and an empty request log show that declining reaches neither the
        // browser nor the server.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(run.server.requests().isEmpty());
    }

    @Test
    public void theBrowserWithoutConsentSendsTheUserBackToTheSplashWithTheUrl() throws Exception {
        AppConfig.browserOpened = false; // a new process: the splash has not run
        Intent intent = new Intent(run.app, BrowserActivity.class).putExtra("url", "example.org");
        // it finishes in onCreate, after which Android runs no onStart or onResume
        Activity browser = org.robolectric.Robolectric.buildActivity(BrowserActivity.class, intent).create().get();
        assertTrue(browser.isFinishing());
        Intent next = shadowOf(browser).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://example.org", next.getStringExtra("url"));
    }

    @Test
    public void comingBackAfterALongPauseShowsTheHotStartDialogAndRefreshesTheBlockList() throws Exception {
        run.startBrowser(null);
        // The browser is backgrounded first, so the restart below goes through a real restart,
        // start and resume cycle.
        run.last.pause().stop();
        // seven hours in the background: the pause time and the block list's time lie that far back
        long sevenHoursAgo = System.currentTimeMillis() - Duration.ofHours(7).toMillis();
        // pause_time is stored in milliseconds, while the block-list timestamp is saved in
        // seconds, hence the division by 1000 on the next line.
        run.app.getSharedPreferences("config", 0).edit().putLong("pause_time", sevenHoursAgo).commit();
        AppPrefs.saveBlockUrlTimestamp(run.app, sevenHoursAgo / 1000);
        // Only requests made after the resume are inspected, so a block-list request from the cold
        // start cannot satisfy the check.
        int before = run.server.requests().size();
        run.last.restart().start().resume();
        AppRun.settle(1000);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof PermissionDialog && d.isShowing()));
        // The block-list refresh is type=4 under /websites/; the server answers any path ending in
        // /AppSettings.ashx, so the prefix matters only to this assertion.
        assertTrue(run.server.requests().subList(before, run.server.requests().size()).stream()
                .anyMatch(r -> r.startsWith("GET /websites/AppSettings.ashx?type=4&")));
    }
}
