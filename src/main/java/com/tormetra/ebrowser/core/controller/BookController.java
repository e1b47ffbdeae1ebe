package com.tormetra.ebrowser.core.controller;

import android.content.Context;

public interface BookController {
    Tab getCurrentTab();

    BrowserFragmentCallback getFragment();

    void initViews(Context context);

    void hideMenu();

    void reload();

    void setFullscreen(boolean z);

    void showHome();

    void showBookmarks();

    void saveBookmarks();

    /**
     * Can return null when the tab limit is reached, if it creates the tab through FeedbackDialog.
     */
    Tab newTabButton(boolean focus, boolean recomputeTabsOnChangeAndDeletion, boolean forIncognito);

    void closeTab(int position);

    /**
     * Returns the object that owns the tabs, despite its type name.
     */
    public FeedbackDialog getTabManager();

    void hideSearchInterface();

    void stopLoading();

    void loadHomePage(Tab tab, String url);

    public void showMenu();

    void setupWebView(Context context);

    void restore();

    void selectTab(Tab tab);

    void clearTabs();

    void refreshTabs();
}
