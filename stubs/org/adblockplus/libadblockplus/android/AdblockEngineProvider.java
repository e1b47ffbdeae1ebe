// Stand-in for org.adblockplus.libadblockplus.android.AdblockEngineProvider (hands out the shared engine).
package org.adblockplus.libadblockplus.android;

public interface AdblockEngineProvider {

    interface EngineCreatedListener {
        void onAdblockEngineCreated(AdblockEngine engine);
    }

    interface EngineDisposedListener {
        void onAdblockEngineDisposed();
    }

    /**
     * Takes a reference on the engine, creating it on the first call.
     * @return true when this call created the engine
     */
    boolean retain(boolean asynchronous);

    AdblockEngine getEngine();
}
