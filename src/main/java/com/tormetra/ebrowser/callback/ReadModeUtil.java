package com.tormetra.ebrowser.callback;

/**
 * Callback with a single method, so a lambda or method reference can implement it.
 */
public interface ReadModeUtil {
    void toggle();
}
