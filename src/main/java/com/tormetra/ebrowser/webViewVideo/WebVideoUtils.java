/*
 * Static helpers kept in the "config" SharedPreferences: the fullscreen flag, the saved playback
 * speed, a comma-joined list of notice domains, and a map from URL or "youku" to a user agent
 * stored as Gson JSON. getDoubleSpeeds builds the speed list once and flags the entry equal to the
 * saved speed. reloadForPcUserAgent compares a youku video page's current user agent with the
 * stored one and reloads the tab in another user agent mode when they differ.
 */
package com.tormetra.ebrowser.webViewVideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.publiccode.util.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebVideoUtils {
    /**
     * Built on the first getDoubleSpeeds call and never rebuilt, so the bgId flags keep showing
     * the speed saved at that moment even after saveDoubleSpeed changes it.
     */
    private static HashMap<Integer, WebVideoDoubleSpeed> doubleSpeedMap;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static boolean isFullScreen(Context context) {
        return getPrefs(context).getBoolean("ISFULLSCREEN", false);
    }

    public static void setFullScreen(Context context, boolean isFull) {
        getPrefs(context).edit().putBoolean("ISFULLSCREEN", isFull).apply();
    }

    public static float getSavedDoubleSpeed(Context context) {
        return getPrefs(context).getFloat("WEBVIDEODOUBLESPEED", 1.0f);
    }

    public static void saveDoubleSpeed(Context context, float doubleSpeed) {
        getPrefs(context).edit().putFloat("WEBVIDEODOUBLESPEED", doubleSpeed).apply();
    }

    public static HashMap<Integer, WebVideoDoubleSpeed> getDoubleSpeeds() {
        if (doubleSpeedMap == null) {
            float savedSpeed = getSavedDoubleSpeed(BrowserApplication.appContext);
            List<Float> speeds = new ArrayList<>();
            speeds.add(0.5f);
            speeds.add(1.0f);
            speeds.add(1.5f);
            speeds.add(2.0f);
            speeds.add(2.5f);
            speeds.add(3.0f);
            doubleSpeedMap = new HashMap<>();
            // The keys are the list positions 0 to 5, in ascending order of speed.
            for (int i = 0; i < speeds.size(); i++) {
                WebVideoDoubleSpeed speed = new WebVideoDoubleSpeed();
                float rate = speeds.get(i);
                speed.setSpeed(rate);
                // Exact float comparison: a saved 1.5f sets bgId 1 on key 2 and 0 on the rest,
                // while a saved 1.25f flags none of them.
                speed.setBgId(savedSpeed == rate ? 1 : 0);
                doubleSpeedMap.put(i, speed);
            }
        }
        return doubleSpeedMap;
    }

    public static String getNoticeVideoDomain(Context context) {
        return getPrefs(context).getString("notice_video_domain", "");
    }

    public static void addNoticeVideoDomain(Context context, String domain) {
        String oldDomain = getNoticeVideoDomain(context);
        // The check is a substring test on the joined text, e.g. with "ba.com" stored, adding
        // "a.com" leaves the value as it was.
        if (!oldDomain.isEmpty()) {
            domain = oldDomain.contains(domain) ? oldDomain : oldDomain + "," + domain;
        }
        getPrefs(context).edit().putString("notice_video_domain", domain).apply();
    }

    public static Map<String, String> getPcWithDomain(Context context) {
        Gson gson = new Gson();
        Map<String, String> domains = new HashMap<>();
        String oldDomain = getPrefs(context).getString("get_pc_with_domain", "");
        // The empty default skips parsing and gives an empty map, so callers never get null from
        // this path.
        if (!oldDomain.equals("")) {
            domains = gson.fromJson(oldDomain, domains.getClass());
        }
        return domains;
    }

    public static void savePcDomain(Context context, String url, String userAgent) {
        // Every URL containing "youku" shares the single key "youku", which reloadForPcUserAgent
        // looks up; other URLs are keyed by the full URL.
        if (url.contains("youku")) {
            url = "youku";
        }
        Map<String, String> domains = getPcWithDomain(context);
        domains.put(url, userAgent);
        String json = new Gson().toJson(domains);
        getPrefs(context).edit().putString("get_pc_with_domain", json).apply();

    }

    public static boolean isYoukuVideoUrl(String url) {
        return isYoukuMobileVideoUrl(url) || isYoukuShowUrl(url);
    }

    public static boolean isYoukuShowUrl(String url) {
        // The lazy trailing group may match nothing, so this only tests whether the v_show path
        // appears anywhere in the URL.
        String tmpreg = "v.youku.com/v_show/([\\s\\S]*?)";
        Pattern pattern = Pattern.compile(tmpreg);
        Matcher matcher = pattern.matcher(url);
        return matcher.find();
    }

    public static boolean isYoukuMobileVideoUrl(String url) {
        // The empty alternative accepts both "m.youku.com/video/" and "m.youku.com/alipay_video/".
        String tmpreg = "m.youku.com/(|alipay_)video/([\\s\\S]*?)";
        Pattern pattern = Pattern.compile(tmpreg);
        Matcher matcher = pattern.matcher(url);
        return matcher.find();
    }

    public static void reloadForPcUserAgent(String url, WebView webView, Tab tab) {
        try {

            if (url.startsWith("javascript") || AppConfig.isDisabled()) {
                return;
            }

            if (!isYoukuVideoUrl(url)) {
                return;
            }

            Map<String, String> pcDomains = getPcWithDomain(BrowserApplication.appContext);

            if (pcDomains.size() == 0) {
                return;
            }

            String host = WebUtils.getHost(url);
            // The ";pcua" marker in the WebView's current user agent is what tells whether the
            // page is loaded with the PC agent right now.
            boolean isPua = webView.getSettings().getUserAgentString().contains(";pcua");


            if (host.contains("youku")) {
                if (!pcDomains.containsKey("youku")) {
                    return;
                }
                String pcUa = pcDomains.get("youku");
                boolean isGsonPcUa = pcUa.contains(";pcua");
                // A reload happens only when the current and stored agents disagree on ";pcua":
                // current has it but stored doesn't gives mode 1, the reverse gives mode 2, and
                // agreement leaves the page alone.
                if (isPua && !isGsonPcUa) {
                    tab.setUserAgentMode(1);
                    webView.stopLoading();
                    webView.reload();
                } else if (!isPua && isGsonPcUa) {
                    tab.setUserAgentMode(2);
                    webView.stopLoading();
                    webView.reload();
                }
            }

        } catch (Exception ex) {
            // Any failure, such as a null host or a missing youku entry value, is printed and no
            // reload happens.
            ex.printStackTrace();
        }
    }


}
