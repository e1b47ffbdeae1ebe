/*
 * Draws a filled rectangle from the left edge, with a width set by a progress value clamped to
 * 0–100.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Thin page-load bar: fills the given percentage of its width. Callers show and hide it.
 */
public class PageProgressView extends View {
    private final Paint paint = new Paint();
    private int progress;

    public PageProgressView(Context context) {
        this(context, null);
    }

    public PageProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paint.setColor(Color.parseColor("#3385FF"));
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, so −5 draws nothing and 130 fills the bar.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * Loading stopped: the bar is emptied and hidden.
     */
    public void hideProgressBar() {
        // Progress is reset, so showing the bar again starts it empty unless setProgress is called
        // first.
        progress = 0;
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // At width 1080 and progress 40 the rectangle ends at 432 px; the float division keeps
        // fractions, for example 1 % of 1080 is 10.8.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
