// Stand-in for org.adblockplus.libadblockplus.android.webview.AdblockWebView. The real class filters
// requests through the native engine; here it is a plain WebView.
package org.adblockplus.libadblockplus.android.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class AdblockWebView extends WebView {

    public AdblockWebView(Context context) {
        super(context);
    }

    public AdblockWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
