/*
 * Builds a tabbed screen in which a styled tab strip is bound to a ViewPager whose pages come from
 * a bookmark and history fragment adapter. Everything is set up once in the constructor:
 * inflation, tab styling, adapter creation and wiring, then an optional jump to a starting page.
 * Search queries raised by the pages are passed on to the listener given by the activity, and any
 * page scroll makes the adapter reset its offsets. refresh lets the owner ask the adapter to
 * recycle its fragments.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.tormetra.ebrowser.BookmarkHistoryActivity;
import com.tormetra.ebrowser.adapter.BookmarkHistoryFragmentPagerAdapter;
import com.tormetra.ebrowser.adapter.SearchFragmentPagerAdapter;
import com.tormetra.ebrowser.utils.DisplayUtils;

import org.adblockplus.libadblockplus.R;

public class BookmarkHistoryScreen extends FrameLayout {
    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    private BookmarkHistoryFragmentPagerAdapter pagerAdapter;
    private BookmarkHistoryActivity.BookmarkHistoryListener listener;

    private Context context;
    private int initialPage;
    private boolean privateMode;

    public BookmarkHistoryScreen(Context context,
                                 BookmarkHistoryActivity.BookmarkHistoryListener listener, int initialPage,
                                 boolean privateMode) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.initialPage = initialPage;
        this.privateMode = privateMode;

        setupViews();
    }

    private void setupViews() {
        // The shared tabbed layout is inflated straight into this FrameLayout, so the findViewById
        // calls below search this view.
        LayoutInflater.from(context).inflate(com.tormetra.ebrowser.R.layout.universal_tabbed, this);

        tabStrip = (PagerSlidingTabStrip) findViewById(com.tormetra.ebrowser.R.id.tabs_universal);
        viewPager = (ViewPager) findViewById(com.tormetra.ebrowser.R.id.viewpager_universal);

        tabStrip.setShouldExpand(true);
        tabStrip.setTextColorResource(com.tormetra.ebrowser.R.color.pager_tab_text);
        // Sizes go through DisplayUtils so they scale with the screen, for example a 3 dp
        // indicator height.
        tabStrip.setTextSize(DisplayUtils.sp(16.0f));
        tabStrip.setIndicatorColorResource(com.tormetra.ebrowser.R.color.md_blue_100);
        tabStrip.setIndicatorHeight(DisplayUtils.dp(3));
        tabStrip.setIndicatorInteval(DisplayUtils.dp(5));
        tabStrip.setUnderlineHeight(DisplayUtils.dp(1));
        tabStrip.setUnderlineColorResource(R.color.gray);

        // Initialize the ViewPager and set an adapter
        int pageMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        // The 4 dp margin is turned into pixels first, which gives 8 px between pages on a density
        // 2.0 screen.
        viewPager.setPageMargin(pageMargin);
        // The context must be a BookmarkHistoryActivity, because its support fragment manager is
        // what hosts the page fragments, so any other context fails this cast.
        pagerAdapter = new BookmarkHistoryFragmentPagerAdapter(((BookmarkHistoryActivity) context)
                .getSupportFragmentManager(), context, privateMode);
        // Queries typed in any page reach the screen's listener through this callback.
        pagerAdapter.setFragmentCallback(new SearchFragmentPagerAdapter.OnSearchListener() {
            @Override
            public void onSearch(String query) {
                listener.onSearch(query);
            }
        });
        viewPager.setAdapter(pagerAdapter);

        // Bind the tabs to the ViewPager
        tabStrip.setViewPager(viewPager);

        // The listener goes on the tab strip rather than the pager because the strip already
        // listens to the pager; each scroll callback, including each frame of a swipe, resets the
        // adapter's offsets.
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                pagerAdapter.resetOffsets();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The pager already starts on page 0, so it only moves when another page was requested.
        if (initialPage != 0) {
            viewPager.setCurrentItem(initialPage);
        }
    }

    public void refresh() {
        if (pagerAdapter != null) {
            // Asks the adapter to recycle its fragments when the owner wants the pages refreshed.
            pagerAdapter.recycleFragments();
        }
    }
}
