/*
 * Builds a list page in code, with a title bar, a ListView and a bottom bar, and fills it from the
 * subclass's getEntries each time refreshList runs. A tap sends the entry's URL to pagerListener.
 * A long press marks one row in deletePosition, so the adapter draws a delete button on that row,
 * and clicking the button calls the subclass's deleteEntry. The argument "type" chooses the title
 * and, for 1, adds a button that clears all browsing history through the Controller.
 * deletePosition is shared by the listeners, the adapter and the pager callbacks, and it is reset
 * whenever the list is read again.
 */
package com.tormetra.ebrowser.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.tormetra.ebrowser.adapter.SearchFragmentPagerAdapter;
import com.tormetra.ebrowser.core.controller.Controller;
import com.tormetra.ebrowser.database.BookmarkDao;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.utils.ControllerHolder;
import com.tormetra.ebrowser.view.HistoryView;
import com.tormetra.publiccode.entity.UrlEntity;
import com.tormetra.publiccode.noveltranscode.db.NovelDbManager;
import com.tormetra.publiccode.noveltranscode.db.DbBookmarkManager;

import java.util.ArrayList;

/**
 * One list page of the bookmark/history pagers: shows the subclass's entries (title and URL);
 * a tap hands the entry's URL to the pager listener, a long press offers to delete the entry.
 */
public abstract class BaseFragment extends Fragment {
    protected Activity activity;
    protected View topBar;
    protected View bottomBar;
    protected TextView titleView;
    protected View contentView;
    protected View headerView;
    protected View footerView;
    protected View toolbarView;
    /**
     * Set from outside; while it is null, taps do nothing.
     */
    protected SearchFragmentPagerAdapter.OnSearchListener pagerListener;

    private ListView listView;
    private TextView emptyView;
    private final EntryAdapter entryAdapter = new EntryAdapter();
    /**
     * Adapter index of the row showing its delete button, or -1 when no row shows one.
     */
    private int deletePosition = -1;

    /**
     * Rows to show; null when they could not be read.
     */
    public abstract ArrayList<UrlEntity> getEntries();

    /**
     * Receives an adapter index, not a ListView position. The delete button's click does not
     * refresh the list itself.
     */
    public abstract void deleteEntry(int position);

    @Override
    public void onAttach(@NonNull Context context) {
        // activity is set only when the context is an Activity; getDao, getNovelDao and dp all
        // read it.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        super.onAttach(context);
    }

    protected BookmarkDao getDao() {
        // Returns a new DAO on every call, over the database held by DatabaseManager.
        return new BookmarkDao(DatabaseManager.getInstance().getDatabase(), activity);
    }

    protected DbBookmarkManager getNovelDao() {
        return new DbBookmarkManager(NovelDbManager.getInstance(activity).getDatabase(), activity);
    }

    private int dp(float value) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 is 44.0, plus 0.5 gives 44.5, which
        // truncates to 44.
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    private String pageTitle() {
        Bundle args = getArguments();
        // Missing arguments or a missing key read as type 0, which falls to the default title;
        // only 1 and 3 have titles of their own.
        int type = args == null ? 0 : args.getInt("type", 0);
        switch (type) {
            case 1:
                return "历史";
            case 3:
                return "小说书签";
            default:
                return "书签";
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        contentView = root;

        LinearLayout top = new LinearLayout(ctx);
        top.setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(ctx);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        titleView.setTextColor(Color.parseColor("#666666"));
        titleView.setPadding(dp(16), dp(8), dp(16), dp(8));
        top.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topBar = top;
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(ctx);
        headerView = new View(ctx);
        headerView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
        // The header counts as a ListView position, which is why the listeners subtract
        // getHeaderViewsCount. Neither the header nor the footer can be selected.
        listView.addHeaderView(headerView, null, false);
        emptyView = new TextView(ctx);
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setPadding(0, dp(40), 0, dp(40));
        emptyView.setTextColor(Color.parseColor("#999999"));
        emptyView.setText("暂无记录");
        // The empty notice doubles as the footer, so it sits below the rows; refreshList makes it
        // visible only when there are no entries.
        footerView = emptyView;
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(entryAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - listView.getHeaderViewsCount();
                // While a delete button is showing, any tap only closes it.
                if (deletePosition != -1) {
                    closeDeleteRow();
                    return;
                }
                // getItem returns null for an index out of range, so such a tap is ignored.
                UrlEntity entity = (UrlEntity) entryAdapter.getItem(index);
                if (entity != null && pagerListener != null && !TextUtils.isEmpty(entity.getUrl())) {
                    pagerListener.onSearch(entity.getUrl());
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press always consumes the event; long-pressing another row moves the
                // button to that row.
                deletePosition = position - listView.getHeaderViewsCount();
                entryAdapter.notifyDataSetChanged();
                return true;
            }
        });
        // Height 0 with weight 1 lets the list fill the space between the two bars.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = new LinearLayout(ctx);
        TextView tip = new TextView(ctx);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tip.setTextColor(Color.parseColor("#999999"));
        tip.setGravity(Gravity.CENTER);
        tip.setPadding(0, dp(8), 0, dp(8));
        tip.setText("长按条目可删除");
        toolbarView = tip;
        bottom.addView(tip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (getArguments() != null && getArguments().getInt("type", 0) == 1) {
            // 历史页：清空全部浏览历史（Controller.clearBrowseHistory 删除 type 1 的记录）
            TextView clear = new TextView(ctx);
            clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            clear.setTextColor(Color.parseColor("#F45B5B"));
            clear.setPadding(dp(16), dp(8), dp(16), dp(8));
            clear.setText("清空历史");
            clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Controller controller = ControllerHolder.getInstance().getController();
                    if (controller != null) {
                        controller.clearBrowseHistory();
                    }
                    // The list is read again even when no Controller is held; in that case it
                    // shows the same rows.
                    refreshList();
                }
            });
            bottom.addView(clear);
        }
        bottomBar = bottom;
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshList();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // refreshList and releaseView check this field to skip work once the view is gone.
        listView = null;
    }

    /**
     * Reads the entries again and shows them.
     */
    public void refreshList() {
        // Reset before the null check, so the state is cleared even when there is no view.
        deletePosition = -1;
        if (listView == null) {
            return;
        }
        // A null from getEntries becomes an empty list in setEntries, so the title then shows 0.
        // Five history rows give the history title followed by （5）.
        ArrayList<UrlEntity> entries = getEntries();
        entryAdapter.setEntries(entries);
        titleView.setText(pageTitle() + "（" + entryAdapter.getCount() + "）");
        emptyView.setVisibility(entryAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The pager scrolled: a row left showing its delete button is closed.
     */
    public void onPageScrolled(int position, float offset, int offsetPixels) {
        // A row is closed only when offsetPixels is 0.
        if (deletePosition != -1 && offsetPixels == 0) {
            closeDeleteRow();
        }
    }

    /**
     * Drops the row state and re-reads the list, if the page has a view.
     */
    public void releaseView() {
        deletePosition = -1;
        if (listView != null) {
            refreshList();
        }
    }

    private void closeDeleteRow() {
        deletePosition = -1;
        entryAdapter.notifyDataSetChanged();
    }

    private class EntryAdapter extends BaseAdapter {
        private ArrayList<UrlEntity> entries = new ArrayList<>();

        void setEntries(ArrayList<UrlEntity> list) {
            // Keeps the caller's list itself rather than a copy, and turns null into an empty
            // list.
            entries = list == null ? new ArrayList<UrlEntity>() : list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < entries.size() ? entries.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are the positions themselves, so they shift when rows are removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            // A new row is built on every call and convertView is not reused, so the delete button
            // always follows the current deletePosition.
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), dp(10), dp(16), dp(10));
            row.addView(HistoryView.titleAndUrl(ctx, entries.get(position)),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            if (position == deletePosition) {
                TextView delete = new TextView(ctx);
                delete.setText("删除");
                delete.setTextColor(Color.WHITE);
                delete.setBackgroundColor(Color.parseColor("#F45B5B"));
                delete.setPadding(dp(14), dp(6), dp(14), dp(6));
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared before deleteEntry, so the button is gone if the subclass
                        // refreshes the list.
                        deletePosition = -1;
                        deleteEntry(position);
                    }
                });
                row.addView(delete);
            }
            return row;
        }
    }
}
