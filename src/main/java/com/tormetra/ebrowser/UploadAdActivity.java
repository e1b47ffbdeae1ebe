/*
 * Shows the address passed in the "curl" intent extra and loads a fixed HTML page in a WebView.
 * The back icon closes the screen, and no other click is handled.
 */
package com.tormetra.ebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

public class UploadAdActivity extends RootActivity implements View.OnClickListener {
    private String curlUrl;
    private WebView webView;

    /**
     * Hides the scrollbars and lets the page use a wide viewport scaled to fit the screen, with
     * the default cache mode. The page address is fixed, so the extra doesn't change what is
     * loaded.
     */
    private void setupWebView() {
        webView.setHorizontalScrollBarEnabled(false);//水平不显示小方块  
        webView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        String htmlUrl = "http://app.example/image/shield_ad_sure.html";
        webView.loadUrl(htmlUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // When the extra is absent, curlUrl is null and the text view shows nothing.
        curlUrl = intent.getStringExtra("curl");
        ImageView backIV = (ImageView) findViewById(R.id.back_icon);
        TextView tvCurl = (TextView) findViewById(R.id.tv_curl);
        webView = (WebView) findViewById(R.id.wv_up_sure);
        setupWebView();
        tvCurl.setText(curlUrl);
        backIV.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public int getLayoutId() {
        return R.layout.upload_ad_sure;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_icon:
                finish();
                break;

            default:
                break;

        }
    }

}
