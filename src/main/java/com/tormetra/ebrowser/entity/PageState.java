/*
 * Public, mutable snapshot of one page's display state. The constructor fills only the incognito
 * flag, address, title and favicon, and leaves the rest at Java defaults (false, 0, null).
 */
package com.tormetra.ebrowser.entity;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.URLUtil;

public class PageState {
    public String message;
    public Bitmap favicon;
    public boolean isSecure;
    public boolean isError;
    public boolean isLoading;
    public boolean isIncognito;
    public int progress;
    public SslError sslError;
    public String title;
    public String url;
    public SecurityState securityState;

    public PageState(Context context, boolean forIncognito, String address, Bitmap currentFavicon) {
        isIncognito = forIncognito;
        url = address;
        // title starts equal to the address; the public field can be overwritten later.
        title = address;
        URLUtil.isHttpsUrl(address);
        favicon = currentFavicon;
    }
}
