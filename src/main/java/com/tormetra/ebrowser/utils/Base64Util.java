/*
 * Turns Base64 text into bytes with Android's decoder and DEFAULT flags; the ranged form first
 * cuts out a slice and strips any data-URL header.
 */
package com.tormetra.ebrowser.utils;

import android.util.Base64;

/**
 * Base64 decoding of the values the server sends and of images a page sends.
 */
public class Base64Util {

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    /**
     * Decodes len characters of data starting at offset; a "data:...;base64," prefix inside that
     * range is skipped.
     */
    public static byte[] decode(String data, int offset, int len) {
        String part = data.substring(offset, offset + len);
        int comma = part.indexOf(',');
        // Both checks must pass, so a slice starting with "data:" that holds no comma is decoded
        // as it stands.
        if (part.startsWith("data:") && comma >= 0) {
            part = part.substring(comma + 1);
        }
        byte[] bytes = part.getBytes();
        return Base64.decode(bytes, 0, bytes.length, Base64.DEFAULT);
    }
}
