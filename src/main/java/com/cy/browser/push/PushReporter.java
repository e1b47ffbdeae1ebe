/*
 * Builds report queries and sends them as GET requests to the log server's pushreport path, with
 * the app's package name as the first parameter. Both report overloads encode their text values
 * and hand the query to send, which prefixes the base URL; nothing is returned or retried.
 */
package com.cy.browser.push;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.util.WebUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Tells the app's server where the user is and how push reaches this device, so pushes can be sent
 * by city: the location when the weather shows it, the vendor registration id once the push SDK gives
 * one. Fire-and-forget GETs on the log server.
 */
public class PushReporter {

    /** Reports the user's area and city. */
    public static void report(String area, String city) {
        send("area=" + encode(area) + "&city=" + encode(city));
    }

    /**
     * Reports a push registration.
     * @param pushType the push vendor (4 = OPPO)
     */
    public static void report(String pushCity, String regId, int pushType) {
        send("city=" + encode(pushCity) + "&regid=" + encode(regId) + "&pushtype=" + pushType);
    }

    private static void send(String query) {
        // Reports made before the application context is set are dropped silently.
        if (BrowserApplication.appContext == null) {
            return;
        }
        String url = WebUtils.logUrl + "pushreport?packagename=" + BrowserApplication.appContext.getPackageName() + "&" + query;
        HttpClient2.sendRequest(BrowserApplication.appContext, url);
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty value rather than the text "null"; UTF-8 is always supported
            // on Java, so the catch branch falls back to the raw value.
            return value == null ? "" : URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
