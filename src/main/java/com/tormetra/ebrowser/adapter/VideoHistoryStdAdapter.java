/*
 * Builds each history row in code as a vertical layout holding a title and a watched-time line,
 * and binds watched-video entries into it. Two playing addresses, set from outside, decide which
 * row is highlighted, and each setter redraws the whole list. A row shows the page address when
 * its title is empty and leaves the time line blank when no position was saved.
 */
package com.tormetra.ebrowser.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.ebrowser.webViewVideo.WebVideBean;
import com.tormetra.publiccode.adapter.BaseAdapter;

import java.util.Locale;

/**
 * Watched-video list of the player's history panel: title and watched position of each entry;
 * the entry whose video (or, failing that, page) is playing now is highlighted.
 */
public class VideoHistoryStdAdapter extends BaseAdapter<WebVideBean, VideoHistoryStdAdapter.HistoryHolder> {
    /**
     * Kept non-null, because the setters turn null into "", so isPlaying can use isEmpty to tell
     * whether one is set.
     */
    private String playingVideoUrl = "";
    private String playingPageUrl = "";

    public VideoHistoryStdAdapter(Context context) {
        super(context);
    }

    public void setPlayingVideoUrl(String url) {
        playingVideoUrl = url == null ? "" : url;
        notifyDataSetChanged();
    }

    public void setPlayingPageUrl(String url) {
        playingPageUrl = url == null ? "" : url;
        notifyDataSetChanged();
    }

    private boolean isPlaying(WebVideBean bean) {
        // A set video address takes over: it matches an entry's video or page address, and the
        // playing page address is then ignored. Only when no video address is set does the page
        // address alone decide.
        if (!TextUtils.isEmpty(playingVideoUrl)) {
            return playingVideoUrl.equals(bean.getVideoUrl()) || playingVideoUrl.equals(bean.getPageUrl());
        }
        return !TextUtils.isEmpty(playingPageUrl) && playingPageUrl.equals(bean.getPageUrl());
    }

    private static String formatPosition(long positionMs) {
        // Works in whole seconds, dropping fractions, and shows hours only when there are any. For
        // example, 3725000 ms is 3725 s and gives "1:02:05", while 65000 ms gives "01:05". Without
        // hours the minutes aren't wrapped, so 59 minutes shows as "59:xx".
        long seconds = positionMs / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Not used: the rows are built in code (onCreateViewHolder).
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @NonNull
    @Override
    public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        // Converts 10 dp to pixels; the sides get one and a half times that, so at density 2.0
        // rows have 20 px top and bottom and 30 px at the sides.
        int pad = (int) (10 * density);
        item.setPadding(pad * 3 / 2, pad, pad * 3 / 2, pad);
        item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(title);
        TextView time = new TextView(context);
        time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        time.setTextColor(Color.parseColor("#999999"));
        item.addView(time);
        return onCreateHolder(item);
    }

    @Override
    protected HistoryHolder onCreateHolder(View itemView) {
        LinearLayout item = (LinearLayout) itemView;
        // Child 0 is the title and child 1 the time line, in the order onCreateViewHolder adds
        // them.
        return new HistoryHolder(item, (TextView) item.getChildAt(0), (TextView) item.getChildAt(1));
    }

    @Override
    protected void bindItem(HistoryHolder holder, WebVideBean bean, int position) {
        holder.title.setText(TextUtils.isEmpty(bean.getTitle()) ? bean.getPageUrl() : bean.getTitle());
        holder.title.setTextColor(isPlaying(bean) ? Color.parseColor("#3385FF") : Color.WHITE);
        holder.time.setText(bean.getPlayTime() > 0 ? "观看至 " + formatPosition(bean.getPlayTime()) : "");
    }

    static class HistoryHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView time;

        HistoryHolder(View itemView, TextView title, TextView time) {
            super(itemView);
            this.title = title;
            this.time = time;
        }
    }
}
