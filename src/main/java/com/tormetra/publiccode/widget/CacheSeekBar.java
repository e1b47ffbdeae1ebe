/*
 * Keeps a process-wide set of cached percentages for each video URL and paints each one as a thin
 * light mark under the normal seek bar. updateCache records a percent and also chooses which URL
 * the bar shows. onDraw reads only that URL's set, so marks stored for other URLs stay hidden
 * until updateCache is called with them again.
 */
package com.tormetra.publiccode.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Player seek bar that also marks which parts of the video are already cached. The cached
 * percentages of each video URL are kept for the whole process, so a video opened again shows its
 * cache at once.
 */
public class CacheSeekBar extends SeekBar {
    /** Video URL -> cached percentages (0..100). */
    public static HashMap<String, HashSet<Integer>> cacheRanges = new HashMap<>();

    private final Paint cachePaint = new Paint();
    private String url;

    public CacheSeekBar(Context context) {
        super(context);
        init();
    }

    public CacheSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CacheSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        cachePaint.setColor(Color.argb(0x99, 0xff, 0xff, 0xff));
    }

    /** Marks percent of the video at url as cached and redraws. */
    public void updateCache(String url, int percent) {
        this.url = url;
        HashSet<Integer> ranges = cacheRanges.get(url);
        if (ranges == null) {
            ranges = new HashSet<>();
            cacheRanges.put(url, ranges);
        }
        // The percent is clamped, so 150 is stored as 100 and -5 as 0. Adding a value that is
        // already there leaves the set unchanged.
        ranges.add(Math.max(0, Math.min(100, percent)));
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        HashSet<Integer> ranges = url != null ? cacheRanges.get(url) : null;
        if (ranges != null && !ranges.isEmpty()) {
            int left = getPaddingLeft();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            float centerY = getHeight() / 2f;
            // Half the mark height is the screen density with a floor of 2 px, so at density 3 the
            // marks are 6 px tall.
            float half = Math.max(2f, getResources().getDisplayMetrics().density);
            for (int percent : ranges) {
                // Each mark is one hundredth of the track wide. With left padding 20 and a track
                // 500 px wide, percent 40 spans 220 to 225.
                float start = left + width * percent / 100f;
                canvas.drawRect(start, centerY - half, start + width / 100f, centerY + half, cachePaint);
            }
        }
        // Calling super last paints the track and thumb over the marks.
        super.onDraw(canvas);
    }
}
