/*
 * Holds static player flags and two player helpers: which media engine class playback uses, and
 * showing or hiding the download and loop buttons of the video screen.
 */
package com.tormetra.ebrowser.utils;

import android.view.View;
import android.widget.ImageView;

import cn.jzvd.JZMediaSystem;

/**
 * Runtime flags of the built-in video player.
 */
public class AppFlags {

    // 视频播放器正在显示
    public static boolean videoShowing = false;
    // 后台播放中
    public static boolean backgroundPlay = false;
    // 关闭网页视频解析
    public static boolean disabled = false;

    /**
     * The media engine class the player builds for playback (the MediaPlayer engine).
     */
    public static Class<?> getMediaEngine() {
        return JZMediaSystem.class;
    }

    /**
     * Shows or hides the download and loop buttons together; the loop button shows the current
     * loop state.
     */
    public static void updateDownloadIcons(ImageView downloadButton, ImageView loopButton, boolean visible) {
        // The loop state is applied first in every case; visibility is changed here only when
        // hiding, so with visible true the buttons keep the visibility they have after
        // applyLoopState.
        VideoViewUtils.applyLoopState(downloadButton, loopButton, AppConfig.loopPlay);
        if (!visible) {
            downloadButton.setVisibility(View.GONE);
            loopButton.setVisibility(View.GONE);
        }
    }
}
