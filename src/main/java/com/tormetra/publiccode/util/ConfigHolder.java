/*
 * A process-wide holder that relays configuration-loading results to one registered listener.
 */
package com.tormetra.publiccode.util;

import com.tormetra.publiccode.interfaces.ResultCallback;

/**
 * Holds the listener that is told the result of loading the app's configuration and engines
 * (1 = done, -1 = not enough memory).
 */
public class ConfigHolder {
    private static final ConfigHolder instance = new ConfigHolder();
    private ResultCallback listener;

    public static ConfigHolder getInstance() {
        return instance;
    }

    public void setListener(ResultCallback listener) {
        // Only one listener is kept; a new one replaces the old, and null stops delivery.
        this.listener = listener;
    }

    /** Passes a loading result to the listener, if one is set. */
    public void notifyResult(int result) {
        // Results sent while no listener is set are dropped, not queued.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
