/*
 * Builds a centred panel with a state line and an action line, and maps a numeric downloader state
 * to their texts. A tap on the action line goes to whatever listener is set at that moment. The
 * constructor starts in state 0, so the dialog shows the not-downloaded text until setState is
 * called.
 */
package com.tormetra.publiccode.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Download state of the playing video, with a button to the download manager. States follow the
 * video downloader's task states: 0 not downloaded, 1-4 preparing/downloading, 5 done, 6 failed,
 * 7 paused.
 */
public class DownloadStateDialog extends BaseDialog {

    public interface OnDownloadClickListener {
        void onDownloadClick();
    }

    private final TextView stateView;
    private final TextView actionView;
    /**
     * Not final and may stay null; the click handler reads it at tap time, so a listener set after
     * construction still works.
     */
    private OnDownloadClickListener listener;

    public DownloadStateDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.WHITE);
        int pad = WebUtils.dpToPx(context, 16);
        panel.setPadding(pad, pad, pad, pad);

        stateView = new TextView(context);
        stateView.setTextSize(16);
        stateView.setTextColor(Color.parseColor("#333333"));
        stateView.setGravity(Gravity.CENTER);
        panel.addView(stateView);

        actionView = new TextView(context);
        actionView.setTextSize(15);
        actionView.setTextColor(Color.parseColor("#3C8CF0"));
        actionView.setGravity(Gravity.CENTER);
        actionView.setPadding(0, pad, 0, 0);
        actionView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDownloadClick();
            }
        });
        panel.addView(actionView);
        setContentView(panel);
        // Fills both texts during construction, so a fresh dialog is never shown blank.
        setState(0);
    }

    public void setState(int state) {
        String text;
        switch (state) {
            case 0:
                text = "视频尚未下载";
                break;
            case 5:
                text = "视频已下载完成";
                break;
            case 6:
                text = "视频下载失败";
                break;
            case 7:
                text = "视频下载已暂停";
                break;
            // States 1 to 4, and any value outside 0 to 7, land here and read as downloading.
            default:
                text = "视频正在下载中";
                break;
        }
        stateView.setText(text);
        // Only state 0 offers to start a download; every other state, including failed and paused,
        // shows the second action text.
        actionView.setText(state == 0 ? "下载视频" : "查看下载");
    }

    public void setOnDownloadClickListener(OnDownloadClickListener listener) {
        this.listener = listener;
    }
}
