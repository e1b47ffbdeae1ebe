/*
 * Shows novel bookmarks from the separate novel database and deletes them. getEntries queries the
 * novel DAO and replaces the cached list. deleteEntry differs from the other list fragments: it
 * opens a DbBookmarkManager on NovelDbManager's database on each call and resolves the position
 * through a fresh getEntries query, not through the cached field. applyTheme sets only
 * backgrounds, with the title resource on the two bars and the body resource on the other views.
 */
package com.tormetra.ebrowser.fragment;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.TypedValue;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.adapter.SearchFragmentPagerAdapter;
import com.tormetra.publiccode.entity.UrlEntity;
import com.tormetra.publiccode.noveltranscode.db.NovelDbManager;
import com.tormetra.publiccode.noveltranscode.db.DbBookmarkManager;

import java.util.ArrayList;

public class FictionBookmarkFragment extends BaseFragment{

    /**
     * Starts as an empty list and is replaced on each successful getEntries.
     */
    private ArrayList<UrlEntity> bookmarks = new ArrayList<>();

    /**
     * Stores the page position in the fragment arguments under "position".
     */
    public static FictionBookmarkFragment newInstance(int position){
        FictionBookmarkFragment fragment = new FictionBookmarkFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);

        return fragment;
    }

    public void setPagerListener(SearchFragmentPagerAdapter.OnSearchListener pagerListener){
        this.pagerListener=pagerListener;
    }

    /**
     * Rebuilt on every deleteEntry from the database that is current at that moment.
     */
    private DbBookmarkManager bookmarkManager;

    @Override
    public ArrayList<UrlEntity> getEntries() {
        // Returned as null when the query throws.
        ArrayList<UrlEntity> bookmarks = null;
        try {
            bookmarks = getNovelDao().queryNovelUrls();
            this.bookmarks = bookmarks;
        } catch (Exception e) {
        }
        return bookmarks;
    }

    public void applyTheme() {
        try {
            TypedValue bg = new TypedValue();
            TypedValue titleBg = new TypedValue();
            TypedValue titleColor = new TypedValue();
            Resources.Theme currentTheme = activity.getTheme();
            // The title color attribute is resolved but not applied here; only background resource
            // ids are set below.
            currentTheme.resolveAttribute(R.attr.rc_fragment_body_bg, bg, true);
            currentTheme.resolveAttribute(R.attr.rc_fragment_title_bg, titleBg, true);
            currentTheme.resolveAttribute(R.attr.rc_fragment_title_color, titleColor, true);
            topBar.setBackgroundResource(titleBg.resourceId);
            bottomBar.setBackgroundResource(titleBg.resourceId);
            titleView.setBackgroundResource(bg.resourceId);
            contentView.setBackgroundResource(bg.resourceId);
            footerView.setBackgroundResource(bg.resourceId);
            headerView.setBackgroundResource(bg.resourceId);
            toolbarView.setBackgroundResource(bg.resourceId);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void deleteEntry(int position) {
        try {
            SQLiteDatabase database = NovelDbManager.getInstance(activity).getDatabase();
            // When no novel database is open, nothing is deleted and the list is not refreshed.
            if(database == null)
                return;
            bookmarkManager = new DbBookmarkManager(database, activity);
            // Calls getEntries again, so the position is matched against a freshly queried list.
            // Any failure here, including a null result, is caught and printed below.
            UrlEntity entity = getEntries().get(position);

            bookmarkManager.delete(entity);

            // Reloads the list only after the delete has succeeded.
            refreshList();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
