/*
 * A single static call turns a page into a share request and passes it to ToastUtil.shareWebpage
 * with the "friend" target.
 */
package com.tormetra.ebrowser.export;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Shares the current page to a WeChat chat: its title (the host when the page has none), its url
 * and a picture of the page as thumbnail.
 */
public class ContentExporter {

    public static void exportPage(Activity activity, String title, String url, Bitmap thumb, IWXAPI api) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String shareTitle = title;
        if (TextUtils.isEmpty(shareTitle) || shareTitle.equals(url)) {
            String host = WebUtils.getHost(url);
            shareTitle = TextUtils.isEmpty(host) ? url : host;
        }
        ToastUtil.shareWebpage("friend", shareTitle, thumb, url, api, activity);
    }
}
