/*
 * Wraps the private "config" preferences file with one getter and setter per setting:
 * picture-in-picture video geometry, video playback switches, device identifiers, review state per
 * app version, user and feed-area fields, two Gson-encoded URL maps, novel-reader counters and the
 * ad-block time. Every call opens the file by name, so callers need only a Context and no set-up
 * step. Most setters use commit(), and two of the video switches first call WebUtils.reportEvent
 * with an event name.
 */
package com.tormetra.publiccode.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Typed getters and setters over the private "config" preferences file; each getter's default
 * applies until the key is first written.
 */
public class ConfigPrefs {
    /**
     * Android keeps one SharedPreferences instance per file name within the process, so this
     * repeated lookup returns the same shared object each time.
     */
    private static SharedPreferences getConfigPrefs(Context ct) {
        return ct.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /*悬浮窗口参数*/
    public static void setVideoPipX(Context ct,int value){
        // commit() writes synchronously and blocks the caller; setFullX and setFullY use apply()
        // and write asynchronously.
        getConfigPrefs(ct).edit().putInt("video_pip_x", value).commit();
    }
    public static int getVideoPipX(Context ct){
        // x falls back to 0 until the first write.
        return getConfigPrefs(ct).getInt("video_pip_x", 0);
    }

    public static void setVideoPipY(Context ct,int value){
        getConfigPrefs(ct).edit().putInt("video_pip_y", value).commit();
    }
    public static int getVideoPipY(Context ct){
        // Default is a fifth of the screen height, e.g. 2000 px gives 400.
        return getConfigPrefs(ct).getInt("video_pip_y", WebUtils.getScreenHeight(ct)/5);
    }

    public static void setVideoPipHeight(Context ct,int value){
        getConfigPrefs(ct).edit().putInt("video_pip_height", value).commit();
    }
    /**
     * With both defaults, a 1080 px wide screen gives an 840 by 472 window, a 16:9 shape; height
     * and width are stored separately, so nothing keeps that ratio once either is written.
     */
    public static int getVideoPipHeight(Context ct){
        // Default height is 7/16 of screen width, e.g. 1080 px gives 472 after integer division.
        return getConfigPrefs(ct).getInt("video_pip_height", WebUtils.getScreenWidth(ct) * 7 / 16);
    }

    public static void setVideoPipWidth(Context ct,int value){
        getConfigPrefs(ct).edit().putInt("video_pip_width", value).commit();
    }
    public static int getVideoPipWidth(Context ct){
        // Dividing before multiplying truncates first, e.g. 1080 / 9 * 7 = 840, while 1000 / 9 * 7
        // = 777.
        return getConfigPrefs(ct).getInt("video_pip_width", WebUtils.getScreenWidth(ct) / 9 * 7);
    }

    public static void  setVideoClose(Context ct,int value){
        getConfigPrefs(ct).edit().putInt("video_close", value).commit();
    }

    public static int  getVideoClose(Context ct){
        // Until written this reads 1, not 0.
        return getConfigPrefs(ct).getInt("video_close", 1);
    }

    public static void setCreateScript(Context ct,int value){
        getConfigPrefs(ct).edit().putInt("create_script", value).commit();
    }
    public static int getCreateScript(Context ct){
        // create_script likewise reads 1 until written.
        return getConfigPrefs(ct).getInt("create_script", 1);
    }

    public static void setFullY(Context ct,int value){
        // apply() updates the in-memory values at once and writes the file later, so a read right
        // after still sees the new value.
        getConfigPrefs(ct).edit().putInt("full_y", value).apply();
    }

    public static void setFullX(Context ct,int value){
        getConfigPrefs(ct).edit().putInt("full_x", value).apply();
    }

    //设置视频是否保持后台播放
    public static void setOpenVideoKeepSuspends(Context ct,boolean value){
        // The event is reported on every call, even when the stored value is already the same.
        if (value) {
            // A message is shown before the value is stored, whichever way it is set.
            WebUtils.reportEvent(ct,"video_suspendplay_open");
        } else {
            WebUtils.reportEvent(ct,"video_suspendplay_close");
        }

        getConfigPrefs(ct).edit().putBoolean("open_video_keep_suspends", value).commit();
    }

    public static boolean isOpenVideoKeepSuspends(Context ct){
        return getConfigPrefs(ct).getBoolean("open_video_keep_suspends", false);
    }

    /**
     * Reports video_autoplay_open or video_autoplay_close before committing, in the same way as
     * the keep-in-background switch.
     */
    public static void setOpenVideoAutoPlaying(Context ct, boolean value) {
        if (value) {
            WebUtils.reportEvent(ct,"video_autoplay_open");
        } else {
            WebUtils.reportEvent(ct,"video_autoplay_close");
        }

        getConfigPrefs(ct).edit().putBoolean("open_video_autoplaying", value).commit();
    }

    public static Boolean isOpenVideoAutoPlaying(Context ct) {
        // Auto-play is on by default; the primitive result is boxed, so the returned Boolean is
        // never null.
        return getConfigPrefs(ct).getBoolean("open_video_autoplaying", true);
    }

    /**
     * Unlike the other two video switches, this one reports no event.
     */
    public static void setOpenOurVideoPlayer(Context ct, boolean value) {
        // The key is spelled "opne_our_videoplayer"; reads and writes must use the same spelling
        // or stored values are lost.
        getConfigPrefs(ct).edit().putBoolean("opne_our_videoplayer", value).commit();
    }

    public static Boolean isOpenOurVideoPlayer(Context ct) {
        return getConfigPrefs(ct).getBoolean("opne_our_videoplayer", true);
    }

    public static int getOpenVideoTimes(Context ct) {
        // The counter starts at 0 when it has never been written.
        return getConfigPrefs(ct).getInt("open_video_times", 0);
    }

    public static void increaseOpenVideoTimes(Context ct) {
        // For example, a stored 4 becomes 5; the pre-increment makes the new value the one that is
        // stored.
        int times = getOpenVideoTimes(ct);
        // Read then write is not atomic, so concurrent increments can lose a count.
        getConfigPrefs(ct).edit().putInt("open_video_times", ++times).commit();
    }

    //厂商
    public static void setPhoneBrand(Context ct,String value){
        // Device values are stored as given, and the matching getters return null until a first
        // write.
        getConfigPrefs(ct).edit().putString("PHONE_BRAND", value).commit();
    }
    public static String getPhoneBrand(Context ct){
        return getConfigPrefs(ct).getString("PHONE_BRAND", null);
    }

    //手机型号
    public static void setPhoneModel(Context ct,String value){
        getConfigPrefs(ct).edit().putString("PHONE_MODEL", value).commit();
    }
    public static String getPhoneModel(Context ct){
        return getConfigPrefs(ct).getString("PHONE_MODEL", null);
    }

    //android版本
    public static void setPhoneAndroidVersion(Context ct,String value){
        getConfigPrefs(ct).edit().putString("PHONE_ANDROID_VERSION", value).commit();
    }
    public static String getPhoneAndroidVersion(Context ct){
        return getConfigPrefs(ct).getString("PHONE_ANDROID_VERSION", null);
    }

    //本地localData
    public static void setLocalImei(Context ct,String value){
        getConfigPrefs(ct).edit().putString("LOCALIMEI", value).commit();
    }
    public static String getLocalImei(Context ct){
        return getConfigPrefs(ct).getString("LOCALIMEI", null);
    }

    public static void setLocalMacAddress(Context ct,String value){
        // The key is spelled "LOCALMACADRESS"; getLocalMacAddress reads the same spelling, so both
        // must change together.
        getConfigPrefs(ct).edit().putString("LOCALMACADRESS", value).commit();
    }
    public static String getLocalMacAddress(Context ct){
        return getConfigPrefs(ct).getString("LOCALMACADRESS", null);
    }

    public static void setLocalAndroid(Context ct,String value){
        getConfigPrefs(ct).edit().putString("LOCALANDROID", value).commit();
    }
    public static String getLocalAndroid(Context ct){
        return getConfigPrefs(ct).getString("LOCALANDROID", null);
    }

    public static void putString(Context ct, String key, String value) {
        // Writes any key into the same file, so passing a key such as "PHONE_BRAND" here
        // overwrites that named setting.
        getConfigPrefs(ct).edit().putString(key, value).commit();
    }
    public static String getString(Context ct, String key) {
        // An absent key yields "" rather than null.
        return getStringWithDefault(ct, key, "");
    }
    public static String getStringWithDefault(Context ct, String key, String defValue) {
        // defValue is returned only when the key is absent; a stored empty string is returned as
        // it is.
        return getConfigPrefs(ct).getString(key, defValue);
    }

    //当前城市
    public static void setCurrentCity(Context ct,String value){
        getConfigPrefs(ct).edit().putString("sp_currentcity", value).commit();
    }
    public static String getCurrentCity(Context ct){
        // An absent city reads as "" rather than null.
        return getConfigPrefs(ct).getString("sp_currentcity", "");
    }

    //不定位的城市
    public static String getNoLocationCities(Context ct){
        // The stored list is one string of city names separated by "|", in the same form as the
        // built-in default.
        String value = getConfigPrefs(ct).getString("spNoLocation", "");
        // An empty stored value falls back to the built-in city list, so a list cannot be cleared
        // to empty.
        if (value.isEmpty()) {
            value = "北京|上海|广州|深圳|杭州|南京";
        }
        return value;
    }

    //审核状态，按版本号保存
    public static String getReviewState(Context ct,String version){
        String curVersion = version;
        // == compares references; only the "" literal passed by isReviewPassed reliably takes this
        // branch, and an empty string built at runtime does not.
        if (curVersion == "") {
            // Looks up this app's own package so that its version name can serve as the key
            // suffix.
            PackageManager pkManager = ct.getPackageManager();
            try {
                PackageInfo packageInfo = pkManager.getPackageInfo(ct.getPackageName(), 0);
                // versionName can be null when the manifest sets none, which gives the key
                // "ReviewStatenull".
                curVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // State is stored per version, e.g. "ReviewState" + "2.1"; if the package lookup fails the
        // key is "ReviewState" followed by the unchanged version, and absent keys give "0".
        return getConfigPrefs(ct).getString("ReviewState" + curVersion, "0");
    }
    public static boolean isReviewPassed(Context ct) {
        // Only the exact value "1" counts as passed.
        return getReviewState(ct,"").equals("1");
    }

    //用户登录相关（用户名、头像、登录类型）
    public static void setUserIconName(Context ct, String value) {
        // Icon name and user name are separate keys; both read null when absent.
        getConfigPrefs(ct).edit().putString("name_usericon_sp", value).commit();
    }

    public static String getUserIconName(Context ct) {
        return getConfigPrefs(ct).getString("name_usericon_sp", null);
    }

    public static String getUserName(Context ct) {
        return getConfigPrefs(ct).getString("name_username_sp", null);
    }

    //信息流填写区域
    public static void setPushArea(Context ct, String value) {
        getConfigPrefs(ct).edit().putString("name_push_area", value).commit();
    }

    public static String getPushArea(Context ct) {
        // Feed area and feed city both read "" until set.
        return getConfigPrefs(ct).getString("name_push_area", "");
    }

    //信息流填写城市
    public static void setPushCity(Context ct, String value) {
        getConfigPrefs(ct).edit().putString("name_push_city", value).commit();
    }

    public static String getPushCity(Context ct) {
        return getConfigPrefs(ct).getString("name_push_city", "");
    }

    //信息流是否有广告
    public static boolean isNameShowAd(Context ct) {
        // Ads in the feed count as shown until the key is stored as false.
        return getConfigPrefs(ct).getBoolean("name_isshowad_sp", true);
    }

    public static void setUserLoginType(Context ct, int value) {
        getConfigPrefs(ct).edit().putInt("name_userlogintype_sp", value).commit();
    }

    public static int getUserLoginType(Context ct) {
        // Login type 0 is what reads back before any login type is stored.
        return getConfigPrefs(ct).getInt("name_userlogintype_sp", 0);
    }

    public static void setCollectWebUrlTimes(Context ct, Map<Integer, String> weburlTimes) {
        Gson gson = new Gson();
        // Gson writes Integer keys as JSON strings, e.g. {1=a} becomes {"1":"a"}; the TypeToken in
        // the getter turns them back into Integers.
        String weburlTimesTemp = gson.toJson(weburlTimes);
        // The whole map is replaced on each call; entries are never merged with what was stored.
        getConfigPrefs(ct).edit().putString("COLLECT_WEBURL_TIMES", weburlTimesTemp).commit();
    }
    public static Map<Integer, String> getCollectWebUrlTimes(Context ct) {
        Map<Integer, String> weburlTimes;
        String weburlTimesTemp = getConfigPrefs(ct).getString("COLLECT_WEBURL_TIMES", "");
        Gson gson = new Gson();
        // When nothing is stored, Gson parses "" to null, so callers must handle a null map.
        weburlTimes = gson.fromJson(weburlTimesTemp, new TypeToken<Map<Integer, String>>() {}.getType());
        return weburlTimes;
    }

    public static void setHistoryWebUrlTimes(Context ct, Map<Integer, String> weburlTimes) {
        Gson gson = new Gson();
        String weburlTimesTemp = gson.toJson(weburlTimes);
        getConfigPrefs(ct).edit().putString("HISTORY_WEBURL_TIMES", weburlTimesTemp).commit();
    }
    public static Map<Integer, String> getHistoryWebUrlTimes(Context ct) {
        Map<Integer, String> weburlTimes;
        String weburlTimesTemp = getConfigPrefs(ct).getString("HISTORY_WEBURL_TIMES", "");
        Gson gson = new Gson();
        // As with the collect map, "" parses to null, and malformed JSON throws Gson's
        // JsonSyntaxException out to the caller.
        weburlTimes = gson.fromJson(weburlTimesTemp, new TypeToken<Map<Integer, String>>() {}.getType());
        return weburlTimes;
    }

    //小说 页数
    public static void setFictionPage(Context ct,int value){
        getConfigPrefs(ct).edit().putInt("fiction_page", value).commit();
    }
    public static int getFictionPage(Context ct){
        // The page reads 1 when nothing is stored.
        return getConfigPrefs(ct).getInt("fiction_page", 1);
    }

    //小说  首次读取到小说的时间
    public static void setFictionFirstTime(Context ct,long value){
        getConfigPrefs(ct).edit().putLong("fiction_first_time", value).commit();
    }
    public static long getFictionFirstTime(Context ct){
        // Callers supply the time; 0 from the getter means none was stored.
        return getConfigPrefs(ct).getLong("fiction_first_time", 0);
    }

    //小说 退出
    public static void setQuitFiction(Context ct,int value){
        getConfigPrefs(ct).edit().putInt("quit_fiction", value).commit();
    }
    public static int getQuitFiction(Context ct){
        // quit_fiction reads 1 until set.
        return getConfigPrefs(ct).getInt("quit_fiction", 1);
    }

    //小说 引导
    public static void setGuideNovel(Context ct,boolean value){
        getConfigPrefs(ct).edit().putBoolean("GUIDE_NOVEL", value).commit();
    }
    public static Boolean isGuideNovel(Context ct){
        // Reads true until it is stored as false.
        return getConfigPrefs(ct).getBoolean("GUIDE_NOVEL", true);
    }

    //小说 内容自动转码
    public static void setNovelAutoTranscode(Context ct,boolean value){
        getConfigPrefs(ct).edit().putBoolean("novel_autotranscode", value).commit();
    }
    public static Boolean isNovelAutoTranscode(Context ct){
        // Auto-transcoding stays off until it is enabled.
        return getConfigPrefs(ct).getBoolean("novel_autotranscode", false);
    }
    public static int getNovelShowAutoTranscodeDialogCount(Context ct) {
        return getConfigPrefs(ct).getInt("novel_showautotranscodedialog", 0);
    }
    public static void increaseNovelShowAutoTranscodeDialogCount(Context ct) {
        // Uses the same read-then-write pattern as increaseOpenVideoTimes, e.g. 0 becomes 1 on the
        // first call.
        int count = getNovelShowAutoTranscodeDialogCount(ct);
        getConfigPrefs(ct).edit().putInt("novel_showautotranscodedialog", ++count).commit();
    }

    //广告拦截
    public static void setAdBlockTime(Context ct) {
        // Stores the current wall-clock time in milliseconds, not a value supplied by the caller.
        long curTime = System.currentTimeMillis();
        getConfigPrefs(ct).edit().putLong("ADBLOCK", curTime).commit();
    }
    public static long getAdBlockTime(Context ct){
        // 0 means setAdBlockTime has never run; any other value is epoch milliseconds.
        return getConfigPrefs(ct).getLong("ADBLOCK", 0);
    }
}
