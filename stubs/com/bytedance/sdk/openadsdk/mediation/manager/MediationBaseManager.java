// Stand-in for com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager (ad SDK; see TTAdSdk):
// the price information of a loaded ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.List;

public interface MediationBaseManager {

    MediationAdEcpmInfo getShowEcpm();

    List<MediationAdEcpmInfo> getCacheList();
}
