// Stand-in for com.bytedance.sdk.openadsdk.TTAdConstant (ad SDK; see TTAdSdk).
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {

    int VERTICAL = 1;
}
