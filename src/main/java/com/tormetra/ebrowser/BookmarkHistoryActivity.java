/*
 * Hosts a BookmarkHistoryScreen built in code and turns its search callback into an activity
 * result. onCreate reads the start page, builds the screen with a listener that finishes with the
 * picked URL, and adds the screen to the container.
 */
package com.tormetra.ebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tormetra.ebrowser.adapter.SearchFragmentPagerAdapter;
import com.tormetra.ebrowser.view.BookmarkHistoryScreen;

/**
 * Bookmarks, novel bookmarks and history in one pager (BookmarkHistoryScreen). The "position"
 * extra picks the page shown first. A picked entry goes back to the browser the way a scanned
 * code does: result code 90 with its URL as extra "result".
 */
public class BookmarkHistoryActivity extends RootActivity {

    /**
     * The screen's search callback: the URL of the entry picked on one of the pages.
     */
    public interface BookmarkHistoryListener extends SearchFragmentPagerAdapter.OnSearchListener {
    }

    private BookmarkHistoryScreen screen;

    @Override
    public int getLayoutId() {
        return R.layout.activity_bookmark_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("书签/历史");
        // With no extra, position 0 is shown first.
        int position = getIntent().getIntExtra("position", 0);
        screen = new BookmarkHistoryScreen(this, new BookmarkHistoryListener() {
            @Override
            public void onSearch(String query) {
                Intent data = new Intent();
                data.putExtra("result", query);
                setResult(90, data);
                finish();
            }
        }, position, false);
        FrameLayout container = findViewById(R.id.bookmark_history_container);
        container.addView(screen);
    }
}
