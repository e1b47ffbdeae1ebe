// Stand-in for com.media.cache.VideoCacheManager of the app's video cache/download library: the list of video
// download tasks, one per url, that VideoDownloadManager works on.
package com.media.cache;

import com.media.cache.model.VideoTaskItem;

import java.util.LinkedHashMap;

public class VideoCacheManager {
    private static final VideoCacheManager INSTANCE = new VideoCacheManager();
    private final LinkedHashMap<String, VideoTaskItem> tasks = new LinkedHashMap<>();

    public static VideoCacheManager getInstance() {
        return INSTANCE;
    }

    /** Takes the task for the item's url off the list; a download running for it stops (state 0). */
    public void removeTask(VideoTaskItem item) {
        synchronized (tasks) {
            tasks.remove(item.getUrl());
        }
        VideoDownloadManager.getInstance().stopTask(item.getUrl(), VideoTaskItem.STATE_DEFAULT);
    }

    /** Gives the listed task for the item's url the item's name, state, pause flag and connection type. */
    public void updateTask(VideoTaskItem item) {
        synchronized (tasks) {
            VideoTaskItem listed = tasks.get(item.getUrl());
            if (listed != null && listed != item) {
                listed.setFileName(item.getFileName());
                listed.setTaskState(item.getTaskState());
                listed.setIfPause(item.getIfPause());
                listed.setConnectType(item.getConnectType());
            }
        }
    }

    /** Puts the item on the list, in place of any task for the same url. */
    public void saveTask(VideoTaskItem item) {
        synchronized (tasks) {
            tasks.put(item.getUrl(), item);
        }
    }

    VideoTaskItem getTask(String url) {
        synchronized (tasks) {
            return tasks.get(url);
        }
    }
}
