/*
 * Shows browsing history in a BaseFragment page and deletes single entries. getEntries queries the
 * DAO's history and caches it, and deleteEntry deletes by position within that cached list before
 * refreshing. applyTheme follows the bookmark page: the title background goes on the bars, and the
 * body background and title color go on the title view.
 */
package com.tormetra.ebrowser.fragment;

import android.content.res.Resources;
import android.database.sqlite.SQLiteFullException;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.adapter.SearchFragmentPagerAdapter;
import com.tormetra.publiccode.entity.UrlEntity;

import java.util.ArrayList;

public class HistoryFragment extends BaseFragment {

    /**
     * The last list returned by a successful getEntries; null before the first query.
     */
    private ArrayList<UrlEntity> history;

    /**
     * Stores the page position in the fragment arguments under "position".
     */
    public static HistoryFragment newInstance(int position){
        HistoryFragment fragment = new HistoryFragment();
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
        // Returned as null when the query throws; the cached field keeps its earlier value in that
        // case.
        ArrayList<UrlEntity> history = null;
        try {
            history = getDao().queryHistory();
            this.history = history;
        } catch (Exception e) {
        }
        return history;
    }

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
            // Theme failures are only printed, unlike the bookmark page, which also reports them.
            e.printStackTrace();
        }
    }

    @Override
    public void deleteEntry(int position) {
        try {
            // A null cache or a bad position throws, and that exception is ignored by the last
            // catch.
            getDao().deleteHistory(history.get(position));
            refreshList();
        } catch(SQLiteFullException e){
            Toast.makeText(activity, "\u5b58\u50a8\u7a7a\u95f4\u5df2\u6ee1\uff0c\u8bf7\u53ca\u65f6\u6e05\u7406", Toast.LENGTH_SHORT).show();
        } catch(Exception e) {
        }
    }
}
