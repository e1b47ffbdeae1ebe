// Stand-in for org.adblockplus.libadblockplus.android.webview.AdblockWebView, a WebView that asks the
// ad-block engine about each request of its pages. The client set on it is wrapped: a request whose
// address the shared engine (AdblockHelper's, once set up) blocks gets an empty response from
// shouldInterceptRequest; everything else goes to the client set.
package org.adblockplus.libadblockplus.android.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.adblockplus.libadblockplus.android.AdblockEngine;
import org.adblockplus.libadblockplus.android.settings.AdblockHelper;

import java.io.ByteArrayInputStream;

public class AdblockWebView extends WebView {

    public AdblockWebView(Context context) {
        super(context);
    }

    public AdblockWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client == null ? null : new FilteringClient(client));
    }

    private static boolean isBlocked(String url) {
        AdblockHelper helper = AdblockHelper.get();
        // The engine comes from AdblockHelper directly; the real view uses the provider given to
        // its setProvider.
        AdblockEngine engine = helper.isInit() ? helper.getProvider().getEngine() : null;
        return engine != null && engine.isBlocked(url);
    }

    /** Hands every callback on to the app's client, after the engine's say on requests. */
    private static class FilteringClient extends WebViewClient {
        private final WebViewClient client;

        FilteringClient(WebViewClient client) {
            this.client = client;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Only the request address is checked; the real AdblockWebView also hides page
            // elements using element-hiding filters.
            if (isBlocked(request.getUrl().toString())) {
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            return client.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return client.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            client.onPageFinished(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            client.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            client.onPageCommitVisible(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            client.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            client.onReceivedHttpError(view, request, response);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            client.onReceivedSslError(view, handler, error);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            client.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            return client.onRenderProcessGone(view, detail);
        }
    }
}
