/*
 * Hashes text with MD5 over its UTF-8 bytes and returns the digest as lower-case hex.
 */
package com.tormetra.publiccode.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String hashing for ids and keys (device id, video keys).
 */
public class AutoReadDialog {
    /** 32-character lower-case hex MD5 of the UTF-8 text. */
    public static String encode(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives a value from 0 to 255, so each byte prints as two digits, e.g. -1
                // becomes "ff" and 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this path is not expected in
            // practice.
            throw new IllegalStateException(e);
        }
    }
}
