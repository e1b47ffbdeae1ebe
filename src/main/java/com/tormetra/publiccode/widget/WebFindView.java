/*
 * Builds a white horizontal bar: a single-line search field that stretches, followed by three text
 * buttons. Every user action becomes a call on the FindListener. Typed text goes to
 * onFindTextChanged, while the buttons, the keyboard search action and clearing the field each
 * send onVolumeKey with a fixed code. The constructor hands the field to the listener through
 * onFindInput before focusing it. updateFindState is called later to follow the loading state and
 * host of the page being searched.
 */
package com.tormetra.publiccode.widget;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.interfaces.FindListener;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Find-in-page bar: a search field with previous, next and close buttons. Input and actions go
 * to the FindListener.
 */
public class WebFindView extends LinearLayout {
    /** The search field. */
    public View searchView;

    private final EditText editText;
    private final TextView previousButton;
    private final TextView nextButton;

    public WebFindView(Context context, FindListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = WebUtils.dpToPx(context, 8);
        setPadding(pad, pad, pad, pad);

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setTextSize(15);
        editText.setHint("在页面中查找");
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying the field sends code 3 rather than an empty search text.
                if (s.length() == 0) {
                    listener.onVolumeKey(3);
                } else {
                    listener.onFindTextChanged(s.toString());
                }
            }
        });
        // The keyboard search action sends code 2, the same as the next button. Returning true
        // consumes the action.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            listener.onVolumeKey(2);
            return true;
        });
        searchView = editText;
        // Zero width with weight 1 lets the field take all the space the buttons leave.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        previousButton = newButton(context, "上一个");
        nextButton = newButton(context, "下一个");
        TextView closeButton = newButton(context, "关闭");
        // Codes per button: previous sends 1, next sends 2, close sends 4.
        previousButton.setOnClickListener(v -> listener.onVolumeKey(1));
        nextButton.setOnClickListener(v -> listener.onVolumeKey(2));
        closeButton.setOnClickListener(v -> listener.onVolumeKey(4));
        addView(previousButton);
        addView(nextButton);
        addView(closeButton);

        listener.onFindInput(editText);
        editText.requestFocus();
    }

    /**
     * Follows the page the bar searches: while a page loads there is nothing to search, so the
     * previous and next buttons are disabled; the hint names the page's host.
     */
    public void updateFindState(boolean isLoading, String url) {
        previousButton.setEnabled(!isLoading);
        nextButton.setEnabled(!isLoading);
        // Disabled buttons are dimmed to alpha 0.4 so their state is visible.
        previousButton.setAlpha(isLoading ? 0.4f : 1f);
        nextButton.setAlpha(isLoading ? 0.4f : 1f);
        String host = url != null ? Uri.parse(url).getHost() : null;
        // A URL without a host, such as about:blank where getHost gives null, falls back to the
        // generic hint.
        editText.setHint(TextUtils.isEmpty(host) ? "在页面中查找" : "在 " + host + " 中查找");
    }

    private static TextView newButton(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(Color.parseColor("#3C8CF0"));
        int pad = WebUtils.dpToPx(context, 8);
        button.setPadding(pad, pad, pad, pad);
        return button;
    }
}
