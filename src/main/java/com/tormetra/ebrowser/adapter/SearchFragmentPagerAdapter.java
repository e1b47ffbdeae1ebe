/*
 * Creates the bookmark and history fragments once and gives each a type argument and the search
 * listener. Every page request is served from these same two instances, and refresh asks both to
 * reload their lists.
 */
package com.tormetra.ebrowser.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tormetra.ebrowser.fragment.BookmarkFragment;
import com.tormetra.ebrowser.fragment.HistoryFragment;

/**
 * Pages of the search screen: bookmarks and history. An entry picked on a page is handed to the
 * OnSearchListener.
 */
public class SearchFragmentPagerAdapter extends FragmentPagerAdapter {
    private final String[] titles = {"书签", "历史"};
    private final BookmarkFragment bookmarkFragment;
    private final HistoryFragment historyFragment;

    public SearchFragmentPagerAdapter(FragmentManager fm, OnSearchListener listener) {
        super(fm);
        // Both pages share one listener, and onSearch takes only a string, so the receiver can't
        // tell which page the query came from.
        bookmarkFragment = BookmarkFragment.newInstance(0);
        Bundle bookmarkArgs = new Bundle();
        bookmarkArgs.putInt("type", 0);
        bookmarkFragment.setArguments(bookmarkArgs);
        bookmarkFragment.setPagerListener(listener);
        historyFragment = HistoryFragment.newInstance(1);
        Bundle historyArgs = new Bundle();
        historyArgs.putInt("type", 1);
        historyFragment.setArguments(historyArgs);
        historyFragment.setPagerListener(listener);
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 is the bookmark page; any other position gives the history page.
        return position == 0 ? bookmarkFragment : historyFragment;
    }

    @Override
    public int getCount() {
        // The page count follows the titles array, so a new page needs a title here and a case in
        // getItem.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    /**
     * Re-reads both lists.
     */
    public void refresh() {
        bookmarkFragment.refreshList();
        historyFragment.refreshList();
    }

    public interface OnSearchListener {
        void onSearch(String query);
    }
}
