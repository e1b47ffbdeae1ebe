/*
 * Serializable holder for one download, with public fields that the download service and screens
 * read and write directly; ifPause holds RUNNING, PAUSED or PAUSED_STORAGE.
 */
package com.tc.lib.entity;

import java.io.Serializable;

/**
 * One file download: its URL and the name of the file it is saved to, with its state. Travels in
 * intents (extra "downloadEntity", the "entity" of the refresh broadcast), hence Serializable.
 */
public class DownloadEntity implements Serializable {

    /** ifPause: the download runs, or runs as soon as it may. */
    public static final int RUNNING = 0;
    /** ifPause: paused by the user, by the network or after an error. */
    public static final int PAUSED = 1;
    /** ifPause: paused because the storage holding it went away. */
    public static final int PAUSED_STORAGE = 2;

    public String Url;
    public String FileName;
    /** 0 running, 1 paused, 2 paused for storage. */
    public int ifPause;
    /** 0 started on Wi-Fi, 1 on mobile data. */
    public int connectType;
    /** 0 normal; 2 started without showing the download panel. */
    public int downloadType;

    public DownloadEntity(String url) {
        // Only the URL is set here; FileName may stay null until the service derives one, and the
        // int fields start at 0 (running, Wi-Fi, normal).
        this.Url = url;
    }
}
