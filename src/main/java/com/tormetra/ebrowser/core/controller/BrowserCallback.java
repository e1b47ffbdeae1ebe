/*
 * Declares the calls that pass between the browser screen and its tabs, home page, reader and
 * dialogs. Page and tab events flow in through it, and its queries hand back the current tab, web
 * view, fragments, site lists, weather and reader state. It holds no state or behavior of its own;
 * the order and meaning of each call rest with whoever implements and calls it.
 */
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

    boolean isDownloadDialogShowing();

    boolean isHomeHeaderAtTop();

    void refreshHomeLabels();

    void goForward();

    void hideKeyboard();

    Activity getActivity();

    Context getContext();

    void showReadMode();

    void attachPageView();

    void showFloatWindow();

    List<BookItem> reloadSiteList();

    List<BookItem> getSiteList();

    void hideBottomBar();

    void addFloatWindow();

    void updateBottomBarIcons();

    FictionBean getFiction();

    /**
     * The mode is passed as a plain int; its meaning is set by the caller.
     */
    void showOverlayFor(Tab tab, String fileUrl, int mode);

    void showContextMenuText(String message);

    void setFullscreenFlags(boolean visible);

    void onPageStarted(Tab tab, WebView webView, Bitmap bitmap);

    PageView getPageView();

    void playVideo(Bundle bundle);

    WeatherInfo getWeather();

    PageLoadInfo getPageState();

    void onUrlChanged(Tab tab, String url);

    void onProgressChanged(Tab tab, int progress);

    void refreshTheme();

    void showExitDialog(Tab currentTab);

    /**
     * shouldKeepCurrent is passed through as given; what it means is decided by the
     * implementation.
     */
    void onTabSwitched(Tab newTab, boolean shouldKeepCurrent);

    void onTabSelected(Tab newTab);

    void closeTab(Tab currentTab);

    void exitBook(boolean fullscreen);

    void onReceivedError();

    void onTabRemoved(Tab tab);

    void onTabCreated(Tab newTab);

    /**
     * Gives the same tab owner that TabController.getTabManager returns.
     */
    TabManager getTabManager();

    void downloadOrInstall(String url);

    void onPageFinished(WebView webView);

    /**
     * An overload of the no-argument form below that also takes a resource id.
     */
    void hideOverlayUnlessPrivate(int resId);

    /**
     * contentLength is a long so that files larger than the int range can be reported.
     */
    void onDownloadStart(Tab currentTab, String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

    void setNightMode(boolean nightMode);

    void switchHomeToList();

    void hideWebController();

    void updateFindState(boolean visible, String title);

    void hideOverlayUnlessPrivate();

    void showControllerAndBottomBar();

    void onPageLoaded();

    /**
     * The callback is the one WebChromeClient supplies; calling its onCustomViewHidden tells the
     * page the fullscreen view has closed.
     */
    void onShowCustomView(View customViewContainer, WebChromeClient.CustomViewCallback customViewCallback);

    /**
     * Counterpart of onShowCustomView, for leaving the fullscreen view.
     */
    void hideCustomView();

    void showUrlInput();

    void updateHomeHeader();

    void showTitlePanel();

    void resetScrollAndHideBottomBar();

    void showNavScreen();

    void hideSearchScreen();

    Tab getCurrentTab();

    void onTabChanged(Tab tab);

    void restoreTitlePanel();
}
