/*
 * Declares the operations a browser fragment's host performs on its UI, mostly keyed by a Tab:
 * bars, overlays, progress, find-in-page, video playback, theming, keyboard and context menus.
 * Most methods return nothing and act through side effects. getVideoPlayer, getWebFragment and
 * handleKeyDown are the three that return values.
 */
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
import com.tormetra.ebrowser.event.WebPageInfo;
import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;
import com.tormetra.publiccode.interfaces.FindListener;

public interface BrowserFragmentCallback {
    void playVideo(Bundle bundle);

    void removeNovelInfo(int tabIndex);

    void updateBars(Tab tab);

    void onTabSelected(Tab tab);

    void onTabLoaded(Tab tab);

    /**
     * The index given here lines up with TabManager's tab list when it comes from that list;
     * -1 there means nothing is selected.
     */
    void postPageAction(int index);

    void clearPanelOffset(boolean clear);

    void updateProgress(Tab tab);

    void showDismissLayout();

    void showLoadingProgress();

    void hideLoadingProgress();

    void attachWebView(WebView webView);

    void hideWebController();

    void setSearchButtonText(String text);

    void hideOverlayUnlessPrivate(int type);

    void showUrlInput();

    void showBars();

    void applyThemeMode(String mode);

    void refreshWebTheme();

    void hideBars();

    void closeVideoPlayer(boolean enabled);

    void setDownloadEnabled(boolean enabled);

    void showNavScreen();

    void onTabUpdated(Tab tab, boolean isForeground);

    void setTitle(String title);

    void reopenTaskStore();

    void resetScrollAndHideBottomBar();

    void showControllerAndBottomBar();

    void hideCustomView();

    void hideSearchScreen();

    void dismissContextMenu();

    void refreshSearchScreen();

    void showDevelopingToast();

    void bindSearchInput(EditText searchEt);

    void onFindAction(int action);

    void showOverlay();

    void showContextMenu(View anchor, String url, String title, int type);

    MyJzvdStd getVideoPlayer();

    void stopTitleProgress();

    void hidePageProgress();

    void hideOverlay();

    void hideAdTip();

    void findAll(String query);

    void updateFullScreenIcon();

    /**
     * The callback is the one WebChromeClient supplies with full-screen content. Android expects
     * its onCustomViewHidden to be called once that view is dismissed.
     */
    void showCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void updateUserInfo();

    void startQrScan();

    void hideKeyboardFor(View view);

    void restoreTitlePanel();

    /**
     * Takes the Tab, unlike ActivityEventListener.attachHomeFragment, which has no parameters.
     */
    void attachHomeFragment(Tab tab);

    void showWebController();

    void updateUrlTitle(Tab tab);

    void hideBottomBar();

    void addFavorite();

    void updateTitleBar(Tab tab, int newProgress);

    /**
     * Unlike the void methods around it, this reports through its boolean whether the key was
     * handled, in the manner of Activity.onKeyDown.
     */
    boolean handleKeyDown(int keyCode, KeyEvent event);

    /**
     * Has the same name and signature as ActivityEventListener.startVideoDownload, so a class
     * implementing both interfaces satisfies both with one method.
     */
    void startVideoDownload();

    void showOverlayFor(int type, String message);

    void resetBackPress();

    void showContextMenuText(String message);

    void updateFindState(boolean visible, String url);

    void showExitDialog();

    void applySavedTheme();

    void showFindBar(FindListener listener);

    void updateBottomBarIcons();

    void setPageInfo(WebPageInfo info);

    void clearView();

    void hideDismissLayout();

    void hideLoading();

    WebFragment getWebFragment();

    /**
     * onResume, onPause, onConfigurationChanged and onRequestPermissionsResult repeat the Activity
     * signatures, so an activity-side listener can pass its arguments straight through.
     */
    void onResume();

    void onPause();

    void removeHistoryView();

    void onConfigurationChanged(Configuration newConfig);

    /**
     * As on Android, permissions and grantResults are parallel arrays: grantResults[i] is the
     * outcome for permissions[i].
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    void showTitlePanel(boolean keepShown);

    void hideTitlePanel();

    void playDownloadAnimation();

    void hideQuickCopy();

    void hideKeyboard();

    void setFullscreenFlags(boolean fullscreenFlags);

    void detachTab(Tab tab);

    void hideMoreMenu();

    void updateTabCount();
}
