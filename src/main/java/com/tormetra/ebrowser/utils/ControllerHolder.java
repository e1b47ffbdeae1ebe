/*
 * Lazily creates one shared holder with a single Controller slot. Each register call replaces the
 * controller, and getController returns null until the first one; nothing here ever clears it.
 */
package com.tormetra.ebrowser.utils;

import com.tormetra.ebrowser.core.controller.Controller;

/**
 * Keeps the live browser Controller for code that has no reference to it.
 */
public class ControllerHolder {

    private static ControllerHolder instance;

    private Controller controller;

    public static synchronized ControllerHolder getInstance() {
        if (instance == null) {
            instance = new ControllerHolder();
        }
        return instance;
    }

    public void register(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }
}
