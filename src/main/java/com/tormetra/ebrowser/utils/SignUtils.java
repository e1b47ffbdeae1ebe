/*
 * Computes an MD5 digest of a string and renders it as 32 lower-case hex characters.
 */
package com.tormetra.ebrowser.utils;

import java.security.MessageDigest;

public class SignUtils {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the text.
     */
    public static String getMd5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff makes the byte unsigned, so -1 prints as "ff" rather than a
                // negative number.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Standard Java platforms must provide both MD5 and UTF-8, so this wraps a checked
            // exception that is not expected to occur.
            throw new IllegalStateException(e);
        }
    }
}
