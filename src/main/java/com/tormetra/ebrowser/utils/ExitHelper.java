/*
 * Puts the static AppConfig and AppFlags switches back to their start values, closing the browser,
 * incognito and web-video tab flags and the video overlay and background-play flags, so state left
 * in a kept-alive process does not carry into the next launch.
 */
package com.tormetra.ebrowser.utils;

/**
 * Resets the state that lives in static fields when the user leaves the browser, so the process,
 * if the system keeps it, starts clean through the splash screen next time.
 */
public class ExitHelper {

    public static void clear() {
        AppConfig.browserOpened = false;
        AppConfig.incognitoTab = false;
        AppConfig.webVideoTab = false;
        AppConfig.pendingAction = "";
        AppFlags.videoShowing = false;
        AppFlags.backgroundPlay = false;
    }
}
