// Stand-in for com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo (ad SDK; see TTAdSdk):
// the price record of one mediated ad.
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.Map;

public class MediationAdEcpmInfo {

    private String sdkName;
    private String customSdkName;
    private String slotId;
    private String ecpm;
    private String reqBiddingType;
    private String errorMsg;
    private String requestId;
    private String ritType;
    private String abTestId;
    private String scenarioId;
    private String segmentId;
    private String channel;
    private String subChannel;
    private Map<String, String> customData;

    public String getSdkName() {
        return sdkName;
    }

    public String getCustomSdkName() {
        return customSdkName;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getEcpm() {
        return ecpm;
    }

    public String getReqBiddingType() {
        return reqBiddingType;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getRitType() {
        return ritType;
    }

    public String getAbTestId() {
        return abTestId;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public String getChannel() {
        return channel;
    }

    public String getSubChannel() {
        return subChannel;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }
}
