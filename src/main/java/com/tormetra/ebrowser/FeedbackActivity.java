/*
 * Loads the remote feedback page with identifying query parameters appended. onCreate enables
 * JavaScript and DOM storage and sets the client before calling loadUrl, so the first page load
 * already has these settings.
 */
package com.tormetra.ebrowser;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.WebUtils;

/**
 * The feedback form: the server's feedback page (AppPrefs.getFeedbackUrl, set by the remote
 * config) opened in a WebView, which sends the form to the server. The page gets the page the user
 * was on ("recentlyurl", absent when started from the rating prompt) and the ids under which the
 * browser later asks for replies (userid, packagename, browseruserid, currentversion).
 */
public class FeedbackActivity extends RootActivity {
    private WebView webView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("意见反馈");
        webView = findViewById(R.id.feedback_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Links and the form's submission stay in this screen.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(buildUrl());
    }

    private String buildUrl() {
        // appendQueryParameter URL-encodes each value, so a recentlyurl carrying its own query
        // string reaches the page intact.
        Uri.Builder builder = Uri.parse(AppPrefs.getFeedbackUrl(this)).buildUpon()
                .appendQueryParameter("userid", WebUtils.getDeviceId(this))
                .appendQueryParameter("packagename", getPackageName())
                .appendQueryParameter("browseruserid", AppPrefs.getNameUserId(this))
                .appendQueryParameter("currentversion", String.valueOf(WebUtils.getVersionCode(this)));
        String recentlyUrl = getIntent().getStringExtra("recentlyurl");
        // A null or empty extra leaves the parameter out entirely rather than sending it blank.
        if (!TextUtils.isEmpty(recentlyUrl)) {
            builder.appendQueryParameter("recentlyurl", recentlyUrl);
        }
        return builder.build().toString();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy releases the activity.
        webView.destroy();
        super.onDestroy();
    }
}
