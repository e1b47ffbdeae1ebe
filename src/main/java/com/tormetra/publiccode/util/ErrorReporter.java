/*
 * Builds analytics URLs and sends them. Every report funnels into send, which appends the
 * URL-encoded event id and any extra parameters to SearchTracker's "event" URL and passes it to
 * HttpClient2, logging exceptions instead of throwing them. saveSession also keeps a running
 * session start that each call resets.
 */
package com.tormetra.publiccode.util;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.tormetra.publiccode.net.http.request.HttpClient2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends analytics events and caught errors to the event log (SearchTracker URLs).
 */
public class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    /** Start of the current analytics session (elapsed realtime, ms). */
    private static long sessionStart = SystemClock.elapsedRealtime();

    public static void report(Context context, String eventId) {
        send(context, eventId, null);
    }

    public static void report(Context context, String eventId, String value) {
        send(context, eventId, "&value=" + encode(value));
    }

    public static void report(Context context, Throwable throwable) {
        Log.e(TAG, "reported", throwable);
        // String.valueOf gives the throwable's toString, the class name plus its message; the
        // stack trace is only logged locally.
        send(context, "error", "&errmsg=" + encode(String.valueOf(throwable)));
    }

    public static void reportEvent(Context context, String eventId) {
        report(context, eventId);
    }

    public static void reportEvent(Context context, String eventId, String value) {
        report(context, eventId, value);
    }

    public static void reportException(Context context, Throwable throwable) {
        report(context, throwable);
    }

    /** Ends the current session: sends its length in seconds and starts a new one. */
    public static void saveSession(Context context) {
        long now = SystemClock.elapsedRealtime();
        // Integer division truncates, e.g. 2,999 ms reports 2 seconds.
        long seconds = (now - sessionStart) / 1000;
        // The start is reset before sending, so a failed send still begins a new session.
        sessionStart = now;
        send(context, "session", "&duration=" + seconds);
    }

    private static void send(Context context, String eventId, String params) {
        if (context == null) {
            return;
        }
        try {
            String url = SearchTracker.buildUrl(context, "event") + "&eventid=" + encode(eventId);
            HttpClient2.sendRequest(context, params == null ? url : url + params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String encode(String text) {
        try {
            // String.valueOf turns null into "null", so a null value is sent as that text.
            return URLEncoder.encode(String.valueOf(text), "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
