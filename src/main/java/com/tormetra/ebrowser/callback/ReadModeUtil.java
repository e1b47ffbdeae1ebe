package com.tormetra.ebrowser.callback;

/**
 * Told after the day/night theme is switched, so the browser screen follows it.
 */
public interface ReadModeUtil {
    void toggle();
}
