/*
 * Loads an image url into an ImageView with Glide, bypassing both its memory and disk caches so
 * every call fetches afresh.
 */
package com.tormetra.ebrowser.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ImageLoader {

    /**
     * Loads the image into the view without memory or disk caching; an empty url clears it.
     */
    public static void loadImageNoCache(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url == null || url.isEmpty() ? null : url)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView);
    }
}
