/*
 * Forces every scroll this Scroller starts to last DURATION, whatever duration the caller asks
 * for. It takes effect only after attachTo swaps it into a ViewPager by reflection; without that
 * call the pager keeps its own scroller.
 */
package com.tormetra.publiccode.noveltranscode;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * A slower scroller for ViewPager page changes, so an auto-scrolling banner glides from page to
 * page.
 */
public class PageScroller extends Scroller {
    /**
     * In milliseconds, the unit Scroller uses for durations.
     */
    private static final int DURATION = 1000;

    public PageScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    /** Replaces the pager's own scroller (its private "mScroller" field) with this one. */
    public void attachTo(ViewPager pager) {
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, this);
        } catch (Exception e) {
            // If the field is missing or cannot be set, the error is only logged and the pager
            // keeps its default speed.
            e.printStackTrace();
        }
    }
}
