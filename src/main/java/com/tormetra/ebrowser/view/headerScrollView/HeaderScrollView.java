/*
 * A plain ScrollView that adds a top-of-content check.
 */
package com.tormetra.ebrowser.view.headerScrollView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll view of the home-page header mode.
 */
public class HeaderScrollView extends ScrollView {

    public HeaderScrollView(Context context) {
        super(context);
    }

    public HeaderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * True only at scroll position 0.
     */
    public boolean isScrolledToTop() {
        return getScrollY() == 0;
    }
}
