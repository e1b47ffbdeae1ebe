/*
 * Declares the operations that drive the browser's tab and page screens. These cover getting,
 * creating, selecting, closing, saving and releasing tabs, and loading an address into a given
 * tab. They also show or hide the bars, overlays, find bar, search screen and page progress,
 * refresh themes, update or download ad-block rules, and clear history, cookies and reading state.
 * Only signatures are given, so call order and threading are set by the implementing class.
 */
package com.tormetra.ebrowser.core.controller;

import android.content.Context;

public interface TabController {
    Tab getCurrentTab();

    BrowserFragmentCallback getFragment();

    void updateAdblockRules(Context context);

    void refreshWebTheme();

    void exitBrowser();

    void exitBook(boolean isFullscreen);

    void hideSearchScreen();

    void showDevelopingToast();

    void clearBrowseHistory();

    /**
     * Stores the addresses of the open tabs, for restoring them on the next start.
     */
    void saveTabs();

    /**
     * Can return null when the tab limit is reached, if it creates the tab through TabManager.
     */
    Tab createTab(boolean incognito, boolean isSelect, boolean forceNew);

    void closeTab(int position);

    void clearReadState();

    /**
     * Returns the object that owns the tabs.
     */
    public TabManager getTabManager();

    void removeHistoryView();

    void showFindBar();

    void loadUrl(Tab tab, String url);

    public void updateHomeHeader();

    void downloadAdblockLibrary(Context context);

    void showBars();

    void selectTab(Tab tab);

    void refreshTheme();

    void refreshBackgroundTabs();

    void updateTitleBar(int position);

    void removeNovelInfo(int tabIndex);

    void clearCookies();

    void hideTitlePanel();

    void hideOverlay();

    void removePageView();

    void closeBook();

    void showOverlay();

    void setSearchButtonText(String city);

    void hidePageProgress();

    void hideAdTip();

    void hideQuickCopy();

    void releaseTabs();

    void onPermissionsDeniedPlaceholder();
}
