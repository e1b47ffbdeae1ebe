// Stand-in for com.media.cache.utils.ReadStateHolder, a helper of the app's video cache/download library.
package com.media.cache.utils;

import com.media.cache.u3817.u1daa_2;

public class ReadStateHolder {

    /** The name a url's files are kept under: the same folder name the cache uses (u3817.u1daa_2.㒄). */
    public static String getFileNameFromUrl(String url) {
        return u1daa_2.㒄(url);
    }
}
