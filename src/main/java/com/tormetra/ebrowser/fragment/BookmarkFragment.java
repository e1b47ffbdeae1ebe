/*
 * Shows the bookmark list in a BaseFragment page and deletes entries from it. getEntries loads
 * bookmarks from the DAO and caches them in a field. deleteEntry looks up its position in that
 * cached list, so a position means whatever the last successful getEntries returned. applyTheme
 * resolves three theme attributes and applies them to the bars and the title view.
 */
package com.tormetra.ebrowser.fragment;

import android.content.res.Resources;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.adapter.SearchFragmentPagerAdapter;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.SyncManager;
import com.tormetra.publiccode.entity.UrlEntity;
import com.tormetra.publiccode.util.ErrorReporter;

import java.util.ArrayList;

public class BookmarkFragment extends BaseFragment {

    /**
     * Holds the result of the last successful getEntries and is null until then; deleteEntry reads
     * positions from this list.
     */
    private ArrayList<UrlEntity> bookmarks;

    /**
     * Builds the fragment with the page position stored in its arguments under the "position" key.
     */
    public static BookmarkFragment newInstance(int position){
        BookmarkFragment fragment = new BookmarkFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void setPagerListener(SearchFragmentPagerAdapter.OnSearchListener pagerListener){
        this.pagerListener=pagerListener;
    }

    @Override
    public ArrayList<UrlEntity> getEntries() {
        // Stays null and is returned as null if the query throws; the cached field then keeps its
        // previous list.
        ArrayList<UrlEntity> bookmarks = null;
        try {
            bookmarks = getDao().queryBookmarks(0L);
            this.bookmarks = bookmarks;
        } catch (Exception e) {
        }
        return bookmarks;
    }

    /**
     * Each attribute is resolved with reference resolution on, so resourceId names the final
     * resource. A failure is printed and also passed to ErrorReporter along with the activity.
     */
    public void applyTheme() {
        try {
            Resources resource = activity.getResources();
            TypedValue bg = new TypedValue();
            TypedValue titleBg = new TypedValue();
            TypedValue titleColor = new TypedValue();
            Resources.Theme currentTheme = activity.getTheme();
            currentTheme.resolveAttribute(R.attr.rc_fragment_body_bg, bg, true);
            currentTheme.resolveAttribute(R.attr.rc_fragment_title_bg, titleBg, true);
            currentTheme.resolveAttribute(R.attr.rc_fragment_title_color, titleColor, true);
            topBar.setBackgroundResource(titleBg.resourceId);
            bottomBar.setBackgroundResource(titleBg.resourceId);
            titleView.setBackgroundResource(bg.resourceId);
            titleView.setTextColor(resource.getColor(titleColor.resourceId));
        } catch(Exception e){
            e.printStackTrace();
            ErrorReporter.report(activity, e);
        }
    }

    @Override
    public void deleteEntry(int position) {
        try {
            // Fails with an exception when bookmarks is still null or the position is out of
            // range; that exception is caught below and the list is left as it is.
            getDao().deleteBookmark(bookmarks.get(position));
            refreshList();

            // After a successful delete, sync is turned off whenever the stored preference is
            // nonzero.
            if(ConfigPrefs.getMyPrefrences(activity) != 0){
                SyncManager.getInstance().setEnabled(false);
            }
        } catch(SQLiteFullException e){
            Toast.makeText(activity, "\u5b58\u50a8\u7a7a\u95f4\u5df2\u6ee1\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406", Toast.LENGTH_SHORT).show();
        } catch(Exception e) {
        }
    }
}
