/*
 * A JUnit rule that boots the app under Robolectric and undoes the process-wide state each test
 * leaves behind. before mounts external storage, empties FileProvider's static root cache and
 * starts the local AppServer pointed at the application. after stops the server and resets static
 * fields by reflection. Tests call launch, startBrowser or relaunch, which run through start,
 * settle and browserOpenedBy. The static helpers reach into BrowserActivity's controller, WebView
 * shadows and dialog views. The launching helpers must run between before and after, because they
 * need app to be set.
 */
package com.tormetra.ebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import appserver.AppServer;

/**
 * Test rule: runs the app from its launcher, with the app-server stand-in, as a user would.
 * Use it as {@code @Rule public final AppRun run = new AppRun();}
 */
public class AppRun extends ExternalResource {
    /**
     * Set in before from Robolectric's application and null until then.
     */
    public Application app;
    public AppServer server;
    /** The controller of the activity start() started last, to drive its lifecycle. */
    public org.robolectric.android.controller.ActivityController<? extends Activity> last;

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        // a device has shared storage mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Registers an sdcard directory as external storage, so code that asks for external dirs
        // gets a real path.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
        // FileProvider keeps the roots of the first test's folders in a static cache: a new process builds its own
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Started last, once storage and the cache are ready.
        server = AppServer.start().pointAppAt(app);
    }

    @Override
    protected void after() {
        try {
            // A failure at any step below is rethrown unchecked, which fails the test and leaves
            // the later fields unreset.
            server.stop();
            // Robolectric keeps static state between tests, while the app sets Glide's view tag once a process
            Field used = com.bumptech.glide.request.target.ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
            used.setAccessible(true);
            used.setBoolean(null, false);
            // ... and singletons that hold the last test's Application (a new process starts without them)
            Field settings = com.tormetra.ebrowser.config.SettingsStore.class.getDeclaredField("instance");
            settings.setAccessible(true);
            // Nulling the singleton keeps the next test from getting an instance bound to this
            // test's Application.
            settings.set(null, null);
            // ... and the flags a process starts with
            BrowserApplication.contextMenuClosed = false;
            BrowserApplication.appContext = null;
            // The platform's private WebViewFactory field is read by name, so each test starts
            // with no data directory suffix.
            Field suffix = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sDataDirectorySuffix");
            suffix.setAccessible(true);
            suffix.set(null, null);
            cn.jzvd.Jzvd.CURRENT_JZVD = null; // the player in use
            cn.jzvd.Jzvd.WIFI_TIP_DIALOG_SHOWED = false;
            com.tormetra.ebrowser.utils.AppConfig.loopPlay = false;
            com.tormetra.ebrowser.utils.AppFlags.videoShowing = false;
            com.tormetra.ebrowser.view.BottomMoreMenuBar.incognito = false; // private browsing is off at a start
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The launcher activity (SplashActivity), started with a "url" extra when url isn't null. */
    public Activity launch(String url) throws Exception {
        // Resolved from the package manager as a launcher tap would be; its component names the
        // class that start loads by name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (url != null) launch.putExtra("url", url);
        Activity activity = start(launch);
        // Half a second of looper and wall time lets the splash post its dialogs and timers before
        // the caller inspects it.
        settle(500);
        return activity;
    }

    /** Launches, agrees to the privacy agreement and returns the BrowserActivity the splash opens. */
    public BrowserActivity startBrowser(String url) throws Exception {
        Activity splash = launch(url);
        // Only the newest dialog is searched, so the agreement dialog must be the last one shown
        // during launch's settle time.
        click(ShadowDialog.getLatestDialog(), "同意");
        return browserOpenedBy(splash);
    }

    /** Launches the app again, after an agreement given before, and returns the BrowserActivity it opens. */
    public BrowserActivity relaunch() throws Exception {
        // No url is passed and nothing is clicked, so the agreement must already have been given;
        // otherwise no activity starts and browserOpenedBy fails after about 10 s.
        return browserOpenedBy(launch(null));
    }

    private BrowserActivity browserOpenedBy(Activity splash) throws Exception {
        // Polls up to 100 times with 100 ms of looper and wall time each, giving the splash about
        // 10 s to start its next activity.
        for (int i = 0; i < 100; i++) {
            settle(100);
            // getNextStartedActivity removes the intent it returns, so each poll sees only
            // activities started since the previous one.
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                // The cast throws ClassCastException if the splash started anything other than
                // BrowserActivity.
                BrowserActivity browser = (BrowserActivity) start(next);
                // 1.5 s lets the work the browser posts at start run before tests inspect it.
                settle(1500);
                return browser;
            }
        }
        throw new AssertionError("the splash opened no activity");
    }

    /** Starts (create, start, resume, visible) the activity that an intent names. */
    public Activity start(Intent intent) throws Exception {
        // The class is loaded from the intent's component, so the intent must be explicit; a null
        // component throws NullPointerException.
        last = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        return last.setup().get();
    }

    /** Runs the main looper for the given time while background threads (server requests) go on. */
    public static void settle(long millis) throws InterruptedException {
        // Runs in 50 ms slices, alternating looper time with real sleep so posted tasks and
        // background threads both advance. The slice count rounds up: 120 runs slices at 0, 50 and
        // 100, which is 150 ms in all.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The browser's Controller, as BrowserActivity holds it. */
    public static com.tormetra.ebrowser.core.controller.Controller controller(BrowserActivity browser) throws Exception {
        // The field is private, hence reflection; renaming browserController breaks every helper
        // that calls controller.
        Field field = BrowserActivity.class.getDeclaredField("browserController");
        field.setAccessible(true);
        return (com.tormetra.ebrowser.core.controller.Controller) field.get(browser);
    }

    /** The URL the selected tab's WebView was last asked to load. */
    public static String loadedUrl(BrowserActivity browser) throws Exception {
        // getLastLoadedUrl is Robolectric's record of loadUrl calls, since no page really loads;
        // only the selected tab is read.
        return shadowOf(controller(browser).getTabManager().getSelectedTab().getWebView()).getLastLoadedUrl();
    }

    /** The page loads a video (the WebView reports the resource to its client); the user taps play on the app's player. */
    public static com.tormetra.ebrowser.webViewVideo.MyJzvdStd playVideoOnPage(BrowserActivity browser, String video) throws Exception {
        com.tormetra.ebrowser.view.BrowserWebView web = controller(browser).getTabManager().getSelectedTab().getWebView();
        // Registers a 60 s duration with no preparation delay for this address, so Robolectric's
        // MediaPlayer has information for the source when the player prepares it.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(browser, android.net.Uri.parse(video)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(60000, 0));
        // Calls the tab's client directly, as the WebView would while the page loads.
        shadowOf(web).getWebViewClient().onLoadResource(web, video);
        settle(500);
        com.tormetra.ebrowser.webViewVideo.MyJzvdStd player = web.getMyJzvdStd();
        if (player == null) throw new AssertionError("no player for " + video);
        player.findViewById(R.id.start).performClick();
        // Robolectric never creates a surface, so the test fires the texture listener itself with
        // a 640 by 360 texture.
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 640, 360);
        settle(500);
        return player;
    }

    public static void click(Dialog dialog, String text) {
        // Searches the whole decor view, so buttons anywhere in the dialog's window are found.
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in the dialog");
        view.performClick();
    }

    /** The first visible TextView whose text is the given one. */
    public static View find(View view, String text) {
        // A hidden or gone view ends the search of its whole subtree, so a match under an
        // invisible parent is skipped.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares characters against any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Children are searched depth first in child order, and the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
