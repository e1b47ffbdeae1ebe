/*
 * Inflates every XML file under src/main/res/layout with the app's main theme and collects each
 * failure instead of stopping at the first, so a single assertion reports every broken layout. It
 * then pins the numeric values of three resources that the app's code writes as literals.
 */
package com.tormetra.ebrowser.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.tormetra.ebrowser.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void everyLayoutOfTheAppInflatesAndLiteralIdsKeepTheirValues() throws Exception {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.MainTheme);
        List<String> failed = new ArrayList<>();
        // The path is relative to the working directory, so the test must run from the module
        // root; anywhere else list returns null and the loop throws.
        String[] layouts = new File("src/main/res/layout").list();
        for (String file : layouts) {
            String name = file.replace(".xml", "");
            // Names come from file names; a file that is not a layout resource gives id 0, its
            // inflate throws, and it lands in the failed list.
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            try {
                LayoutInflater.from(context).inflate(id, new FrameLayout(context), true); // some are <merge> roots
            } catch (Exception e) {
                failed.add(name + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        // numbers the code writes as literals: a drawable, a layout and the main theme
        assertEquals("drawable", context.getResources().getResourceTypeName(2131165481));
        assertEquals(R.style.MainTheme, 2131820554);
        LayoutInflater.from(context).inflate(2131492985, new FrameLayout(context), false);
    }
}
