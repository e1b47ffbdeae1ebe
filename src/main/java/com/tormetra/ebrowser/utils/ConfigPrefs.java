/*
 * Reads and writes typed settings and bookkeeping flags in the private "config" preferences, each
 * getter supplying the value used when nothing was saved. Most writes use apply, which updates the
 * in-memory values at once and saves to disk later. The tab-restore and download-position keys use
 * commit, which finishes the disk write before returning. Counters go through one read-add-write
 * helper.
 */
package com.tormetra.ebrowser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.WebUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers over the private "config" SharedPreferences file, the same file that
 * publiccode's AppPrefs and ConfigPrefs use. Values those classes already keep (current city,
 * review state, floating window position, user login) are read and written through them, so each
 * value has one key.
 */
public class ConfigPrefs {

    /**
     * Looked up on every call; Android returns the same cached instance per file name, so a getter
     * here sees a value a setter just stored with apply.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void putStringValue(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Reads the key directly with "" as the default, unlike getStringPref, which goes through
     * AppPrefs.
     */
    public static String getStringOrEmpty(Context context, String key) {
        return getPrefs(context).getString(key, "");
    }

    /**
     * Same as the three-argument form with "" as the default.
     */
    public static String getStringPref(Context context, String key) {
        return getStringPref(context, key, "");
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return AppPrefs.getStringPref(context, key, defValue);
    }

    // 视频全屏恢复：关闭页面前处于全屏播放
    public static boolean getActivityFinishState(Context context) {
        return getPrefs(context).getBoolean("activity_finish_state", false);
    }

    public static void setActivityFinishState(Context context, boolean state) {
        getPrefs(context).edit().putBoolean("activity_finish_state", state).apply();
    }

    public static boolean getCameraPermission(Context context) {
        return getPrefs(context).getBoolean("camera_permission", false);
    }

    public static void setCameraPermission(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("camera_permission", value).apply();
    }

    public static boolean getStoragePermission(Context context) {
        return getPrefs(context).getBoolean("storage_permission_asked", false);
    }

    /**
     * Both accessors use the key "storage_permission_asked", so renaming it on one side alone
     * would split the value in two.
     */
    public static void setStoragePermission(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("storage_permission_asked", value).apply();
    }

    public static boolean getManualStoragePermission(Context context) {
        return getPrefs(context).getBoolean("manual_storage_permission", false);
    }

    public static void setManualStoragePermission(Context context, boolean value) {
        // DisplayUtils.initAppCaches reads this flag to decide whether old data is merged.
        getPrefs(context).edit().putBoolean("manual_storage_permission", value).apply();
    }

    public static boolean getHavePermission(Context context) {
        return getPrefs(context).getBoolean("have_permission", false);
    }

    public static void setHavePermission(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("have_permission", value).apply();
    }

    public static void setStorageState(Context context, int state) {
        getPrefs(context).edit().putInt("storage_state", state).apply();
    }

    // 标签页恢复
    public static boolean getCanRestore(Context context) {
        return getPrefs(context).getBoolean("can_restore", false);
    }

    public static void setCanRestore(Context context, boolean value) {
        // commit finishes the disk write before returning, so the restore flag survives even if
        // the process ends right after; setWebUrls, setRestoreTag and setDownloadPosition are
        // written the same way.
        getPrefs(context).edit().putBoolean("can_restore", value).commit();
    }

    public static boolean getRestoreWebView(Context context) {
        // Defaults to true, unlike the other restore values; this class only reads the key.
        return getPrefs(context).getBoolean("restore_webview", true);
    }

    public static int getWebUrlsCount(Context context) {
        // 0 when nothing is saved, which matches the lone "^" that getWebUrls returns in that
        // case.
        return getPrefs(context).getInt("web_urls_count", 0);
    }

    /**
     * The urls of the open tabs, each preceded by "^". With nothing saved the value is a lone
     * "^", so callers can drop the first character.
     */
    public static String getWebUrls(Context context) {
        return getPrefs(context).getString("web_urls", "^");
    }

    /**
     * Expects the same "^"-prefixed form the getter describes, for example "^url1^url2".
     */
    public static void setWebUrls(Context context, String urls) {
        getPrefs(context).edit().putString("web_urls", urls).commit();
    }

    public static int getTabCount(Context context) {
        return getPrefs(context).getInt("tab_count", 0);
    }

    public static void setTabCount(Context context, int count) {
        getPrefs(context).edit().putInt("tab_count", count).apply();
    }

    public static int getRestoreTag(Context context) {
        return getPrefs(context).getInt("restore_tag", 0);
    }

    public static void setRestoreTag(Context context, int tag) {
        getPrefs(context).edit().putInt("restore_tag", tag).commit();
    }

    public static int getCurrentPosition(Context context) {
        return getPrefs(context).getInt("current_position", 0);
    }

    public static void setCurrentPosition(Context context, int position) {
        getPrefs(context).edit().putInt("current_position", position).apply();
    }

    public static int getDownloadPosition(Context context) {
        return getPrefs(context).getInt("download_position", 0);
    }

    public static void setDownloadPosition(Context context, int position) {
        getPrefs(context).edit().putInt("download_position", position).commit();
    }

    public static boolean getCanZoom(Context context) {
        return getPrefs(context).getBoolean("can_zoom", false);
    }

    public static void setCanZoom(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("can_zoom", value).apply();
    }

    // 评分/吐槽
    public static boolean getHwComment(Context context) {
        // hw_comment, cancel_search_dialog and cancel_novel_dialog default to false, and this
        // class has no setters for them.
        return getPrefs(context).getBoolean("hw_comment", false);
    }

    public static boolean getCancelSearchDialog(Context context) {
        return getPrefs(context).getBoolean("cancel_search_dialog", false);
    }

    public static boolean getCancelNovelDialog(Context context) {
        return getPrefs(context).getBoolean("cancel_novel_dialog", false);
    }

    public static void updateSearchNum(Context context, int add) {
        // Adds to a running total; a negative add lowers it.
        incrementInt(context, "search_num", add);
    }

    public static void updateFictionNum(Context context, int add) {
        incrementInt(context, "fiction_num", add);
    }

    public static void updateWatchTvNum(Context context, int add) {
        incrementInt(context, "watch_tv_num", add);
    }

    /**
     * Reads the current value, 0 when absent, and stores the sum: with search_num at 3, add 2
     * stores 5. The addition is plain int arithmetic, so a sum above Integer.MAX_VALUE wraps to a
     * negative number.
     */
    private static void incrementInt(Context context, String key, int add) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + add).apply();
    }

    public static String getCommentDate(Context context) {
        // Defaults to the string "0" rather than "", so callers get a non-empty value before any
        // date is stored; the night variant below does the same.
        return getPrefs(context).getString("comment_date", "0");
    }

    public static void setCommentDate(Context context, String date) {
        getPrefs(context).edit().putString("comment_date", date).apply();
    }

    public static String getCommentDateNight(Context context) {
        return getPrefs(context).getString("comment_date_night", "0");
    }

    public static void setCommentDateNight(Context context, String date) {
        getPrefs(context).edit().putString("comment_date_night", date).apply();
    }

    public static boolean getHasComment(Context context) {
        // has_comment, dialog_times and run_num_night all start at false or 0 on a fresh install.
        return getPrefs(context).getBoolean("has_comment", false);
    }

    public static void setHasComment(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("has_comment", value).apply();
    }

    public static int getDialogTimes(Context context) {
        return getPrefs(context).getInt("dialog_times", 0);
    }

    public static void incrementDialogTimes(Context context) {
        // Goes through incrementInt, so the first call on a fresh install stores 1.
        incrementInt(context, "dialog_times", 1);
    }

    public static int getRunNumNight(Context context) {
        return getPrefs(context).getInt("run_num_night", 0);
    }

    public static void setRunNumNight(Context context, int num) {
        getPrefs(context).edit().putInt("run_num_night", num).apply();
    }

    public static String getRunDate(Context context) {
        return getPrefs(context).getString("run_date", "");
    }

    public static void setRunDate(Context context, String date) {
        getPrefs(context).edit().putString("run_date", date).apply();
    }

    public static int getVersionCode(Context context) {
        // 0 when never saved, and an Android version code is always positive, so on a first run
        // this never equals the installed code.
        return getPrefs(context).getInt("version_code", 0);
    }

    public static void setVersionCode(Context context, int versionCode) {
        getPrefs(context).edit().putInt("version_code", versionCode).apply();
    }

    public static void setVersionFlag(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean("version_flag", flag).apply();
    }

    public static void setLaunchFlag(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean("launch_flag", flag).apply();
    }

    // 城市、天气
    public static String getCurrentCity(Context context) {
        // Reads and writes both go through publiccode's ConfigPrefs, so the city has a single
        // storage place.
        return com.tormetra.publiccode.util.ConfigPrefs.getCurrentCity(context);
    }

    public static void setCurrentCity(Context context, String city) {
        com.tormetra.publiccode.util.ConfigPrefs.setCurrentCity(context, city);
    }

    public static String getCityJson(Context context) {
        // city_json is kept as raw text; nothing here checks that it is valid JSON.
        return getPrefs(context).getString("city_json", "");
    }

    public static void setCityJson(Context context, String json) {
        getPrefs(context).edit().putString("city_json", json).apply();
    }

    public static long getWeatherTime(Context context) {
        return getPrefs(context).getLong("weather_time", 0);
    }

    public static void setWeatherTime(Context context, long time) {
        getPrefs(context).edit().putLong("weather_time", time).apply();
    }

    // 不定位的城市，publiccode ConfigPrefs.getNoLocationCities 读取
    public static void setNoLocation(Context context, String cities) {
        getPrefs(context).edit().putString("spNoLocation", cities).apply();
    }

    // 审核状态，按版本号保存
    public static String getReviewState(Context context, String version) {
        // The review helpers span two publiccode classes: the state is read from its ConfigPrefs
        // but saved through AppPrefs.saveReviewState, and isReviewed takes no version at all.
        return com.tormetra.publiccode.util.ConfigPrefs.getReviewState(context, version);
    }

    public static void setReviewed(Context context, String version) {
        AppPrefs.saveReviewState(context, version);
    }

    public static boolean isReviewed(Context context) {
        return com.tormetra.publiccode.util.ConfigPrefs.isReviewPassed(context);
    }

    public static void setSugMd5(Context context, String md5) {
        getPrefs(context).edit().putString("sug_md5", md5).apply();
    }

    /**
     * Defaults to "", so any stored non-empty hash compares as different until one is saved.
     */
    public static String getSugMd5(Context context) {
        return getPrefs(context).getString("sug_md5", "");
    }

    // 全屏与悬浮窗
    public static boolean isFullscreen(Context context) {
        return getPrefs(context).getBoolean("is_fullscreen", false);
    }

    public static void setFullscreen(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("is_fullscreen", value).apply();
    }

    public static int getFullX(Context context) {
        // Gives -1 when unset. The value is read straight from "full_x", while setFullX writes
        // through publiccode's ConfigPrefs, so both sides must keep using that key; getFullY and
        // setFullY pair the same way.
        return getPrefs(context).getInt("full_x", -1);
    }

    public static void setFullX(Context context, int x) {
        com.tormetra.publiccode.util.ConfigPrefs.setFullX(context, x);
    }

    public static int getFullY(Context context) {
        return getPrefs(context).getInt("full_y", -1);
    }

    public static void setFullY(Context context, int y) {
        com.tormetra.publiccode.util.ConfigPrefs.setFullY(context, y);
    }

    public static boolean getFullFirstOpen(Context context) {
        return getPrefs(context).getBoolean("full_first_open", false);
    }

    public static void setFullFirstOpen(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("full_first_open", value).apply();
    }

    public static int getOriStatus(Context context) {
        // Defaults to 1, like ua_status and forward_back_speed below.
        return getPrefs(context).getInt("ori_status", 1);
    }

    // 屏幕尺寸
    public static int getScreenWidth(Context context) {
        // Java evaluates the default first, so WebUtils.getScreenWidth runs on every call even
        // when a width is stored; getSysWidth behaves the same.
        return getPrefs(context).getInt("screen_width", WebUtils.getScreenWidth(context));
    }

    public static void setScreenWidth(Context context, int width) {
        getPrefs(context).edit().putInt("screen_width", width).apply();
    }

    public static int getSysWidth(Context context) {
        return getPrefs(context).getInt("sys_width", WebUtils.getScreenWidth(context));
    }

    public static void setSysWidth(Context context, int width) {
        getPrefs(context).edit().putInt("sys_width", width).apply();
    }

    public static void setSysHeight(Context context, int height) {
        getPrefs(context).edit().putInt("sys_height", height).apply();
    }

    // 设置项
    public static int getFontSize(Context context) {
        // Defaults to 100, text at its normal size.
        return getPrefs(context).getInt("font_size", 100);
    }

    // 网页文字缩放（百分比，Tab.setTextSize 用作 textZoom）
    public static void setFontSize(Context context, int size) {
        getPrefs(context).edit().putInt("font_size", size).apply();
    }

    public static int getUaStatus(Context context) {
        return getPrefs(context).getInt("ua_status", 1);
    }

    public static void setUaStatus(Context context, int status) {
        getPrefs(context).edit().putInt("ua_status", status).apply();
    }

    public static String getCustomizeData(Context context) {
        // Kept as one opaque string, "" when unset.
        return getPrefs(context).getString("customize_data", "");
    }

    public static void setCustomizeData(Context context, String data) {
        getPrefs(context).edit().putString("customize_data", data).apply();
    }

    public static int getNightColorMd5(Context context) {
        return getPrefs(context).getInt("night_color_md5", 0);
    }

    public static void setNightColorMd5(Context context, int value) {
        getPrefs(context).edit().putInt("night_color_md5", value).apply();
    }

    public static int getForwardBackSpeed(Context context) {
        return getPrefs(context).getInt("forward_back_speed", 1);
    }

    public static void setForwardBackSpeed(Context context, int speed) {
        getPrefs(context).edit().putInt("forward_back_speed", speed).apply();
    }

    /**
     * news_open, no_notice, show_ad, abp_enabled and long_press_menu all default to true when
     * never saved, unlike most flags in this class.
     */
    public static boolean getNewsOpen(Context context) {
        return getPrefs(context).getBoolean("news_open", true);
    }

    public static void setNewsOpen(Context context, boolean open) {
        getPrefs(context).edit().putBoolean("news_open", open).apply();
    }

    // 退出时是否提示
    public static boolean getNoNotice(Context context) {
        return getPrefs(context).getBoolean("no_notice", true);
    }

    public static void setNoNotice(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("no_notice", value).apply();
    }

    public static boolean getShowAd(Context context) {
        return getPrefs(context).getBoolean("show_ad", true);
    }

    public static void setShowAd(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("show_ad", value).apply();
    }

    public static boolean isAbpEnabled(Context context) {
        return getPrefs(context).getBoolean("abp_enabled", true);
    }

    public static void setAbpEnabled(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("abp_enabled", value).apply();
    }

    public static boolean isLongPressMenuEnabled(Context context) {
        return getPrefs(context).getBoolean("long_press_menu", true);
    }

    public static int getMyPrefrences(Context context) {
        return getPrefs(context).getInt("my_prefrences", 0);
    }

    public static void setMyVideoPlayerNoStory(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("my_videoplayer_nostory", value).apply();
    }

    // 红点提示
    public static boolean getShowDownloadNotice(Context context) {
        // The download and image dots default to false; the push dot below defaults to true and
        // has no setter here.
        return getPrefs(context).getBoolean("show_download_notice", false);
    }

    public static void setShowDownloadNotice(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("show_download_notice", value).apply();
    }

    public static boolean getShowImgNotice(Context context) {
        return getPrefs(context).getBoolean("show_img_notice", false);
    }

    public static void setShowImgNotice(Context context, boolean value) {
        getPrefs(context).edit().putBoolean("show_img_notice", value).apply();
    }

    public static boolean getShowPushNotice(Context context) {
        return getPrefs(context).getBoolean("show_push_notice", true);
    }

    // 后台暂停时间
    public static long getPauseTime(Context context) {
        // Wall-clock milliseconds from System.currentTimeMillis. resetPauseTime stores 0, the same
        // as the unset default, so readers cannot tell a reset from never paused.
        return getPrefs(context).getLong("pause_time", 0);
    }

    public static void setPauseTimeNow(Context context) {
        getPrefs(context).edit().putLong("pause_time", System.currentTimeMillis()).apply();
    }

    public static void resetPauseTime(Context context) {
        getPrefs(context).edit().putLong("pause_time", 0).apply();
    }

    /**
     * Hash codes of the tabs that have to reload when they are next shown, joined with ",".
     */
    public static void saveHashCodeList(Context context, List<String> list) {
        // An empty list joins to "", which getHashCodeList turns back into an empty list.
        getPrefs(context).edit().putString("hashcode_list", TextUtils.join(",", list)).apply();
    }

    public static List<String> getHashCodeList(Context context) {
        String value = getPrefs(context).getString("hashcode_list", "");
        if (TextUtils.isEmpty(value)) {
            return new ArrayList<>();
        }
        // String.split drops trailing empty parts, so "12,34," gives [12, 34], while "12,,34"
        // keeps an empty middle entry. The result is a new ArrayList the caller may change.
        return new ArrayList<>(Arrays.asList(value.split(",")));
    }

    // 用户信息
    public static int getUserLoginType(Context context) {
        // Both user values are read through publiccode's ConfigPrefs; getUserIcon maps to its
        // getUserIconName.
        return com.tormetra.publiccode.util.ConfigPrefs.getUserLoginType(context);
    }

    public static String getUserIcon(Context context) {
        return com.tormetra.publiccode.util.ConfigPrefs.getUserIconName(context);
    }
}
