/*
 * Robolectric tests of the app's ad paths when the ad SDK fills nothing. The splash moves on to
 * the browser, and a reward ad falls back to a full-screen ad before letting the waiting action
 * continue. Results are read from log lines under fixed tags and from the intents the splash
 * starts. scramble encodes a setting in the server's form, so the reward test can store it as the
 * server would.
 */
package com.tormetra.ebrowser.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.publiccode.util.AdLoader;
import com.tormetra.publiccode.util.AppPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

import ads.reward.video.loader.RewardVideoAdLoader;

@RunWith(RobolectricTestRunner.class)
public class AppAdsTest {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void aSplashAdThatIsNotFilledOpensTheBrowser() throws Exception {
        BrowserActivity first = run.startBrowser(null);
        // the server's ad settings give a splash ad size; the next launch asks for the splash ad
        AdLoader.setUserActionConfig(first, "{\"splashsize\":\"1080,1600,0\"}");
        assertEquals(3, AdLoader.getHitDao(first).getSplashSize().length);
        first.finish();
        // The second launch reads the stored settings; the loop polls up to 50 times, about 5 s,
        // for the splash's next activity.
        Activity splash = run.launch(null);
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            AppRun.settle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // the ad SDK was asked and filled none
        assertTrue(ShadowLog.getLogsForTag("AdLoader").stream().anyMatch(log -> log.msg.equals("开屏广告加载失败：no ad fill_20001")));
    }

    @Test
    public void aRewardAdThatIsNotFilledFallsBackToTheFullScreenAdAndLetsTheScreenshotActionGoOn() throws Exception {
        BrowserActivity browser = run.startBrowser(null);
        // the server's "scc" setting, as it sends it: field 12 = 2 asks for the reward video
        AppPrefs.savescc(browser, scramble("2,2,2,2,99,0,0,0,0,0,0,2|0"));
        // Counts onSuccess calls, so a second, late call would show up.
        AtomicInteger goesOn = new AtomicInteger();
        RewardVideoAdLoader.load(browser, browser, 8, new RewardVideoAdLoader.RewardCallback() {
            @Override
            public void onSuccess() {
                goesOn.incrementAndGet();
            }
        });
        AppRun.settle(300);
        assertEquals(1, goesOn.get());
        assertTrue(logged("激励视频加载失败：no ad fill_20001"));
        assertTrue(logged("loadGroMore插全屏加载失败20001, no ad fill"));
        // the reward ad's 15 s timeout was cancelled: the action is not let through twice
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertEquals(1, goesOn.get());
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("adutilstest").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** The server's scrambled form of a setting (two Base64 layers, each with its characters swapped). */
    private static String scramble(String plain) {
        // Inner layer: Base64 with no line breaks, then the characters at 1-based positions (1,8),
        // (3,5) and (4,13) are exchanged.
        String inner = swaps(Base64.encodeToString(plain.getBytes(), Base64.NO_WRAP), 1, 8, 3, 5, 4, 13);
        // Outer layer: the inner result is encoded again, then positions (9,12), (7,17) and
        // (18,20) are exchanged.
        return swaps(Base64.encodeToString(inner.getBytes(), Base64.NO_WRAP), 9, 12, 7, 17, 18, 20);
    }

    /** Undoes the app's swaps: the same pairs, last first. */
    private static String swaps(String text, int... pos) {
        char[] chars = text.toCharArray();
        // Walks the pairs from last to first on 1-based positions; for 1, 8, 3, 5 it swaps indices
        // 2 and 4, then 0 and 7. A text shorter than the largest position throws
        // ArrayIndexOutOfBoundsException.
        for (int i = pos.length - 2; i >= 0; i -= 2) {
            char c = chars[pos[i] - 1];
            chars[pos[i] - 1] = chars[pos[i + 1] - 1];
            chars[pos[i + 1] - 1] = c;
        }
        return new String(chars);
    }
}
