// Stand-in for com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot (ad SDK; see TTAdSdk): mediation options of a request.
package com.bytedance.sdk.openadsdk.mediation.ad;

public class MediationAdSlot {

    private boolean muted;
    private float volume;
    private boolean bidNotify;

    public static class Builder {

        private final MediationAdSlot slot = new MediationAdSlot();

        public Builder setMuted(boolean muted) {
            slot.muted = muted;
            return this;
        }

        public Builder setVolume(float volume) {
            slot.volume = volume;
            return this;
        }

        public Builder setBidNotify(boolean bidNotify) {
            slot.bidNotify = bidNotify;
            return this;
        }

        public MediationAdSlot build() {
            return slot;
        }
    }
}
