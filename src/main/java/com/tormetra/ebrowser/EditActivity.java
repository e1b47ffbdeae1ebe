/*
 * Shows the stored sites as a list in which each row can delete its site. onCreate gets the shared
 * database and builds a SiteDao only when the database is present, then calls loadSites. loadSites
 * replaces the sites field and refreshes the adapter, and the adapter reads that field on every
 * call. A delete goes through the DAO and then reloads, so the list always shows what is actually
 * stored.
 */
package com.tormetra.ebrowser;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.db.SiteDao;
import com.tormetra.ebrowser.entity.ReadSetting;

import java.util.ArrayList;

/**
 * Edits the home-page site grid (opened by a long press on a grid cell): lists the stored sites,
 * each with a delete button. After a change the home page is told to reload its grid with the
 * "com.tormetra.label.refresh_ebrowser" broadcast, and RESULT_OK is returned.
 */
public class EditActivity extends RootActivity {
    /**
     * Stays null when DatabaseManager has no open database. The list is then empty, no delete
     * button is ever built, and deleteSite cannot be reached.
     */
    private SiteDao siteDao;
    private ArrayList<ReadSetting> sites = new ArrayList<>();
    private SiteAdapter adapter;
    private TextView emptyView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("编辑网址");
        SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
        if (database != null) {
            siteDao = new SiteDao(database, this);
        }
        ListView listView = findViewById(R.id.edit_site_list);
        emptyView = findViewById(R.id.edit_empty);
        adapter = new SiteAdapter();
        listView.setAdapter(adapter);
        loadSites();
    }

    private void loadSites() {
        // Swaps in a new list rather than filling the old one, which works because the adapter
        // always reads this field.
        sites = siteDao == null ? new ArrayList<ReadSetting>() : siteDao.getAll();
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(sites.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void deleteSite(ReadSetting site) {
        // Sites are deleted by their hint, the URL shown on the row's second line.
        siteDao.delete(site.getHint());
        loadSites();
        // The reload comes before the broadcast, so this screen is already current when the home
        // page rebuilds its grid.
        sendBroadcast(new Intent("com.tormetra.label.refresh_ebrowser"));
        setResult(RESULT_OK);
    }

    private class SiteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sites.size();
        }

        @Override
        public Object getItem(int position) {
            return sites.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change after a delete.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            // The listener captures the site object rather than the position, so a tap deletes the
            // entry that row showed even if the list was reloaded.
            final ReadSetting site = sites.get(position);
            TextView title = new TextView(ctx);
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setTextSize(15);
            title.setText(site.getLabel());
            TextView url = new TextView(ctx);
            url.setSingleLine();
            url.setEllipsize(TextUtils.TruncateAt.END);
            url.setTextSize(12);
            url.setTextColor(Color.parseColor("#999999"));
            url.setText(site.getHint());
            LinearLayout row = listRow(ctx, title, url);
            TextView delete = actionButton(ctx, "删除", Color.parseColor("#F45B5B"));
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSite(site);
                }
            });
            row.addView(delete);
            return row;
        }
    }
}
