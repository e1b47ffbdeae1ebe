package com.tormetra.ebrowser.core.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tormetra.ebrowser.entity.BookItem;
import com.tormetra.ebrowser.entity.WeatherInfo;
import com.tormetra.ebrowser.page.PageLoadInfo;
import com.tormetra.ebrowser.fragment.WebFragment;
import com.tormetra.ebrowser.view.BrowserWebView;
import com.tormetra.ebrowser.yuedu.page.PageView;
import com.tormetra.publiccode.noveltranscode.FictionBean;

import java.util.List;

/**
 * Callbacks and queries between the browser core and the reading and dialog views; page, tab and
 * download events arrive here.
 */
public interface BrowserCallback {
    WebFragment getWebFragment();

    void refreshWebFragment();

    BrowserWebView getWebView();

    boolean isLoading();

    boolean isFullScreen();

    void reloadPage();

    void goForward();

    void hideKeyboard();

    Activity getActivity();

    Context getContext();

    void showReadMode();

    void showScripts();

    void clearHistory();

    List<BookItem> getBookmarks();

    List<BookItem> getChapters();

    void showHistory();

    void showDownloads();

    void showFileManager();

    FictionBean getFiction();

    /**
     * The mode is passed as a plain int; its meaning is set by the caller.
     */
    void onCustomFile(Tab tab, String fileUrl, int mode);

    void showToast(String message);

    void setLoadingVisible(boolean visible);

    void onPageStarted(Tab tab, WebView webView, Bitmap bitmap);

    PageView getPageView();

    void onSaveState(Bundle bundle);

    WeatherInfo getWeather();

    PageLoadInfo getPageState();

    void onUrlChanged(Tab tab, String url);

    void onProgressChanged(Tab tab, int progress);

    void clearTabs();

    void onTabClosed(Tab currentTab);

    /**
     * shouldKeepCurrent is passed through as given; what it means is decided by the
     * implementation.
     */
    void onTabSwitched(Tab newTab, boolean shouldKeepCurrent);

    void onTabSelected(Tab newTab);

    void closeTab(Tab currentTab);

    void setFullscreen(boolean fullscreen);

    void onReceivedError();

    void onTabRemoved(Tab tab);

    void onTabCreated(Tab newTab);

    /**
     * Gives the same tab owner that TabController.getTabManager returns.
     */
    TabManager getTabManager();

    void openUrl(String url);

    void onPageFinished(WebView webView);

    void setMenuIcon(int resId);

    /**
     * contentLength is a long so that files larger than the int range can be reported.
     */
    void onDownloadStart(Tab currentTab, String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

    void setNightMode(boolean nightMode);

    void hideProgress();

    void hideAddressBar();

    void showUrlBar(boolean visible, String title);

    void showToolbar();

    void showAddressBar();

    void onPageLoaded();

    void onShowCustomView(View customViewContainer, WebChromeClient.CustomViewCallback customViewCallback);

    void hideCustomView();

    void showSearch();

    void showMenu2();

    void hideToolbar();

    void showSettings();

    void showTabs();

    void showHome();

    Tab getCurrentTab();

    void onTabChanged(Tab tab);

    void onNeedsRefresh();
}
