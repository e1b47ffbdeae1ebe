/*
 * Carries one download choice on the default EventBus: recordClick wraps the type string and task
 * item in a new instance and posts it, and subscribers read them back through the getters. Neither
 * value is checked.
 */
package com.tormetra.ebrowser.event;

import com.media.cache.model.VideoTaskItem;

import org.greenrobot.eventbus.EventBus;

/**
 * A video-download choice made on a page ("ClickDownload", "ClickWaitWifiDownload") with its
 * task, posted on the EventBus for the browser screen.
 */
public class WebPageInfo {

    private final String type;
    private final VideoTaskItem taskItem;

    public WebPageInfo(String type, VideoTaskItem taskItem) {
        this.type = type;
        this.taskItem = taskItem;
    }

    public String getType() {
        return type;
    }

    public VideoTaskItem getTaskItem() {
        return taskItem;
    }

    public static void recordClick(String type, VideoTaskItem item) {
        EventBus.getDefault().post(new WebPageInfo(type, item));
    }
}
