/*
 * Decodes Base64 with Android's default flags and turns the decoder's IllegalArgumentException for
 * malformed input into an IOException, so callers handle a single checked failure type.
 */
package com.tormetra.publiccode.util;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text, as the server or a URL sends it, to bytes.
 */
public class StringCodec {
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
