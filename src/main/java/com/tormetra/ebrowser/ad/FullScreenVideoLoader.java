/*
 * Requests full-screen video ads from the ad SDK for a given slot code and passes the load results
 * to the listener supplied at construction. requestAd records the code and calls loadAd, which
 * builds a vertical, muted slot with bid notification on and asks an ad-native object from the
 * SDK's ad manager to load it. If no ad-native object can be created after two attempts, no ad is
 * requested; instead, the package name and device id are posted to the settings domain on a
 * background thread. logEcpmInfo walks the mediation cache list of a loaded ad and formats each
 * entry's bidding details as text.
 */
package com.tormetra.ebrowser.ad;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.util.WebUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 全屏视频广告加载器
 */

public class FullScreenVideoLoader {
    /**
     * Context used to create the SDK's ad-native object and to look up the device id; it is held
     * for the loader's lifetime.
     */
    private Activity activity;
    /**
     * Receives the SDK's load success and failure callbacks; it is passed unchanged to each load
     * call.
     */
    private TTAdNative.FullScreenVideoAdListener listener;
    /**
     * Holds the slot code from the latest requestAd call; each new request overwrites it.
     */
    private String codeId;

    public FullScreenVideoLoader(Activity activity, TTAdNative.FullScreenVideoAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Sends the package name and device id as text/plain request bodies keyed by name. Any
     * exception, including one from building the URL, is printed and swallowed, so nothing reaches
     * the thread that runs it.
     */
    private void reportDeviceInfo(){
        try {
            String packageName = this.activity.getPackageName();
            String deviceId = WebUtils.getDeviceId(this.activity);

            Map map = new HashMap();
            MediaType mediaType = MediaType.parse("text/plain");
            map.put("packagename", RequestBody.create(mediaType, packageName));
            map.put("deviceid", RequestBody.create(mediaType, deviceId));

            // The host comes from SettingsStore.getValidDomain, which falls back to the first
            // entry of ActivityUtils.validDomains when no domain is saved.
            String url = SettingsStore.getInstance().getValidDomain() + "/AppSettings.ashx?type=5960";
            HttpClient2.post(this.activity, url, map, null,null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result arrives asynchronously through listener rather than as a return value; the volume
     * is set alongside mute so it applies if the ad is unmuted.
     */
    private void loadAd(String codeId) {
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(TTAdConstant.VERTICAL) //期望视频的播放方向
                .setMediationAdSlot(new MediationAdSlot.Builder()
                        .setMuted(true) //视频广告是否静音
                        .setVolume(0.7F) //广告的音量
                        .setBidNotify(true) //若需要开启ECPM上报，请设置为true
                        .build())
                .build();
        TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // A second creation attempt is made once, in case the first returns null.
        if(adNative==null){
            adNative = TTAdSdk.getAdManager().createAdNative(activity);
        }
        // On this branch no ad is loaded and listener gets no callback; the report runs on a new
        // thread because Android does not allow network I/O on the main thread.
        if(adNative==null){
            new Thread(
                    ()->this.reportDeviceInfo()
            ).start();
        }
        else {
            adNative.loadFullScreenVideoAd(adSlot, listener);
        }
    }
    /**
     * 拼接缓存广告的Ecpm相关信息
     *
     * */
    public void logEcpmInfo(TTFullScreenVideoAd ad){
        // A null ad is ignored and nothing is formatted.
        if(ad == null) {
            return;
        }
        // The list holds one entry per cached mediation ad; an empty list means the loop body
        // never runs.
        List<MediationAdEcpmInfo> cacheList = ad.getMediationManager().getCacheList();
        for (int i=0;i<cacheList.size();i++){
            MediationAdEcpmInfo info = cacheList.get(i);
            // Each field goes on its own line and ends with a comma, except the last; the text is
            // rebuilt for each entry.
            String ecpmStr = "EcpmInfo: " +
                    "\nSdkName: " + info.getSdkName() + "," +
                    "\nCustomSdkName: " + info.getCustomSdkName() + "," +
                    "\nSlotId: " + info.getSlotId() + "," +
                    "\nEcpm: " + info.getEcpm() + "," +
                    "\nReqBiddingType: " + info.getReqBiddingType() + "," +
                    "\nErrorMsg: " + info.getErrorMsg() + "," +
                    "\nRequestId: " + info.getRequestId() + "," +
                    "\nRitType: " + info.getRitType() + "," +
                    "\nAbTestId: " + info.getAbTestId() + "," +
                    "\nScenarioId: " + info.getScenarioId() + "," +
                    "\nSegmentId: " + info.getSegmentId() + "," +
                    "\nChannel: " + info.getChannel() + "," +
                    "\nSubChannel: " + info.getSubChannel() + "," +
                    "\ncustomData: " + info.getCustomData();
        }
    }
    /**
     * Stores the code, then starts an asynchronous load whose outcome goes to listener.
     */
    public void requestAd(String codeId){
        this.codeId = codeId;
        loadAd(codeId);
    }
}
