/*
 * Keeps the activity, controller and tab manager it is built with in final fields set once by the
 * constructor, and adds no methods to the empty PageLoadInfo interface; none of the three
 * arguments is checked for null.
 */
package com.tormetra.ebrowser.page;

import android.app.Activity;

import com.tormetra.ebrowser.core.controller.Controller;
import com.tormetra.ebrowser.core.controller.TabManager;

/**
 * The browser controller's page state, over its activity, controller and tabs.
 */
public class PageLoadInfoImpl implements PageLoadInfo {

    private final Activity activity;
    private final Controller controller;
    private final TabManager tabManager;

    public PageLoadInfoImpl(Activity activity, Controller controller, TabManager tabManager) {
        this.activity = activity;
        this.controller = controller;
        this.tabManager = tabManager;
    }
}
