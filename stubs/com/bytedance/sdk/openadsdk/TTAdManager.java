// Stand-in for com.bytedance.sdk.openadsdk.TTAdManager (ad SDK; see TTAdSdk).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public interface TTAdManager {

    TTAdNative createAdNative(Context context);
}
