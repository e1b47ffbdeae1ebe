// Stand-in for org.adblockplus.libadblockplus.android.AdblockEngine (the ad-block filter engine).
// The real engine is native; this one keeps the engine's enabled state only, it filters nothing.
package org.adblockplus.libadblockplus.android;

public class AdblockEngine {

    private volatile boolean enabled;

    public AdblockEngine(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
