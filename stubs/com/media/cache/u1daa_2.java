// Stand-in for com.media.cache.u1daa_2, the shrunk name of the app's video download manager. It is the same
// object as VideoDownloadManager.getInstance() (u1daa_2 extends it): 㥰 sets the listener, 㒉 starts a task.
package com.media.cache;

public class u1daa_2 extends VideoDownloadManager {
    private static final u1daa_2 INSTANCE = new u1daa_2();

    private u1daa_2() {
    }

    public static u1daa_2 㧯() {
        return INSTANCE;
    }
}
