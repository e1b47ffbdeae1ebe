// Stand-in for com.media.cache.utils.VideoCacheUtils, helpers of the app's video cache/download library:
// the name of the folder a video url is cached in.
package com.media.cache.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VideoCacheUtils {

    /** The cache folder name of a url: the lower-case hex MD5 of the url. */
    public static String computeMD5(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
