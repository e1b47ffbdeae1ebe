/*
 * Shows one TextView per pager page in a horizontal row and keeps that row in step with a
 * ViewPager. setViewPager must be called first: it builds the tabs from the adapter titles and
 * registers PageListener. PageListener copies the pager's scroll position into currentPosition and
 * currentPositionOffset, scrolls the strip, and invalidates so that onDraw can slide the indicator
 * between two tabs. Text setters restyle the tabs that already exist, while indicator and
 * underline setters only invalidate, because onDraw reads those fields on every frame. Page events
 * are forwarded to the optional delegate listener after the strip has handled them.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tab titles bound to a ViewPager: a tap selects that page, and an indicator under the
 * titles follows the pager as it scrolls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Sole child of the scroll view; tabs are added in page order, so child index i is always the
     * tab of page i.
     */
    private final LinearLayout tabsContainer;
    private final Paint rectPaint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegateListener;
    private int tabCount;
    /**
     * Page at the left of the current scroll; together with currentPositionOffset (0 up to but not
     * including 1, the fraction of the way to the next page) it places the indicator.
     */
    private int currentPosition;
    private float currentPositionOffset;

    private boolean shouldExpand;
    private ColorStateList textColor = ColorStateList.valueOf(Color.DKGRAY);
    private int textSize;
    private int indicatorColor = Color.BLUE;
    private int indicatorHeight;
    private int indicatorInterval;
    private int underlineColor = Color.LTGRAY;
    private int underlineHeight;
    private final int tabPadding;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Stretches the container to the strip's width when the tabs together are narrower, which
        // is what lets weighted tabs share the full width.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this line the indicator and underline would
        // never be painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Sizes are converted from dp to px and truncated, e.g. density 3 gives indicator 9,
        // underline 3 and padding 48; at density 1.5 the underline is (int) 1.5 = 1.
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (3 * density);
        underlineHeight = (int) (1 * density);
        tabPadding = (int) (16 * density);
        // Kept in px, so updateTabStyles applies it with COMPLEX_UNIT_PX.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * The pager is stored before the adapter check; the exception is thrown before any listener is
     * added. Each call adds one more PageListener to the pager.
     */
    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        pager.addOnPageChangeListener(new PageListener());
        notifyDataSetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegateListener = listener;
    }

    /**
     * Rebuilds every tab from the adapter's count and titles. It runs only from setViewPager, so
     * the tabs reflect the adapter as it was at that moment.
     */
    private void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        tabCount = pager.getAdapter().getCount();
        for (int i = 0; i < tabCount; i++) {
            addTab(i, pager.getAdapter().getPageTitle(i));
        }
        currentPosition = pager.getCurrentItem();
        updateTabStyles();
    }

    private void addTab(final int position, CharSequence title) {
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setSingleLine();
        tab.setFocusable(true);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the pager; the selected styling follows through
                // PageListener.onPageSelected.
                pager.setCurrentItem(position);
            }
        });
        tab.setPadding(tabPadding, 0, tabPadding, 0);
        // With shouldExpand every tab gets width 0 and weight 1, so all tabs get an equal share of
        // the row; otherwise each tab is as wide as its text plus tabPadding on both sides.
        LinearLayout.LayoutParams lp = shouldExpand
                ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        tabsContainer.addView(tab, position, lp);
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabCount; i++) {
            View v = tabsContainer.getChildAt(i);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tab.setTextColor(textColor);
                // The selected state lets a textColor state list give the current page's tab its
                // own colour.
                tab.setSelected(i == pager.getCurrentItem());
            }
        }
    }

    /**
     * Scrolls so the tab's left edge sits at the strip's left edge, moved right by offset;
     * HorizontalScrollView clamps the value to its scroll range. For example, halfway (0.5) across
     * a 200 px tab gives an offset of 100.
     */
    private void scrollToChild(int position, int offset) {
        if (tabCount == 0) {
            return;
        }
        View child = tabsContainer.getChildAt(position);
        if (child != null) {
            scrollTo(child.getLeft() + offset, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        final int height = getHeight();
        // currentPosition must be a valid child index here; it only ever comes from the pager.
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Blends the indicator from the current tab to the next one. For example, current 0..100,
        // next 100..220 and offset 0.25 give left 0.25*100 + 0.75*0 = 25 and right 0.25*220 +
        // 0.75*100 = 130. The last tab has no next tab, so no blending happens there.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        rectPaint.setColor(indicatorColor);
        // The indicator is inset by indicatorInterval on each side. It is drawn before the
        // underline, so where the two overlap at the bottom, the underline colour covers the
        // indicator.
        canvas.drawRect(lineLeft + indicatorInterval, height - indicatorHeight, lineRight - indicatorInterval, height, rectPaint);
        rectPaint.setColor(underlineColor);
        // Spans the container's full width, including tabs that are scrolled out of view.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View child = tabsContainer.getChildAt(position);
            if (child != null) {
                // The strip follows the finger: the scroll offset is the same fraction of the
                // current tab's width that the pager has moved toward the next page.
                scrollToChild(position, (int) (positionOffset * child.getWidth()));
            }
            invalidate();
            if (delegateListener != null) {
                delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When scrolling stops, the strip snaps so the selected tab's left edge is
                // aligned, with no partial offset.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegateListener != null) {
                delegateListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Restyles every tab so that only the newly selected page's tab has the selected
            // state.
            updateTabStyles();
            if (delegateListener != null) {
                delegateListener.onPageSelected(position);
            }
        }
    }

    /**
     * The flag is only read when tabs are created, so it affects tabs built by a later
     * setViewPager.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        requestLayout();
    }

    public void setTextColorResource(int resId) {
        this.textColor = ContextCompat.getColorStateList(getContext(), resId);
        // Before setViewPager there are no tabs yet; the value is stored and applied when they are
        // built.
        if (pager != null) {
            updateTabStyles();
        }
    }

    public void setTextSize(int textSizePx) {
        this.textSize = textSizePx;
        if (pager != null) {
            updateTabStyles();
        }
    }

    public void setIndicatorColorResource(int resId) {
        this.indicatorColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setIndicatorHeight(int indicatorLineHeightPx) {
        this.indicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    /**
     * Inset of the indicator from both sides of its tab, in px.
     */
    public void setIndicatorInteval(int intervalPx) {
        this.indicatorInterval = intervalPx;
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        this.underlineColor = ContextCompat.getColor(getContext(), resId);
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeightPx) {
        this.underlineHeight = underlineHeightPx;
        invalidate();
    }
}
