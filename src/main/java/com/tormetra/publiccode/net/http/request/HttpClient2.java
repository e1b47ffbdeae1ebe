/*
 * Sends every request through one shared OkHttpClient. All GET helpers end in requestWithFallback,
 * which builds the request and passes it to enqueue; post builds a multipart form first. enqueue
 * runs on OkHttp's threads and hands each outcome to deliver, which posts it to the main looper
 * only when the matching callback is non-null. getSync instead blocks the calling thread and
 * returns the body directly. No method here uses its Context parameter.
 */
package com.tormetra.publiccode.net.http.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's HTTP client. Requests run on OkHttp's worker threads; callbacks are delivered on the
 * main thread.
 */
public class HttpClient2 {

    /**
     * Serves both outcomes: used as onFail, it receives error text such as "HTTP 404" instead of a
     * body.
     */
    public interface Callback {
        void success(String body);
    }

    /**
     * A single client for all calls, so they share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever worker finished the
     * call.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Fire-and-forget GET; the response is ignored. */
    public static void sendRequest(Context context, String url) {
        get(context, url, null);
    }

    public static void sendReport(Context context, String url) {
        sendRequest(context, url);
    }

    public static void report(Context context, String url) {
        sendRequest(context, url);
    }

    public static void openUrl(Context context, String url) {
        sendRequest(context, url);
    }

    public static void get(Context context, String url) {
        get(context, url, null);
    }

    /** GET; the body of a successful response goes to callback (may be null). Failures are dropped. */
    public static void get(Context context, String url, Callback callback) {
        requestWithFallback(context, url, callback, null);
    }

    public static void getAsync(Context context, String url, Callback callback) {
        get(context, url, callback);
    }

    /**
     * GET; the body of a successful response goes to onSuccess, otherwise the error text goes to
     * onFail. Either callback may be null.
     */
    public static void requestWithFallback(Context context, String url, Callback onSuccess, Callback onFail) {
        // An invalid URL makes the builder throw on the caller's thread before anything is queued.
        Request request = new Request.Builder().url(url).get().build();
        enqueue(request, onSuccess, onFail);
    }

    /** Multipart POST of the given parts, with optional extra headers. */
    public static void post(Context context, String url, Map<String, RequestBody> parts, Map<String, String> headers, Callback callback) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (parts != null) {
            for (Map.Entry<String, RequestBody> part : parts.entrySet()) {
                // With a null filename, each part becomes a plain form field named by its map key.
                body.addFormDataPart(part.getKey(), null, part.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(url).post(body.build());
        addHeaders(builder, headers);
        // No onFail is passed, so the caller never hears about a failed post.
        enqueue(builder.build(), callback, null);
    }

    /** Blocking GET; returns the body, or null when the request fails. Do not call on the main thread. */
    public static String getSync(Context context, String url, Map<String, String> headers) {
        Request.Builder builder = new Request.Builder().url(url).get();
        addHeaders(builder, headers);
        // try-with-resources closes the response on every path, including the early returns.
        try (Response response = client.newCall(builder.build()).execute()) {
            // A non-2xx status and a missing body both give null, just like an I/O error, so
            // callers cannot tell these cases apart.
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void addHeaders(Request.Builder builder, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
    }

    private static void enqueue(Request request, Callback onSuccess, Callback onFail) {
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // getMessage can be null; String.valueOf turns that into the text "null" instead
                // of passing null on.
                deliver(onFail, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // string() reads the whole body into memory here on the worker thread,
                        // before the switch to the main thread.
                        deliver(onSuccess, response.body().string());
                    } else {
                        // For example, a 404 response delivers "HTTP 404" to onFail.
                        deliver(onFail, "HTTP " + response.code());
                    }
                } catch (IOException e) {
                    deliver(onFail, String.valueOf(e.getMessage()));
                } finally {
                    // Closing in finally releases the connection even when reading the body
                    // throws.
                    response.close();
                }
            }
        });
    }

    private static void deliver(Callback callback, String text) {
        if (callback != null) {
            // The null check comes before posting, so a missing callback posts nothing and the
            // text is dropped.
            mainHandler.post(() -> callback.success(text));
        }
    }
}
