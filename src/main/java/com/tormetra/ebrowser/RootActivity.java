/*
 * Shared setup for screens built on a layout id, plus helpers for building list rows in code.
 * onCreate sets the content view right after the base class, so a subclass can look up views once
 * its super.onCreate returns. Subclasses call initTitleBar before setTitle, because onTitleChanged
 * only writes to the bar once titleView is set.
 */
package com.tormetra.ebrowser;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Base of the settings and scanner screens: after the theme set by UmengStatisticsBaseActivity it
 * shows the subclass's layout, and it drives the common title bar (backLay, title_title_tv) for the
 * screens that call initTitleBar().
 */
public abstract class RootActivity extends UmengStatisticsBaseActivity {

    /**
     * Null until initTitleBar runs.
     */
    private TextView titleView;

    /**
     * The layout of the screen, set as the content view in onCreate.
     */
    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    /**
     * The back button closes the screen; the title text then follows setTitle.
     */
    protected void initTitleBar() {
        // The layout must contain backLay and title_title_tv, or this lookup fails.
        findViewById(R.id.backLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = findViewById(R.id.title_title_tv);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Called by the framework before the title bar is set up too.
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected int dp(float value) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 12 dp at density 2.625 gives
        // 31.5, which becomes 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A list row built in code: the two lines on the left fill the width; the caller adds its
     * buttons on the right.
     */
    protected LinearLayout listRow(Context ctx, TextView first, TextView second) {
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(first);
        texts.addView(second);
        // Zero width with weight 1 makes the text column take whatever space the buttons added
        // later leave over, and callers ellipsize long text to fit it.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    /** A row's button: white text on the given colour. */
    protected TextView actionButton(Context ctx, String text, int color) {
        TextView button = new TextView(ctx);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setPadding(dp(12), dp(6), dp(12), dp(6));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The left margin spaces the button from the text column and from any earlier button.
        params.leftMargin = dp(8);
        button.setLayoutParams(params);
        return button;
    }
}
