package com.tormetra.ebrowser.core.controller;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.tormetra.ebrowser.fragment.WebFragment;
import com.tormetra.ebrowser.event.VideoDownloadEvent;
import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;
import com.tormetra.publiccode.interfaces.FindListener;

/**
 * Callback from the controller to the browser fragment for tab, menu, video and panel events.
 */
public interface BrowserFragmentCallback {
    void onSaveState(Bundle outState);

    void setProgress2(int progress);

    void onTabAdded(Tab tab);

    void onTabSelected(Tab tab);

    void onTabLoaded(Tab tab);

    /**
     * The index given here lines up with TabManager's tab list when it comes from that list;
     * -1 there means nothing is selected.
     */
    void setTabIndex(int index);

    void setAdBlockEnabled(boolean z);

    void onTabClosed(Tab tab);

    void hideMenuPanel();

    void onNewTabClicked();

    void clearCache();

    void attachWebView(WebView webView);

    void hideAdBlock();

    void showNotice(String str);

    void setMenuVisible(int height);

    void showSidebar();

    void dismissSidebar();

    void loadScript(String js);

    void hideDialog();

    void onResumePage();

    void setNightModeEnabled(boolean enabled);

    void setDownloadEnabled(boolean enabled);

    void showSettingsPanel();

    /**
     * isForeground says whether the updated tab is the one on screen.
     */
    void onTabUpdated(Tab tab, boolean isForeground);

    void setTitle(String title);

    void showSearchDialog();

    void showMenuPanel();

    void refreshTab();

    void refreshPage();

    void showNewTab();

    void goBackPage();

    void showLoadingBar();

    void showBookmarkPage();

    void bindSearchInput(EditText searchEt);

    void onItemClicked(int pos);

    void showDownloadPanel();

    void showContextMenu(View anchor, String url, String title, int type);

    MyJzvdStd getVideoPlayer();

    void showHistoryPanel();

    void pauseVideo();

    void resumeVideo();

    void stopVideo();

    void saveCookie(String cookie);

    void hideFavorites();

    /**
     * The callback is the one WebChromeClient gives with a custom view; it is called to leave the
     * custom view.
     */
    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void hideVideo();

    void onTabStarted();

    void addFullScreenView(View url);

    void reloadAll();

    void onTabPreview(Tab tab);

    void onStopLoading();

    void onTabDestroyed(Tab tab);

    void showFavorites();

    void showTip();

    void onTabProgress(Tab tab, int newProgress);

    /**
     * Returns whether the key was handled, following Android's key event rules.
     */
    boolean handleKeyDown(int keyCode, KeyEvent event);

    void onBackNavigate();

    void showMessage(int type, String message);

    void onForwardNavigate();

    void showError(String message);

    void showUrl(boolean visible, String url);

    void hideSearchBar();

    void onReload();

    void onPageStateChanged(FindListener listener);

    void onPageReset();

    void setPageInfo(VideoDownloadEvent info);

    void clearView();

    void onDestroyed();

    void hideLoading();

    WebFragment getWebFragment();

    void onResume();

    void onPause();

    void hideTip();

    void onConfigurationChanged(Configuration newConfig);

    /**
     * Mirrors the Activity callback; both arrays are marked non-null and match each other by
     * position.
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    void setNavigationVisible(boolean visible);

    void showNavigationBars();

    void isPlaying();

    void hideQuickCopy();

    void hideKeyboard();

    void setFullscreenFlags(boolean fullscreenFlags);

    void detachTab(Tab tab);

    void hideMoreMenu();

    void updateTabCount();
}
