/*
 * Binds a list of site entries to grid cells, reusing each inflated cell through a holder kept as
 * its tag. Each bind sets the title and its night or day color, then picks the icon: the add-site
 * image for the entry whose status is "addweburl", nothing for an empty cover, a drawable of this
 * app whose name equals the cover, or else the cover loaded by Glide.
 */
package com.tormetra.ebrowser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.entity.BookItem;

import java.util.List;

/**
 * Cells of the home-page site grid: each shows a site's icon (its cover) and title.
 */
public class GridViewAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Kept as given; a null list counts as empty in getCount.
     */
    private final List<BookItem> items;

    public GridViewAdapter(Context context, List<BookItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Views are looked up only when a cell is inflated; a recycled cell reuses the holder from
        // its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.product_item_view, parent, false);
            holder = new Holder();
            holder.icon = convertView.findViewById(R.id.grid_image_iv);
            holder.title = convertView.findViewById(R.id.grid_text_tv);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        BookItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(Color.parseColor(BrowserApplication.nightTheme ? "#999999" : "#444444"));
        String cover = item.getCover();
        if ("addweburl".equals(item.getStatus())) {
            // the last cell, which adds sites, has no title of its own
            holder.icon.setImageResource(R.drawable.grid_add);
            holder.title.setText("添加");
        } else if (TextUtils.isEmpty(cover)) {
            // Cleared so that a recycled cell doesn't keep the icon of the entry it showed before.
            holder.icon.setImageDrawable(null);
        } else {
            // getIdentifier gives 0 when no drawable has this name, which sends the cover to Glide
            // as an address or path instead.
            int resId = context.getResources().getIdentifier(cover, "drawable", context.getPackageName());
            if (resId != 0) {
                holder.icon.setImageResource(resId);
            } else {
                Glide.with(context).load(cover).into(holder.icon);
            }
        }
        return convertView;
    }

    private static class Holder {
        ImageView icon;
        TextView title;
    }
}
