package com.tormetra.ebrowser.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.tormetra.ebrowser.AppRun;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void agreeingAsksTheServerAndOpensTheHomePageWithTheUrlHandedToTheSplash() throws Exception {
        BrowserActivity browser = run.startBrowser("https://example.org/");
        assertTrue(run.server.requests().stream().anyMatch(r -> r.startsWith("GET /AppSettings.ashx?type=5&")));
        GridView grid = browser.findViewById(R.id.hotsite_grid);
        assertTrue(grid.getAdapter().getCount() > 0);
        assertEquals("海淀", ((TextView) browser.findViewById(R.id.weather_address)).getText().toString());
        assertEquals("https://example.org/", AppRun.loadedUrl(browser));
    }
}
