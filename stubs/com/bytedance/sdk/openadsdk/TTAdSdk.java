// Stand-in for com.bytedance.sdk.openadsdk.TTAdSdk (an ad SDK with mediation). Ads are not rebuilt: no ad is
// ever filled or shown; every load answers through the caller's onError, so the app's fallbacks run.
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {

    private static final TTAdManager AD_MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(android.content.Context context) {
            return new NoFillAdNative();
        }
    };

    public static TTAdManager getAdManager() {
        return AD_MANAGER;
    }
}
