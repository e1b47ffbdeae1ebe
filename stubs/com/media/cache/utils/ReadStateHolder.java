// Stand-in for com.media.cache.utils.ReadStateHolder, a helper of the app's video cache/download library.
package com.media.cache.utils;

public class ReadStateHolder {

    /** The name a url's files are kept under: the same folder name the cache uses (VideoCacheUtils.computeMD5). */
    public static String getFileNameFromUrl(String url) {
        return VideoCacheUtils.computeMD5(url);
    }
}
