/*
 * Sets the visibility and loop icon of a player's download and loop buttons in one call.
 */
package com.tormetra.ebrowser.utils;

import android.view.View;
import android.widget.ImageView;

import com.tormetra.ebrowser.R;

/**
 * Button state of the video players.
 */
public class VideoViewUtils {

    /**
     * Shows the download and loop buttons; the loop icon tells whether the video repeats.
     */
    public static void applyLoopState(ImageView downloadButton, ImageView loopButton, boolean isRepeat) {
        // Either button may be null; a null one is skipped and the other is still updated.
        if (downloadButton != null) {
            downloadButton.setVisibility(View.VISIBLE);
        }
        if (loopButton != null) {
            loopButton.setVisibility(View.VISIBLE);
            // The "_1" drawable is shown while repeat is on and the plain one while it is off.
            loopButton.setImageResource(isRepeat ? R.drawable.video_icon_loop_1 : R.drawable.video_icon_loop);
        }
    }
}
