/*
 * A serializable record of one video seen on a web page (title, page URL, video URL and play
 * position), filled from and saved to the webvideo table by WebVideoDao.
 */
package com.tormetra.ebrowser.webViewVideo;

import java.io.Serializable;

public class WebVideBean implements Serializable {

    /**
     * Saved as the playtime column, and getAllWebVideos returns only rows where it is above zero.
     */
    private long playTime;
    private String title;
    private String pageUrl;
    private String videoUrl;

    public String getPageUrl() {
        return pageUrl;
    }

    public long getPlayTime() {
        return playTime;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
