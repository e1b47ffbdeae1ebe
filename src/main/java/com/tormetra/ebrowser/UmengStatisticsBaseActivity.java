/*
 * Applies the day or night theme to each activity built on it. It reads "browser_model" from the
 * default shared preferences and publishes the result in BrowserApplication.nightTheme for screens
 * that colour their views by it.
 */
package com.tormetra.ebrowser;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.publiccode.util.StatusBarUtils;

public abstract class UmengStatisticsBaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String mode = sharedPreferences.getString("browser_model", "day");
        // Only the exact value "night" gives the dark theme; a missing value defaults to "day",
        // and any other string also gets the day theme.
        if (mode.equals("night")) {
            BrowserApplication.nightTheme = true;
            StatusBarUtils.setNavigationBarDark(this, true);
            setTheme(R.style.MainTheme_bt_night);
        } else {
            setTheme(R.style.MainTheme);
            BrowserApplication.nightTheme = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
            // The content view may have no child yet at this point, hence the null check.
            View rootView = contentView.getChildAt(0);
            if (rootView != null) {
                rootView.setFitsSystemWindows(true);
            }
        }

        DisplayUtils.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Exceptions from the framework's onResume are printed and swallowed instead of closing
        // the activity.
        try {
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
