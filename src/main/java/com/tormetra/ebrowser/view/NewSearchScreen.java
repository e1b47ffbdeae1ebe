/*
 * A tab strip over a ViewPager whose pages come from SearchFragmentPagerAdapter. The adapter calls
 * back with a URL, which is opened in the current tab through PhoneUiController. Callers can pick
 * the starting page, refresh the pages, set the background from a resolved theme value, or leave
 * input, which clears the address field's focus and hides the keyboard.
 */
package com.tormetra.ebrowser.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.tormetra.ebrowser.adapter.SearchFragmentPagerAdapter;
import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.core.controller.TabController;

/**
 * Search screen under the address field while typing: pages of bookmarks and history; an entry
 * tapped there is opened in the current tab.
 */
public class NewSearchScreen extends LinearLayout {
    private final Activity activity;
    private final PhoneUiController ui;
    private final ViewPager viewPager;
    private final SearchFragmentPagerAdapter pagerAdapter;

    public NewSearchScreen(Activity activity, TabController controller, PhoneUiController ui, int tabIndex) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Clickable so touches on empty areas do not reach the page below.
        setClickable(true);

        PagerSlidingTabStrip tabStrip = new PagerSlidingTabStrip(activity);
        tabStrip.setShouldExpand(true);
        float density = getResources().getDisplayMetrics().density;
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (44 * density)));

        viewPager = new ViewPager(activity);
        // The ViewPager gets a generated id; its fragments are managed through the activity's
        // FragmentManager.
        viewPager.setId(generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // The activity must be a FragmentActivity, because the cast throws a ClassCastException
        // for any other Activity.
        pagerAdapter = new SearchFragmentPagerAdapter(((FragmentActivity) activity).getSupportFragmentManager(),
                new SearchFragmentPagerAdapter.OnSearchListener() {
                    @Override
                    public void onSearch(String url) {
                        NewSearchScreen.this.ui.openUrlInCurrentTab(url);
                    }
                });
        viewPager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(viewPager);
        // The starting page goes through the same clamp as later calls.
        setVpSelectItem(tabIndex);
    }

    /**
     * Background from the theme attribute the UI resolved.
     */
    public void applyColor(TypedValue value) {
        // A resource reference wins. A plain colour is used only when the type is one of the
        // colour-int types, and any other value leaves the background unchanged.
        if (value.resourceId != 0) {
            setBackgroundResource(value.resourceId);
        } else if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            setBackgroundColor(value.data);
        }
    }

    public void setVpSelectItem(int index) {
        int count = pagerAdapter.getCount();
        // Out-of-range indexes are clamped: with 2 pages, 5 gives 1 and −1 gives 0; with 0 pages,
        // min gives −1 and max turns it into 0. The false argument switches page with no smooth
        // scroll.
        viewPager.setCurrentItem(Math.max(0, Math.min(index, count - 1)), false);
    }

    /**
     * Reads the bookmarks and history again.
     */
    public void refresh() {
        pagerAdapter.refresh();
    }

    /**
     * Leaves the input: the address field loses focus and the keyboard closes.
     */
    public void clearInput() {
        // Focus is cleared through the UI first, then the keyboard is hidden using this view's
        // window token.
        ui.clearSearchFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the service is not available, only the focus is cleared.
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }
}
