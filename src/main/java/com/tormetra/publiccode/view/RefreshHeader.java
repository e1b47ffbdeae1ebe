/*
 * Builds a centered bar that holds a small spinner and a grey line of text, and acts as the
 * refresh layout's header by returning itself from getView. onStateChanged is the only place that
 * sets the text and the spinner's visibility. The constructor runs it once with None, so the
 * header already shows its idle text before the first pull.
 */
package com.tormetra.publiccode.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Pull-to-refresh header of the chapter list: a spinner and a line of text that follows the
 * refresh state.
 */
public class RefreshHeader extends LinearLayout implements com.scwang.smartrefresh.layout.api.RefreshHeader {
    private final ProgressBar progressBar;
    private final TextView textView;

    public RefreshHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = WebUtils.dpToPx(context, 12);
        setPadding(0, pad, 0, pad);
        progressBar = new ProgressBar(context);
        int size = WebUtils.dpToPx(context, 20);
        addView(progressBar, new LayoutParams(size, size));
        textView = new TextView(context);
        textView.setTextSize(13);
        textView.setTextColor(Color.parseColor("#999999"));
        // Left padding of half the bar padding keeps the text apart from the spinner.
        textView.setPadding(pad / 2, 0, 0, 0);
        addView(textView);
        // The layout argument is never read, so null is accepted here; None falls into the default
        // branch.
        onStateChanged(null, RefreshState.None, RefreshState.None);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {
        // The spinner shows only while Refreshing. Every state not named below, None and the
        // pulling states included, shows the idle pull text.
        switch (newState) {
            case ReleaseToRefresh:
                textView.setText("释放加载上一页");
                progressBar.setVisibility(GONE);
                break;
            case Refreshing:
                textView.setText("正在加载…");
                progressBar.setVisibility(VISIBLE);
                break;
            case RefreshFinish:
                textView.setText("加载完成");
                progressBar.setVisibility(GONE);
                break;
            default:
                textView.setText("下拉加载上一页");
                progressBar.setVisibility(GONE);
                break;
        }
    }
}
