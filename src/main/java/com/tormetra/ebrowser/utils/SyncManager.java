/*
 * Stores the bookmark-sync switch in the "config" shared preferences under "bookmark_sync" through
 * a lazily created singleton.
 */
package com.tormetra.ebrowser.utils;

import android.content.Context;

import com.tormetra.ebrowser.BrowserApplication;

/**
 * Whether bookmarks are synced with the user's cloud account.
 */
public class SyncManager {

    private static SyncManager instance;

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        BrowserApplication.appContext.getSharedPreferences("config", Context.MODE_PRIVATE)
                .edit().putBoolean("bookmark_sync", enabled).apply();
    }
}
