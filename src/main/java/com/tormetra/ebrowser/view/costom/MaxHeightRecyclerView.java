/*
 * A RecyclerView that caps its own height. A pixel limit is read from an optional layout attribute
 * at construction, and measuring then lets the content grow only up to that limit. Without a
 * limit, the parent's height constraint passes through unchanged.
 */
package com.tormetra.ebrowser.view.costom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.tormetra.ebrowser.R;

/**
 * 最大高度自适应
 */

public class MaxHeightRecyclerView extends RecyclerView {

    /**
     * Pixel cap on the measured height; 0, the default and the value left by the one-argument
     * constructor, means no cap.
     */
    private int maxHeight;

    public MaxHeightRecyclerView(Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // The first attribute of the styleable is read as a pixel dimension, and the current value
        // 0 is kept as the fallback when the attribute is absent.
        maxHeight = a.getLayoutDimension(0, maxHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // AT_MOST lets the list be shorter than the cap but never taller. For example, maxHeight
        // 600 with ten 100 px rows measures 600 and scrolls, while three rows measure 300. The
        // parent's height spec is discarded whenever a cap is set.
        heightSpec = maxHeight > 0 ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightSpec;
        super.onMeasure(widthSpec, heightSpec);
    }
}
