// Stand-in for org.adblockplus.libadblockplus.android.settings.AdblockHelper, the ad-block engine's
// set-up helper. The real engine is native (loaded from HttpClient.soUrl); this one keeps the
// listeners and the enabled flag, creates on retain an AdblockEngine with the rule file patterns.ini of
// the base path and the enabled state, and tells the listeners.
package org.adblockplus.libadblockplus.android.settings;

import android.content.Context;

import org.adblockplus.libadblockplus.android.AdblockEngine;
import org.adblockplus.libadblockplus.android.AdblockEngineProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdblockHelper {

    private static AdblockHelper instance;

    private boolean init;
    private boolean disabledByDefault;
    private String basePath;
    private final List<AdblockEngineProvider.EngineCreatedListener> createdListeners = new ArrayList<>();
    private final List<AdblockEngineProvider.EngineDisposedListener> disposedListeners = new ArrayList<>();
    private Provider provider;

    public static synchronized AdblockHelper get() {
        if (instance == null) {
            instance = new AdblockHelper();
        }
        return instance;
    }

    /**
     * Disposes the engine (the disposed listeners are told) and forgets the set-up, so init can run again.
     */
    public static synchronized void deinit() {
        if (instance != null && instance.provider != null) {
            instance.provider.dispose();
        }
        instance = null;
    }

    public boolean isInit() {
        return init;
    }

    /**
     * Ignores context and preferenceName; the real helper uses them for the native engine and its
     * stored settings.
     */
    public AdblockHelper init(Context context, String basePath, String preferenceName) {
        if (init) {
            throw new IllegalStateException("AdblockHelper is already initialized");
        }
        this.basePath = basePath;
        this.provider = new Provider();
        init = true;
        return this;
    }

    public AdblockHelper preloadSubscriptions(String preferenceName, Map<String, Integer> urlToResourceIdMap) {
        // Subscriptions are filter lists for the native engine, which this stand-in does not run.
        return this;
    }

    public AdblockHelper addEngineCreatedListener(AdblockEngineProvider.EngineCreatedListener listener) {
        createdListeners.add(listener);
        return this;
    }

    public AdblockHelper addEngineDisposedListener(AdblockEngineProvider.EngineDisposedListener listener) {
        disposedListeners.add(listener);
        return this;
    }

    /** The engine starts disabled; an EngineCreatedListener may enable it. */
    public AdblockHelper setDisabledByDefault() {
        disabledByDefault = true;
        return this;
    }

    public AdblockEngineProvider getProvider() {
        if (!init) {
            throw new IllegalStateException("Usage exception: call init(...) first");
        }
        return provider;
    }

    private class Provider implements AdblockEngineProvider {

        private AdblockEngine engine;
        @Override
        public synchronized boolean retain(boolean asynchronous) {
            if (engine != null) {
                return false;
            }
            engine = new AdblockEngine(new java.io.File(basePath, "patterns.ini"), !disabledByDefault);
            for (EngineCreatedListener listener : new ArrayList<>(createdListeners)) {
                listener.onAdblockEngineCreated(engine);
            }
            return true;
        }

        @Override
        public synchronized AdblockEngine getEngine() {
            return engine;
        }

        synchronized void dispose() {
            if (engine == null) {
                return;
            }
            engine = null;
            for (EngineDisposedListener listener : new ArrayList<>(disposedListeners)) {
                listener.onAdblockEngineDisposed();
            }
        }
    }
}
