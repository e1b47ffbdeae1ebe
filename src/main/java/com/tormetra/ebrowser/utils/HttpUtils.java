/*
 * Runs a blocking HTTP GET through one shared OkHttp client and returns the whole body as text,
 * turning any non-success status into an IOException.
 */
package com.tormetra.ebrowser.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {

    /**
     * One client for all calls so its connection pool and threads are shared rather than created
     * per request.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Blocking GET; returns the response body. Must not run on the main thread.
     */
    public static String get(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response and frees its connection even when the status
        // check throws.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // The body is read fully into memory, so this suits small responses only.
            return response.body().string();
        }
    }
}
