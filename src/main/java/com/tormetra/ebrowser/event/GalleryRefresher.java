/*
 * Posts a bare ImageNoticeEvent on the default EventBus for whichever screens subscribe to it.
 */
package com.tormetra.ebrowser.event;

import org.greenrobot.eventbus.EventBus;

public class GalleryRefresher {

    // 新图片已保存：通知界面更新图片提示
    public static void refresh() {
        EventBus.getDefault().post(new ImageNoticeEvent());
    }
}
