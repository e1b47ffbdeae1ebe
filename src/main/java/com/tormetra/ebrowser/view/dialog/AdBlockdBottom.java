/*
 * A bottom panel over a BrowserWebView that drives marking of page elements for ad blocking. Its
 * taps are forwarded to the web view: close, move to the next area, toggle preview, and block. The
 * three pending flags record the optional steps taken; they are reported as analytics events and
 * cleared only when the session ends through close or block. The preview button keeps its state in
 * its own text, which switches between two labels.
 */
package com.tormetra.ebrowser.view.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.ebrowser.view.BrowserWebView;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.SearchTracker;
import com.tormetra.publiccode.util.TextHelper;
import com.tormetra.publiccode.util.ViewUtils;

import java.net.URLEncoder;

import org.adblockplus.libadblockplus.R;

/**
 * Bottom panel for marking and blocking ad elements of the page
 */
public class AdBlockdBottom extends RelativeLayout implements View.OnClickListener {
    /**
     * These flags are set by the next and preview taps. Repeated taps still give one event each,
     * because reportPendingActions sends once per set flag and then resets it.
     */
    boolean nextFloorPending = false;
    boolean previewPending = false;
    boolean revokePending = false;

    private final Context context;
    private final BrowserWebView webView;
    private RelativeLayout layoutClose, layoutNext;
    private TextView tvPreview, tvBlock, tvTitle;

    public AdBlockdBottom(Context context, BrowserWebView webView) {
        super(context);
        this.context = context;
        this.webView = webView;
        initViews();
    }

    private void initViews() {
        //渲染layout
        LayoutInflater.from(context).inflate(R.layout.adblock_bottom, this);
        layoutClose = findViewById(R.id.adblock_close_layout);
        layoutNext = findViewById(R.id.adblock_next_layout);
        tvPreview = findViewById(R.id.adblock_preview);
        tvBlock = findViewById(R.id.adblock_block);
        tvTitle = (TextView) findViewById(R.id.tv_title);

        //inner 点击事件
        setOnClickListener(this);
        layoutClose.setOnClickListener(this);
        layoutNext.setOnClickListener(this);
        tvPreview.setOnClickListener(this);
        tvBlock.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.adblock_close_layout:
                //关闭屏蔽并取消所有标识
                ViewUtils.setVisibility(this, View.GONE);
                // The marks are cleared in the page after the panel is hidden. The close event is
                // reported before the pending step events are flushed.
                webView.cancelMarkedElement();
                ErrorReporter.reportEvent(context, "Ad_shielding_close");
                reportPendingActions();
                break;
            case R.id.adblock_next_layout:
                // The web view moves the marked area, and the step is only recorded here; its
                // event goes out when the panel is later closed or used to block.
                webView.adjustmentArea();
                nextFloorPending = true;
                break;
            case R.id.adblock_block:
                //屏蔽标识
                webView.genruleElement();
                ViewUtils.setVisibility(this, View.GONE);
                ErrorReporter.reportEvent(context, "Ad_shielding_shielded");
                // Events are reported before the upload below, so an exception in the upload
                // cannot skip them.
                reportPendingActions();

                //统计屏蔽的url
                try {
                    // The JS call and the tracking request share one try block. If getUrl()
                    // returns null, URLEncoder.encode throws and only the request is skipped,
                    // because the script was already sent.
                    webView.evaluateJs("toApp.uploadAdInfo(1, 0, navigator.userAgent, document.URL);");
                    HttpClient2.sendRequest(context, SearchTracker.buildUrl(context, "userblockad") +
                            "&url=" + URLEncoder.encode(webView.getUrl(), "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.adblock_preview:
                // The current label decides the direction. The first label enters preview, hides
                // the next button and the title, and flags a preview; the second label restores
                // them and flags a revoke. Text matching neither label does nothing.
                if (tvPreview.getText().equals("预览标识")) {
                    TextHelper.setViewText(tvPreview, "撤销预览");
                    ViewUtils.setVisibility(layoutNext, View.GONE);
                    ViewUtils.setVisibility(tvTitle, View.GONE);
                    webView.setPreviewView(true);
                    previewPending = true;
                } else if (tvPreview.getText().equals("撤销预览")) {
                    TextHelper.setViewText(tvPreview, "预览标识");
                    ViewUtils.setVisibility(layoutNext, View.VISIBLE);
                    ViewUtils.setVisibility(tvTitle, View.VISIBLE);
                    webView.setPreviewView(false);
                    revokePending = true;
                }
                break;
        }
    }

    /**
     * Each set flag sends one event and is cleared first, so a later close or block in the same
     * panel does not report it again.
     */
    void reportPendingActions() {
        if (nextFloorPending) {
            nextFloorPending = false;

            ErrorReporter.reportEvent(context, "Ad_shielding_nextfloor");
        }

        if (previewPending) {
            previewPending = false;
            ErrorReporter.reportEvent(context, "Ad_shielding_preview");
        }

        if (revokePending) {
            revokePending = false;
            ErrorReporter.reportEvent(context, "Ad_shielding_revoke");
        }
    }
}
