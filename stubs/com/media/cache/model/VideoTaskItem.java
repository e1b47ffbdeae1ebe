// Stand-in for com.media.cache.model.VideoTaskItem, a video download task of the app's video download library:
// its url, file name, state, pause flag, connection type, fullscreen orientation and progress.
package com.media.cache.model;

public class VideoTaskItem {
    public static final int STATE_PENDING = -1;
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_PREPARE = 1;
    public static final int STATE_START = 2;
    public static final int STATE_DOWNLOADING = 3;
    public static final int STATE_SUCCESS = 5;
    public static final int STATE_ERROR = 6;
    public static final int STATE_PAUSE = 7;
    public static final int STATE_ENOSPC = 8;

    private final String url;
    /** Kind of task given by the creator (1 for a video download). */
    private final int type;
    private String fileName;
    private int ifPause;
    private volatile int taskState;
    private int connectType;
    private int fullScreenOrientation;
    private volatile long downloadSize;
    private volatile long totalSize;
    private volatile float percent;
    private volatile long speed;

    public VideoTaskItem(String url, int type) {
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** 1 once the task was paused by the user or the network, 0 while it should download. */
    public int getIfPause() {
        return ifPause;
    }

    public void setIfPause(int ifPause) {
        this.ifPause = ifPause;
    }

    public int getTaskState() {
        return taskState;
    }

    public void setTaskState(int taskState) {
        this.taskState = taskState;
    }

    /** 0 when the task was created on Wi-Fi, 1 on mobile data. */
    public int getConnectType() {
        return connectType;
    }

    public void setConnectType(int connectType) {
        this.connectType = connectType;
    }

    /** 1 for a landscape video (fullscreen in landscape), 0 otherwise. */
    public void setFullScreenOrientation(int fullScreenOrientation) {
        this.fullScreenOrientation = fullScreenOrientation;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    /** Total size in bytes, 0 while unknown. */
    public long getTotalSize() {
        return totalSize;
    }

    public float getPercent() {
        return percent;
    }

    /** Bytes per second over the last second. */
    public long getSpeed() {
        return speed;
    }

    public void setProgress(long downloadSize, long totalSize, float percent) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
        this.percent = percent;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }
}
