/*
 * Supplies three pages to a FragmentPagerAdapter: bookmarks, novel collection and history. The
 * constructor builds all three fragments once, each with a Bundle holding a type code and the
 * isadd flag, and getItem returns these same instances by position. The other public methods pass
 * one call on to all three fragments, so the titles array and getItem must stay in the same order.
 */
package com.tormetra.ebrowser.adapter;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.fragment.BookmarkFragment;
import com.tormetra.ebrowser.fragment.FictionBookmarkFragment;
import com.tormetra.ebrowser.fragment.HistoryFragment;

public class BookmarkHistoryFragmentPagerAdapter extends FragmentPagerAdapter {

  /**
   * Index 0 is bookmarks, 1 is novel collection and 2 is history, matching getItem; the array's
   * length sets the page count.
   */
  private String[] titles;

  private HistoryFragment historyFragment;
  private BookmarkFragment bookmarkFragment;
  private FictionBookmarkFragment fictionFragment;
  public BookmarkHistoryFragmentPagerAdapter(FragmentManager fm, Context context, boolean isAdd) {
    super(fm);
    titles = new String[] {
        context.getString(R.string.bookmarks),
        context.getString(R.string.novelcollect),
        context.getString(R.string.historybookmarks)};

    historyFragment = HistoryFragment.newInstance(1);
    Bundle historyArgs = new Bundle();
    historyArgs.putInt("type", 1);
    historyArgs.putBoolean("isadd",isAdd);
    // setArguments replaces any Bundle that newInstance attached, so this Bundle is the one the
    // fragment reads.
    historyFragment.setArguments(historyArgs);

    fictionFragment = FictionBookmarkFragment.newInstance(1);
    Bundle fictionArgs = new Bundle();
    // The fiction page's arguments carry type 3, which differs from the 1 and 0 given to the other
    // two pages.
    fictionArgs.putInt("type", 3);
    fictionArgs.putBoolean("isadd",isAdd);
    fictionFragment.setArguments(fictionArgs);


    bookmarkFragment = BookmarkFragment.newInstance(0);
    Bundle bookmarkArgs = new Bundle();
    bookmarkArgs.putInt("type", 0);
    bookmarkArgs.putBoolean("isadd",isAdd);
    bookmarkFragment.setArguments(bookmarkArgs);
  }

  @Override
  public int getCount() {
    return titles.length;
  }

  /**
   * Returns the prebuilt instances instead of new ones; any position other than 0 or 1 gives the
   * history page.
   */
  @Override
  public Fragment getItem(int position) {
     if(position ==0){
      return bookmarkFragment;
    }else if(position == 1){
      return fictionFragment;
    }else{
      return historyFragment;
    }
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles[position];
  }

  /**
   * All three pages get the same listener, typed by SearchFragmentPagerAdapter's interface.
   */
  public void setFragmentCallback(SearchFragmentPagerAdapter.OnSearchListener pagerListener) {
    historyFragment.setPagerListener(pagerListener);
    bookmarkFragment.setPagerListener(pagerListener);
    fictionFragment.setPagerListener(pagerListener);
  }

  public void resetOffsets() {
    // Passes a zero position and zero offsets to each fragment's onPageScrolled.
    historyFragment.onPageScrolled(0, 0, 0);
    bookmarkFragment.onPageScrolled(0, 0, 0);
    fictionFragment.onPageScrolled(0, 0, 0);
  }

  /**
   * Calls releaseView on each page but keeps the references, so getItem still returns these
   * instances afterwards.
   */
  public void recycleFragments() {
    historyFragment.releaseView();
    bookmarkFragment.releaseView();
    fictionFragment.releaseView();
  }

}
