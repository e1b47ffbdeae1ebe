/*
 * Builds a bar in code from two TextViews and fills them from the first clipboard item, read once
 * in the constructor and again on every hasContent call. The clipboard text is trimmed. The button
 * label is chosen by whether the whole text matches Patterns.WEB_URL. A single click listener is
 * shared by the bar and its button, so a tap anywhere sends the label and the text to
 * CopyListener.
 */
package com.tormetra.ebrowser.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bar offering the clipboard text while typing: a link is offered as "访问" (visit), other text
 * as "搜索" (search). A tap passes "action:text" to the listener.
 */
public class TopCopyView extends LinearLayout {
    private final TextView contentText;
    private final TextView actionButton;
    /**
     * An empty string means there is nothing to offer; clicks are then ignored.
     */
    private String clipText = "";
    private CopyListener listener;

    public TopCopyView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.parseColor("#F5F5F5"));
        int padding = dp(12);
        setPadding(padding, 0, padding, 0);

        contentText = new TextView(context);
        contentText.setSingleLine();
        contentText.setEllipsize(TextUtils.TruncateAt.END);
        contentText.setTextColor(Color.parseColor("#333333"));
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(contentText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        actionButton = new TextView(context);
        actionButton.setTextColor(Color.parseColor("#3385FF"));
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        actionButton.setPadding(padding, padding / 2, 0, padding / 2);
        addView(actionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        OnClickListener click = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !TextUtils.isEmpty(clipText)) {
                    // For example, clipboard text "hello" sends "搜索:hello", and "example.com"
                    // sends "访问:example.com".
                    listener.onCopy(actionButton.getText() + ":" + clipText);
                }
            }
        };
        setOnClickListener(click);
        actionButton.setOnClickListener(click);
        // Reading here means the bar already shows the clipboard before anyone calls hasContent.
        readClipboard();
    }

    private int dp(float value) {
        // Adds 0.5 so the result rounds to the nearest pixel, e.g. 12 dp at density 2.75 is 33 +
        // 0.5 = 33.5, which becomes 33.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void readClipboard() {
        String text = "";
        // Any exception during the read leaves text empty, so the bar shows nothing and the label
        // falls back to "搜索".
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // Only the first item is used; coerceToText also turns URI or intent items
                    // into text.
                    CharSequence cs = clip.getItemAt(0).coerceToText(getContext());
                    if (cs != null) {
                        text = cs.toString().trim();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        clipText = text;
        contentText.setText(text);
        // The match must cover the whole string, so "see example.com" is labelled "搜索".
        actionButton.setText(Patterns.WEB_URL.matcher(text).matches() ? "访问" : "搜索");
    }

    /**
     * Re-reads the clipboard; true when it holds text to offer.
     */
    public boolean hasContent() {
        // Reading again refreshes both the shown text and the label before the check.
        readClipboard();
        return !TextUtils.isEmpty(clipText);
    }

    /**
     * Clicks are ignored after this until the next read; the button label keeps its last value.
     */
    public void clear() {
        clipText = "";
        contentText.setText("");
    }

    public void setOnButtonClickListener(CopyListener listener) {
        this.listener = listener;
    }

    public interface CopyListener {
        void onCopy(String message);
    }
}
