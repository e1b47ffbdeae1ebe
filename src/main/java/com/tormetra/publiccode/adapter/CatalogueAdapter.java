package com.tormetra.publiccode.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.publiccode.bean.chapter.ChapterEntity;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;

/**
 * Chapter list of a novel's catalogue, with the chapter being read highlighted and a footer row
 * that tells whether more chapters are loading. The list passed in is the one shown and changed.
 */
public class CatalogueAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnChapterClickListener {
        void onItemClick(int position);
    }

    public static final int FOOTER_LOADING = 1;
    public static final int FOOTER_NO_MORE = 3;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    private final Context context;
    private final List<ChapterEntity> chapters;
    private OnChapterClickListener listener;
    private int footerState;
    private String catalogUrl = "";
    private String currentUrl;
    private String title;

    public CatalogueAdapter(Context context, List<ChapterEntity> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    /** 1 = loading more chapters, 3 = no more chapters, anything else hides the footer. */
    public void setFooterState(int footerState) {
        this.footerState = footerState;
        notifyDataSetChanged();
    }

    public List<ChapterEntity> getChapters() {
        return chapters;
    }

    public void setChapters(List<ChapterEntity> list) {
        chapters.clear();
        chapters.addAll(list);
        notifyDataSetChanged();
    }

    public void appendChapters(List<ChapterEntity> list) {
        chapters.addAll(list);
        notifyDataSetChanged();
    }

    public void prependChapters(List<ChapterEntity> list) {
        chapters.addAll(0, list);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnChapterClickListener listener) {
        this.listener = listener;
    }

    /** Forgets the highlighted chapter. */
    public void clearSelection() {
        currentUrl = null;
        title = null;
        notifyDataSetChanged();
    }

    public void reverseOrder() {
        Collections.reverse(chapters);
    }

    public void updateList() {
        notifyDataSetChanged();
    }

    public void setCatalogUrl(String catalogUrl) {
        this.catalogUrl = catalogUrl;
    }

    /** URL of the catalogue shown; "" before one is loaded. */
    public String getCatalogUrl() {
        return catalogUrl;
    }

    /** Link of the chapter being read (highlighted). */
    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /** Title of the chapter being read; highlights it when its link differs. */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getItemCount() {
        return chapters.isEmpty() ? 0 : chapters.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == chapters.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) (context.getResources().getDisplayMetrics().density * 12);
        view.setPadding(pad, pad, pad, pad);
        view.setTextSize(15);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        if (viewType == TYPE_FOOTER) {
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.parseColor("#999999"));
        }
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TextView view = (TextView) holder.itemView;
        if (getItemViewType(position) == TYPE_FOOTER) {
            view.setVisibility(footerState == FOOTER_LOADING || footerState == FOOTER_NO_MORE ? View.VISIBLE : View.GONE);
            view.setText(footerState == FOOTER_LOADING ? "正在加载更多章节…" : "没有更多章节了");
            return;
        }
        ChapterEntity chapter = chapters.get(position);
        String chapterTitle = decode(chapter.getTitle());
        view.setText(chapterTitle);
        boolean current = (currentUrl != null && currentUrl.equals(chapter.getLink()))
                || (title != null && title.equals(chapterTitle));
        view.setTextColor(Color.parseColor(current ? "#3C8CF0" : "#333333"));
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    /** Titles come URL-encoded from the page script. */
    private static String decode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return URLDecoder.decode(text, "utf-8");
        } catch (Exception e) {
            return text;
        }
    }
}
