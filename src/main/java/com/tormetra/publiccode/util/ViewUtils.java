/*
 * Wraps common View, inflation and Glide calls so that a null view or context turns the call into
 * a no-op instead of an exception; inflate has no such check and passes its context straight on.
 */
package com.tormetra.publiccode.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 * Null-safe view helpers.
 */
public class ViewUtils {

    public static void setVisibility(View view, int visibility) {
        // Skips the call when the view already has the requested visibility, which avoids a
        // redundant set.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        // Delegates to setVisibility, with the same null and no-change checks.
        setVisibility(view, visibility);
    }

    public static boolean isVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    public static void setImageResource(ImageView view, int resId) {
        if (view != null) {
            view.setImageResource(resId);
        }
    }

    /** Plays an animated GIF drawable resource in the view. */
    public static void loadGif(ImageView view, Context context, int drawableRes) {
        if (view == null || context == null) {
            return;
        }
        // asGif asks Glide to decode the resource as an animated GIF, which it plays in the view.
        Glide.with(context).asGif().load(drawableRes).into(view);
    }

    /** Loads an image URL into the view; placeholder 0 means none. */
    public static void loadImage(Context context, String url, int placeholder, ImageView view) {
        if (view == null || context == null) {
            return;
        }
        RequestBuilder<android.graphics.drawable.Drawable> request = Glide.with(context).load(url);
        // A placeholder of 0 is treated as none, because 0 is never a valid resource id.
        if (placeholder != 0) {
            request = request.placeholder(placeholder);
        }
        request.into(view);
    }

    public static View inflate(Context context, int layoutRes) {
        // With a null root, the layout attributes of the inflated root are ignored, so the caller
        // must supply layout params when it adds the view to a parent.
        return LayoutInflater.from(context).inflate(layoutRes, null);
    }
}
