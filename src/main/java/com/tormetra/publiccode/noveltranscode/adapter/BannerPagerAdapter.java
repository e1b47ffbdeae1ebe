/*
 * Copies the drawable ids into its own list and creates one full-size ImageView per position,
 * using modulo to map a position to an image so the list repeats. setData replaces the ids.
 * Because getItemPosition always returns POSITION_NONE, the pager rebuilds every page on
 * notifyDataSetChanged.
 */
package com.tormetra.publiccode.noveltranscode.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the novel guide banner, one image each. The images are shown twice in a row so the
 * auto-scroll can run through them two times.
 */
public class BannerPagerAdapter extends PagerAdapter {
    private final Context context;
    private final List<Integer> images = new ArrayList<>();

    public BannerPagerAdapter(List<Integer> drawableIds, Context context) {
        this.context = context;
        images.addAll(drawableIds);
    }

    public void setData(List<Integer> drawableIds) {
        images.clear();
        images.addAll(drawableIds);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Three images give six pages, with positions 3 to 5 showing images 0 to 2 again. An empty
        // list gives zero pages, so instantiateItem is never asked to take a modulo of zero.
        return images.size() * 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(images.get(position % images.size()));
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the same view that instantiateItem returned; isViewFromObject matches the two by
        // identity.
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
