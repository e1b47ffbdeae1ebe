/*
 * Rebuilds its list each time setSearchText is called, querying BookmarkDao for at most 20
 * matches. An empty query or a failed query leaves the list empty and shows the "no match" text
 * instead. A tap opens the entry through PhoneUiController and then asks it to remove this view.
 * The static titleAndUrl helpers build the two-line rows and are also used by NavScreen.
 */
package com.tormetra.ebrowser.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.database.BookmarkDao;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.publiccode.entity.UrlEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions while typing in the address field: bookmarks and history whose title or address
 * contains the typed text. A tap opens the entry in the current tab.
 */
public class HistoryView extends LinearLayout {
    /**
     * The query is capped at 20 rows.
     */
    private static final int MAX_SUGGESTIONS = 20;

    private final Activity activity;
    private final PhoneUiController ui;
    /**
     * The adapter holds the last result and is replaced as a whole on every search.
     */
    private final SuggestionAdapter adapter = new SuggestionAdapter();
    private final TextView emptyText;

    public HistoryView(Activity activity, PhoneUiController ui) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Being clickable makes the view take touches that miss the list, so they do not fall
        // through to the page below.
        setClickable(true);

        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry is read from the adapter's current list, which is the list that was on
                // screen when the tap happened.
                UrlEntity entity = adapter.getItem(position);
                HistoryView.this.ui.openUrlInCurrentTab(entity.getUrl());
                // The URL is opened before this view is removed.
                HistoryView.this.ui.removeHistoryView();
            }
        });
        // Height 0 with weight 1 lets the list take all the height the empty text leaves.
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        emptyText = new TextView(activity);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setTextColor(Color.parseColor("#999999"));
        emptyText.setPadding(0, dp(24), 0, dp(24));
        emptyText.setText("没有匹配的书签或历史");
        emptyText.setVisibility(GONE);
        addView(emptyText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(float value) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which becomes 28.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shows the entries matching the typed text.
     */
    public void setSearchText(String text) {
        List<UrlEntity> entries = new ArrayList<>();
        // Null or empty text skips the database, and the empty list shows the empty message.
        if (!TextUtils.isEmpty(text)) {
            try {
                // Only surrounding spaces are trimmed, so text made only of spaces is sent as an
                // empty query.
                entries = new BookmarkDao(DatabaseManager.getInstance().getDatabase(), activity).querySuggestions(text.trim(), MAX_SUGGESTIONS);
            } catch (Exception e) {
                // A failed query is only printed; the list stays empty and the empty message is
                // shown.
                e.printStackTrace();
            }
        }
        adapter.setEntries(entries);
        // The empty text and the list show together, so the list simply has no rows while the
        // message is visible.
        emptyText.setVisibility(entries.isEmpty() ? VISIBLE : GONE);
    }

    private class SuggestionAdapter extends BaseAdapter {
        private List<UrlEntity> entries = new ArrayList<>();

        void setEntries(List<UrlEntity> list) {
            // Keeps the caller's list itself rather than a copy, then redraws.
            entries = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public UrlEntity getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built for every position; convertView is not reused.
            LinearLayout row = titleAndUrl(activity, entries.get(position));
            row.setPadding(dp(16), dp(10), dp(16), dp(10));
            return row;
        }
    }

    /**
     * A list entry's two lines: the title (the address when it has none) over the address.
     */
    public static LinearLayout titleAndUrl(Context ctx, UrlEntity entity) {
        // An entry with an empty or null title shows its address on both lines.
        return titleAndUrl(ctx, TextUtils.isEmpty(entity.getTitle()) ? entity.getUrl() : entity.getTitle(), entity.getUrl());
    }

    /**
     * One line each, ellipsized at the end: the title at 15 sp in dark grey, the address at 12 sp
     * in light grey.
     */
    public static LinearLayout titleAndUrl(Context ctx, String titleText, String urlText) {
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(VERTICAL);
        TextView title = new TextView(ctx);
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setTextColor(Color.parseColor("#333333"));
        TextView url = new TextView(ctx);
        url.setSingleLine();
        url.setEllipsize(TextUtils.TruncateAt.END);
        url.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        url.setTextColor(Color.parseColor("#999999"));
        title.setText(titleText);
        url.setText(urlText);
        texts.addView(title);
        texts.addView(url);
        return texts;
    }
}
