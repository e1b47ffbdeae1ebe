// Stand-in for cn.jzvd.JZTextureView, the TextureView the cn.jzvd player draws the video on. It sizes itself to
// the video by Jzvd.setVideoImageDisplayType and zooms by setRatio.
package cn.jzvd;

import android.content.Context;
import android.view.TextureView;

/**
 * Type 3, the library's original-size mode, is fitted like type 0 here, and unlike the library a
 * rotated view's measure does not swap width and height.
 */
public class JZTextureView extends TextureView {
    /** Width of the video being shown. */
    public int currentVideoWidth;
    /** Height of the video being shown. */
    public int currentVideoHeight;

    public JZTextureView(Context context) {
        super(context);
    }

    /** Zooms the picture by the given factor around its centre (1.0 is the fitted size). */
    public void setRatio(double ratio) {
        setScaleX((float) ratio);
        setScaleY((float) ratio);
    }

    void setVideoSize(int width, int height) {
        if (currentVideoWidth != width || currentVideoHeight != height) {
            currentVideoWidth = width;
            currentVideoHeight = height;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // 0 fits the whole picture, 1 stretches it over the view, 2 fills the view and crops the rest.
        if (currentVideoWidth > 0 && currentVideoHeight > 0 && width > 0 && height > 0 && Jzvd.videoImageDisplayType != 1) {
            float scaleX = (float) width / currentVideoWidth;
            float scaleY = (float) height / currentVideoHeight;
            float scale = Jzvd.videoImageDisplayType == 2 ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            width = Math.round(currentVideoWidth * scale);
            height = Math.round(currentVideoHeight * scale);
        }
        setMeasuredDimension(width, height);
    }
}
