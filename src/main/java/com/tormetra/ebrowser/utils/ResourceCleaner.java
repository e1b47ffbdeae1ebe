/*
 * Releases the browser screen's static references by registering null with ControllerHolder and
 * clearing CallbackHub.
 */
package com.tormetra.ebrowser.utils;

/**
 * Drops the static references to the browser screen when it is destroyed.
 */
public class ResourceCleaner {

    public static void release() {
        ControllerHolder.getInstance().register(null);
        CallbackHub.getInstance().clear();
    }
}
