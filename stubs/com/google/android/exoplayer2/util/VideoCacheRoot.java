// Stand-in for com.google.android.exoplayer2.util.VideoCacheRoot, a singleton of the app's video cache library
// that holds where the cache keeps its files (the browser hands it a PathProvider on start); the video download
// manager (com.media.cache.VideoDownloadManager) saves its downloads under that folder.
package com.google.android.exoplayer2.util;

public class VideoCacheRoot {
    private static final VideoCacheRoot INSTANCE = new VideoCacheRoot();
    private volatile PathProvider pathProvider;

    public static VideoCacheRoot getInstance() {
        return INSTANCE;
    }

    /** Sets the provider of the cache root folder. */
    public void setPathProvider(PathProvider provider) {
        pathProvider = provider;
    }

    /** The cache root folder, or null before a provider is set. */
    public String getCacheRoot() {
        PathProvider provider = pathProvider;
        return provider == null ? null : provider.getPath();
    }
}
