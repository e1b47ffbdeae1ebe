/*
 * A video player view built on MyJzvdStd that, per its class comment, goes to fullscreen on entry
 * and closes its hosting Activity from the back or download button. Most playback callbacks are
 * redirected to helpers in MyJzvdStd rather than their default behaviour. After each setUp the top
 * bar is hidden and the loop state held in isRepeat is applied to the download and loop buttons.
 * Audio detection rests on whether the URL set through setVideoOriginalUrl ends in .mp3.
 */
package com.tormetra.ebrowser.webViewVideo;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;

import cn.jzvd.Jzvd;
import cn.jzvd.JZDataSource;

import com.tormetra.ebrowser.utils.VideoViewUtils;

import org.adblockplus.libadblockplus.R;

/**
 * 进入后进全屏
 */
public class MyFullScreenJzvdStd extends MyJzvdStd {
    /**
     * onClick casts this to Activity, so the view must be created with an Activity context for the
     * back and download buttons to work.
     */
    Context mContext;
    //是否重复播放
    private boolean isRepeat = true;

    public MyFullScreenJzvdStd(Context context) {
        super(context, null);
        mContext = context;
    }

    public MyFullScreenJzvdStd(Context context, AttributeSet attrs) {
        super(context, attrs, null);
        mContext = context;
    }

    @Override
    public void onClick(View v) {
        // The superclass handles the click first, so its own handling of these buttons runs before
        // the Activity finishes.
        super.onClick(v);

        if (v.getId() == R.id.back) {
            ((Activity) this.mContext).finish();
        } else if (v.getId() == R.id.myDownloadButton) {
            ((Activity) this.mContext).finish();
        }
    }


    public void setFullScreenOrientation(int orientation) {
        // Only 0 selects landscape, and any other value such as 1 or -1 selects portrait; the
        // value is written to a static field on Jzvd, so it applies to every player, not just this
        // one.
        if (orientation == 0) {
            Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            Jzvd.FULLSCREEN_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }

    /**
     * The value is read only inside setUp, so calling this after setUp changes nothing until the
     * next setUp.
     */
    public void setIsGsonRepeatIv(boolean iskip) {
        isRepeat = iskip;
    }


    /**
     * Read by isAudioPlaying; while it is null the superclass decides.
     */
    private String videoOriginalUrl;

    public void setVideoOriginalUrl(String url) {
        videoOriginalUrl = url;
    }

    @Override
    public void toggleFullscreen(int value, boolean flag) {
        // The caller's flag is ignored and false is always passed on.
        super.toggleFullscreen(value, false);
    }

    @Override
    public void reset() {
        releaseWithoutSaving();
    }

    @Override
    public void resetProgressAndTime() {
        restartPlayback();
    }

    @Override
    public void onProgress(int progress, long position, long duration) {
        updateProgressBase(progress, position, duration);
    }

    @Override
    public void startVideo() {
        resumeBaseVideo();
    }

    @Override
    public void onAutoCompletion() {
        onResetPlayer();
    }

    /**
     * The title bar is hidden after every setUp, so anything the superclass shows there
     * never stays visible.
     */
    @Override
    public void setUp(JZDataSource dataSource, int screen, Class mediaInterface) {
        super.setUp(dataSource, screen, mediaInterface);
        topBarLayout.setVisibility(View.GONE);
        // Runs after super.setUp so that the buttons show the isRepeat value current at this
        // setUp.
        VideoViewUtils.applyLoopState(downloadButton, loopButton, isRepeat);
    }

    @Override
    public boolean isAudioPlaying() {
        try {
            String uri = videoOriginalUrl;
            if (uri != null) {
                // Any query string is dropped before the suffix check, e.g. "song.MP3?t=1" becomes
                // "song.mp3" and returns true; once a URL is set, a non-mp3 URL returns false
                // without asking the superclass.
                uri = uri.toLowerCase().split("\\?")[0];
                return uri.endsWith(".mp3");
            }
        } catch (Exception ex) {
            // A failure here falls through to the superclass result.
            ex.printStackTrace();
        }

        return super.isAudioPlaying();
    }
}
