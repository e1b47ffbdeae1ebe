/*
 * A WebView subclass that adds executeJs, which evaluates a script string asynchronously through
 * evaluateJavascript and discards the result by passing no callback.
 */
package com.tormetra.publiccode.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView of the novel reader's catalogue loader, with a helper to run scripts in the page.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context) {
        super(context);
    }

    /** Runs script in the current page; its result is not needed. */
    public void executeJs(String script) {
        evaluateJavascript(script, null);
    }
}
