// Stand-in for com.google.android.exoplayer2.util.u10c3, a shrunk singleton of the app's video cache library
// that holds where the cache keeps its files (the browser hands it a u34ee on start); the video download
// manager (com.media.cache.VideoDownloadManager) saves its downloads under that folder.
package com.google.android.exoplayer2.util;

public class u10c3 {
    private static final u10c3 INSTANCE = new u10c3();
    private volatile u34ee pathProvider;

    public static u10c3 Ꮂ() {
        return INSTANCE;
    }

    /** Sets the provider of the cache root folder. */
    public void 㒄(u34ee provider) {
        pathProvider = provider;
    }

    /** The cache root folder, or null before a provider is set. */
    public String getCacheRoot() {
        u34ee provider = pathProvider;
        return provider == null ? null : provider.getPath();
    }
}
