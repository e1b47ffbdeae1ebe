package com.tormetra.ebrowser.core.controller;

import android.content.Context;

public interface TabController {
    Tab getCurrentTab();

    BrowserFragmentCallback getFragment();

    void initialize(Context context);

    void hideMenu();

    void reload();

    void setFullscreen(boolean z);

    void showHome();

    void showBookmarks();

    void save();

    /**
     * Stores the addresses of the open tabs, for restoring them on the next start.
     */
    void saveTabs();

    /**
     * Can return null when the tab limit is reached, if it creates the tab through TabManager.
     */
    Tab createTab(boolean incognito, boolean isSelect, boolean forceNew);

    void closeTab(int position);

    void closeCurrentTab();

    /**
     * Returns the object that owns the tabs.
     */
    public TabManager getTabManager();

    void hideSearch();

    void stopLoading();

    void loadUrl(Tab tab, String url);

    public void showMenu2();

    void setupWebView(Context context);

    void restore();

    void selectTab(Tab tab);

    void clearTabs();

    void refreshBackgroundTabs();

    void selectTabAt(int position);

    void setProgressMode(int progress);

    void clearCookies();

    void hideTitleBar();

    void resumeVideo();

    void cancelVideo();

    void closeBook();

    void showDownloadPanel();

    void onNeteaseCityExtra(String city);

    void onPauseVideo();

    void stopVideo();

    void hideQuickCopy();

    void releaseTabs();

    void onPermissionsDeniedPlaceholder();
}
