/*
 * Persists the app's settings in one private SharedPreferences file named "config", with each
 * value under its own fixed key, through static save/get pairs that all open the file via
 * getPrefs. Some savers ignore empty input or remove the key instead of writing it. A few counters
 * cap themselves: the splash count, the two collection counts and the per-day video show count.
 * Lists and ad settings are kept as comma-separated strings that the getters split into arrays.
 * The black flag and the device state code are cached in static String fields, and their savers
 * reset the cache. Writes use commit (synchronous, on the caller's thread) or apply (asynchronous)
 * depending on the method.
 */
package com.tormetra.publiccode.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class AppPrefs {
    // 无效的 oaid 取值，不保存
    private static final ArrayList invalidOaids = new ArrayList<>(Arrays.asList(new String[]{"0000000000000000",
            "00000000-0000-0000-0000-000000000000"}));

    /**
     * Every accessor reopens the same "config" file in MODE_PRIVATE; the framework caches
     * SharedPreferences per name, so repeated calls share one in-memory map.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * Increments only while the stored count is 0..3, so it stops at 4; e.g. successive calls
     * store 1 (and save the install time), 2, 3, 4, then leave 4 unchanged.
     */
    public static void recordSplashCount(Context context) {
        long splashcount = getSplashCount(context);
        if (splashcount <= 3) {
            getPrefs(context).edit().putLong("splashcount", splashcount + 1).commit();
            // Only the first recorded splash, seen as a stored count of 0, stamps the install
            // time, so later launches never overwrite it.
            if (splashcount == 0) {
                saveInstallTime(context);
            }
        }
    }

    public static long getSplashCount(Context context) {
        return getPrefs(context).getLong("splashcount", 0);
    }

    public static void saveInstallTime(Context context) {
        getPrefs(context).edit().putLong("installtime", System.currentTimeMillis())
                .commit();
    }

    public static long getInstallTime(Context context) {
        // With no saved install time the default is the current time, so elapsed time since
        // install reads as about zero until recordSplashCount has run once.
        return getPrefs(context).getLong("installtime", System.currentTimeMillis());
    }

    public static String getValidDomain(Context context) {
        return getPrefs(context).getString("validdomain", "https://as.example");
    }

    // 保存手机当前user_id
    public static void saveNameUserId(Context context, String user_id) {
        getPrefs(context).edit().putString("name_userid_sp", user_id).commit();
    }

    // 获取手机当前user_id
    public static String getNameUserId(Context context) {
        // Returns "0" when no user id has been saved.
        return getPrefs(context).getString("name_userid_sp", "0");
    }

    // 保存激活标记
    public static void savePrivateStarted(Context context, boolean open) {
        // Written with apply, so the value reaches disk asynchronously, unlike the commit-based
        // savers.
        getPrefs(context).edit().putBoolean("PRIVATE_STARTCOUNTS", open).apply();
    }

    public static boolean isPrivateStarted(Context context) {
        return getPrefs(context).getBoolean("PRIVATE_STARTCOUNTS", false);
    }

    // 保存是否允许记录用户动作
    public static void saveRecordUserAction(Context context, String _RecordUserAction) {
        // Null or empty input clears the flag by removing the key, and removes only when something
        // is stored; any other string is stored as given.
        if (TextUtils.isEmpty(_RecordUserAction)) {
            if (!TextUtils.isEmpty(getRecordUserAction(context))) {
                getPrefs(context).edit().remove("theRecordUserAction").apply();
            }
        } else {
            getPrefs(context).edit().putString("theRecordUserAction", _RecordUserAction).apply();
        }
    }

    // 保存视频白名单域名
    public static void saveAvideoDwhiteDomain(Context context, String _avideodwhitedomain) {
        getPrefs(context).edit().putString("theavideodwhitedomain", _avideodwhitedomain).commit();
    }

    // 获取是否允许记录用户动作
    static String getRecordUserAction(Context context) {
        return getPrefs(context).getString("theRecordUserAction", "");
    }

    // 是否允许记录用户动作
    public static boolean isRecordUserActionEnabled(Context context) {
        // True only for the exact string "1"; a missing key reads as "" and gives false.
        return getRecordUserAction(context).equals("1");
    }

    // 获取视频白名单域名
    public static String getAvideoDwhiteDomain(Context context) {
        return getPrefs(context).getString("theavideodwhitedomain", "");
    }

    // 获取高速版版本号
    public static String getGxbVersion(Context context) {
        return getPrefs(context).getString("theGxbVersion", "");
    }

    // 保存高速版版本号
    public static void saveGxbVersion(Context context, String _GxbVersion) {
        // Same pattern as saveRecordUserAction: empty input removes the stored version, non-empty
        // input replaces it.
        if (TextUtils.isEmpty(_GxbVersion)) {
            if (!TextUtils.isEmpty(getGxbVersion(context))) {
                getPrefs(context).edit().remove("theGxbVersion").apply();
            }
        } else {
            getPrefs(context).edit().putString("theGxbVersion", _GxbVersion).apply();
        }
    }

    // 当前城市是否匹配城市列表；无城市信息或出错时返回 true
    public static boolean isGxbVersionMatched(Context context) {
        // The no-location city list is used as a regex alternation body wrapped in one group and
        // searched anywhere in the current city name; e.g. list "A|B" and city "xAy" match and
        // return true.
        try {
            String cityName = ConfigPrefs.getCurrentCity(context);
            // An empty city skips matching and returns true; a null city or a pattern that fails
            // to compile throws, is printed, and also ends in true.
            if (!cityName.equals("")) {
                Pattern p = Pattern.compile("(" + ConfigPrefs.getNoLocationCities(context) + ")");
                Matcher m = p.matcher(cityName);
                return m.find();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static String getStringPref(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void saveAdapterAndroid11UserType(Context context, int _usertype) {
        getPrefs(context).edit().putInt("ADAPTERANDROID11USERTYPE", _usertype).commit();
    }

    public static int getAdapterAndroid11UserType(Context context) {
        // The default -1 marks "never saved", apart from any user type that was stored.
        return getPrefs(context).getInt("ADAPTERANDROID11USERTYPE", -1);
    }

    //保存存储权限状态
    public static void saveStoragePermission(Context context, int _storage_permission) {
        getPrefs(context).edit().putInt("storage_permission", _storage_permission).commit();
    }

    public static int getStoragePermission(Context context) {
        return getPrefs(context).getInt("storage_permission", 0);
    }

    //保存电话权限状态
    public static void savePhonePermission(Context context, int _phone_permission) {
        getPrefs(context).edit().putInt("phone_permission", _phone_permission).commit();
    }

    public static int getPhonePermission(Context context) {
        return getPrefs(context).getInt("phone_permission", 0);
    }

    public static void saveDeviceOaid(Context context, String _oaid) {
        // Null, empty or listed invalid oaids are dropped without a write, so any previously
        // stored oaid is kept.
        if (TextUtils.isEmpty(_oaid)) {
            return;
        } else {
            // Uses exact String equality against the two listed forms.
            if (invalidOaids.contains(_oaid)) {
                return;
            }
        }
        getPrefs(context).edit().putString("thedeviceoaid", _oaid).commit();
    }

    public static String getDeviceOaid(Context context) {
        return getPrefs(context).getString("thedeviceoaid", "");
    }

    public static void saveWyConfigJson(Context context, String json) {
        getPrefs(context).edit().putString("wy_config_json", json).apply();
    }

    public static String getWyConfigJson(Context context) {
        return getPrefs(context).getString("wy_config_json", "");
    }

    /**
     * The stored boolean held as "true"/"false"; null means not yet loaded. saveWyIsBlack resets
     * it so that the next isWyBlack rereads the file.
     */
    private static String cachedBlackFlag;

    public static void saveWyIsBlack(Context context, boolean isblack) {
        // The cache is cleared before the write, so a later read cannot return the previous value.
        cachedBlackFlag = null;
        getPrefs(context).edit().putBoolean("wy_is_black", isblack).commit();
    }

    public static boolean isWyBlack(Context context) {
        if (cachedBlackFlag == null) {
            // Concatenating with "" turns the boolean into "true" or "false", which the next line
            // compares.
            cachedBlackFlag = getPrefs(context).getBoolean("wy_is_black", false) + "";
        }
        return cachedBlackFlag.equals("true");
    }

    public static String getDeviceId(Context context) {
        return getPrefs(context).getString("THE_DEVICE_ID", "");
    }

    public static void saveDeviceId(Context context, String imei) {
        getPrefs(context).edit().putString("THE_DEVICE_ID", imei).commit();
    }

    /**
     * The stored int as a String, or null until first read; saveDeviceStateCode resets it.
     */
    private static String cachedDeviceState;

    public static void saveDeviceStateCode(Context context, int errcode) {
        cachedDeviceState = null;
        getPrefs(context).edit().putInt("devicestatecode", errcode).commit();
    }

    public static String getDeviceStateCode(Context context) {
        if (null == cachedDeviceState) {
            // A missing key reads as -1 and is cached as "-1".
            cachedDeviceState = getPrefs(context).getInt("devicestatecode", -1) + "";
        }

        return cachedDeviceState;
    }

    public static void saveNovelTranscodeRegexExt(Context context, String regexstr) {
        cachedNovelRegex = regexstr;
        getPrefs(context).edit().putString("spNovelTranscodeRegexExt", regexstr).commit();
    }

    // 保存小说转码广告配置
    public static void saveNovelTranscodeAdConfig(Context context, String config) {
        getPrefs(context).edit().putString("spNovelTranscodeAdConfig", config).commit();
    }

    public static void saveImageShowType(Context context, String type) {
        SharedPreferences sp = getPrefs(context);
        sp.edit().putString("IMAGESHOWTYPE", type).apply();
    }

    public static String getImageShowType(Context context) {
        // Returns "-1" when no image show type has been saved.
        return getPrefs(context).getString("IMAGESHOWTYPE", "-1");
    }

    public static long getBlockUrlTimestamp(Context context) {
        return getPrefs(context).getLong("blockurltimestamp", 0);
    }

    public static void saveBlockUrlTimestamp(Context context, long ts) {
        getPrefs(context).edit().putLong("blockurltimestamp", ts).commit();
    }

    /**
     * Returns false when the video switch (field 1 of the novel/video config) is "0" or today's
     * count has reached the daily limit (field 2). Otherwise it increments today's count and
     * returns true, so each true result uses up one show. With the default "1,1,100", the 101st
     * call on one day returns false.
     */
    public static boolean canShowVideoToday(Context context) {
        try {
            String[] videoconfig = getNovelAndVideoAdConfig(context);
            if (videoconfig[1].equals("0")) {
                return false;//视频广告关闭
            }
            // The counter key holds the date formatted in the device's default time zone, so the
            // count starts again at local midnight; each day gets its own key.
            String prefix = "videoshow_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
            int count = 0;
            count = getPrefs(context).getInt(prefix, 0);
            String cntkey = prefix + "_" + count;
            if (count >= Integer.parseInt(videoconfig[2])) {
                return false;//超过每日显示上限
            }
            // Any exception before this write, such as a config with fewer than three fields or a
            // non-numeric limit, skips the increment and still returns true.
            getPrefs(context).edit().putInt(prefix, count + 1).commit();
        } catch (Exception e) {
        }
        return true;
    }

    // 保存搜索关键词过滤配置
    public static void saveKeywordFilterConfig(Context context, String config) {
        getPrefs(context).edit().putString("baidusearchkeywordfilterconfig", config).commit();
    }

    // 保存屏幕亮度
    public static void saveVideoBrightness(Context context, float brightness) {
        getPrefs(context).edit().putFloat("VIDEO_BRIGHTRESS", brightness).apply();
    }

    // 获取屏幕亮度
    public static float getVideoBrightness(Context context) {
        return getPrefs(context).getFloat("VIDEO_BRIGHTRESS", 0);
    }

    // 保存是否已显示过视频引导页
    public static void saveVideoShowGuide(Context context, boolean isShow) {
        getPrefs(context).edit().putBoolean("VIDEO_SHOWGUIDE", isShow).apply();
    }

    // 获取是否已显示过视频引导页
    public static boolean isVideoShowGuide(Context context) {
        return getPrefs(context).getBoolean("VIDEO_SHOWGUIDE", false);
    }

    // 保存用户支付是否已登录
    public static void saveUserPayLogin(Context context, boolean isLogin) {
        SharedPreferences sp = getPrefs(context);
        sp.edit().putBoolean("USERPAYISLOGIN", isLogin).commit();
    }

    // 保存审核状态标记
    public static void saveReviewState(Context context, String state) {
        // The key is built from the state, and the value is always "1", so each distinct state
        // sets its own separate flag.
        getPrefs(context).edit().putString("ReviewState" + state, "1").commit();
    }

    // 保存第二开屏间隔
    public static void saveSplash2Interval(Context context, int interval) {
        getPrefs(context).edit().putInt("splash2Interval", interval).commit();
    }

    // 获取第二开屏间隔
    public static int getSplash2Interval(Context context) {
        // Defaults to 5 when no interval has been saved.
        return getPrefs(context).getInt("splash2Interval", 5);
    }

    //保存小程序配置
    public static void saveMiniProgramConfig(Context context, String config) {
        if (!TextUtils.isEmpty(config)) {
            getPrefs(context).edit().putString("theMiniProgramConfig", config).apply();
        }
    }

    // 保存开屏广告配置
    public static void saveSplashAdConfig(Context context, String config) {
        // Skips the write when the config is unchanged. A null config throws NullPointerException
        // at the equals call.
        if (!config.equals(getPrefs(context).getString("theSplashAdConfig", ""))) {
            getPrefs(context).edit().putString("theSplashAdConfig", config).commit();
        }
    }

    // 保存开屏广告配置2
    public static void saveSplashAdConfig2(Context context, String config) {
        getPrefs(context).edit().putString("theSplashAdConfig2", config).commit();
    }

    // 保存开屏广告配置4
    public static void saveSplashAdConfig4(Context context, String config) {
        getPrefs(context).edit().putString("theSplashAdConfig4", config).commit();
    }

    public static int getCollectWifiBssidCount(Context context) {
        return getPrefs(context).getInt("CollectWifiBssidCount", 0);
    }

    /**
     * Capped at 5: stored values 0..4 are incremented, and 5 is left as it is.
     */
    public static void incrementCollectWifiBssidCount(Context context) {
        int collectcount = getCollectWifiBssidCount(context);
        if (collectcount < 5) {
            collectcount = collectcount + 1;
            getPrefs(context).edit().putInt("CollectWifiBssidCount", collectcount).commit();
        }
    }

    public static int getCollectAppListCount(Context context) {
        return getPrefs(context).getInt("CollectAppListCount", 0);
    }

    /**
     * Same cap of 5 as the Wi-Fi counter, kept under its own key.
     */
    public static void incrementCollectAppListCount(Context context) {
        int collectcount = getCollectAppListCount(context);
        if (collectcount < 5) {
            collectcount = collectcount + 1;
            getPrefs(context).edit().putInt("CollectAppListCount", collectcount).commit();
        }
    }

    public static String getFeedbackUrl(Context context) {
        return getPrefs(context).getString("theFeedbackUrl", "https://static.example/feedback/browser/customer_feedback.html");
    }

    //保存反馈接口
    public static void saveFeedbackUrl(Context context, String feedbackurl) {
        // Empty input is ignored, so the stored or default feedback URL stays in effect.
        if (!TextUtils.isEmpty(feedbackurl)) {
            getPrefs(context).edit().putString("theFeedbackUrl", feedbackurl).apply();
        }
    }

    //保存激励广告配置
    public static void saveRewardAdConfig(Context context, String config) {
        // Empty input is ignored, keeping the previous reward ad config.
        if (!TextUtils.isEmpty(config)) {
            getPrefs(context).edit().putString("theRewardAdConfig", config).apply();
        }
    }

    //保存新闻是否显示配置
    public static void saveNewsIsShowConfig(Context context, String config) {
        getPrefs(context).edit().putString("theNewsIsShowConfig", config).commit();
    }

    // 保存开屏广告配置3
    public static void saveSplashAdConfig3(Context context, String config) {
        getPrefs(context).edit().putString("theSplashAdConfig3", config).commit();
    }

    // 保存新闻资讯信息流广告配置
    public static void saveNewsMessageAdConfig(Context context, String config) {
        getPrefs(context).edit().putString("theNewsMessageAdConfig", config).commit();
    }

    // 保存通知消息广告配置
    public static void saveMessageAdConfig(Context context, String config) {
        getPrefs(context).edit().putString("theMessageAdConfig", config).commit();
    }

    // 保存分享App组装文案
    public static void saveShareAppTextConfig(Context context, String config) {
        getPrefs(context).edit().putString("theShareAppTextConfig", config).commit();
    }

    /**
     * Splits the stored comma-separated domains into a new mutable list, or returns an empty list
     * when nothing is stored; String.split drops trailing empty entries.
     */
    public static ArrayList getAutoTranscodeBlockList(Context context) {
        String domains = getPrefs(context).getString("autotranscodeblockdomain", "");
        if (!TextUtils.isEmpty(domains)) {
            String[] domainarr = domains.split(",");
            return new ArrayList<>(Arrays.asList(domainarr));
        }
        return new ArrayList();
    }

    public static boolean isAutoTranscodeBlocked(Context context, String domain) {
        // Exact string match, so the argument must be in the same host form that
        // updateAutoTranscodeBlockDomain stores.
        return getAutoTranscodeBlockList(context).contains(domain);
    }

    /**
     * Reduces the URL to its host with WebUtils.getHost, adds the host when it is absent (no
     * duplicates) or removes it, and writes the list back as one comma-joined string. Unblocking a
     * host that is not in the list leaves the list unchanged.
     */
    public static void updateAutoTranscodeBlockDomain(Context context, String domain, boolean block) {// 保存页面转码阻止域名
        String thedomain = WebUtils.getHost(domain);
        String autotranscodeblockdomain = "";
        ArrayList blockList = getAutoTranscodeBlockList(context);
        if (block) {
            if (!blockList.contains(thedomain)) {
                blockList.add(thedomain);
            }
        } else {
            blockList.remove(thedomain);
        }
        try {
            // If StringUtils.join throws any Throwable, the list is joined by hand: each item
            // followed by a comma, then the last comma is cut, which gives the same "a,b" form.
            autotranscodeblockdomain = StringUtils.join(blockList, ",");
        } catch (Throwable ee) {
            for (int ii = 0; ii < blockList.size(); ii++) {
                autotranscodeblockdomain = autotranscodeblockdomain + blockList.get(ii) + ",";
            }
            if (!TextUtils.isEmpty(autotranscodeblockdomain)) {
                autotranscodeblockdomain = autotranscodeblockdomain.substring(0, autotranscodeblockdomain.length() - 1);
            }
        }
        getPrefs(context).edit().putString("autotranscodeblockdomain", autotranscodeblockdomain).commit();
    }

    public static String getReadNewsInfo(Context context) {
        return getPrefs(context).getString("thereadnewsinfo", "");
    }

    public static void saveReadNewsInfo(Context context, String thereadnewsinfo) {
        getPrefs(context).edit().putString("thereadnewsinfo", thereadnewsinfo).commit();
    }

    public static void saveM3u8VideoKey(Context context, String key) {
        getPrefs(context).edit().putString("them3u8videokey", key).commit();
    }

    public static String getM3u8VideoKey(Context context) {
        return getPrefs(context).getString("them3u8videokey", "");
    }

    //保存开屏配置
    public static void savescc(Context context, String thesccinfo) {
        getPrefs(context).edit().putString("thescc", thesccinfo).commit();
    }

    /**
     * Returns the stored comma-separated fields, read as [novel switch, video switch, daily video
     * limit] by isNovelAdEnabled and canShowVideoToday. An empty setting falls back to "1,1,100".
     * A stored string with fewer fields gives a shorter array, which callers may index past.
     */
    public static String[] getNovelAndVideoAdConfig(Context context) {
        String[] fields = {"1", "1", "100"};//小说和视频配置
        try {
            String config = getPrefs(context)
                    .getString("theNovelAndVideoAdConfig", "");
            if (TextUtils.isEmpty(config)) {
                config = "1,1,100";
            }
            fields = config.split(",");
        } catch (Exception e) {

        }
        return fields;
    }

    // 保存小说和视频广告配置
    public static void saveNovelAndVideoAdConfig(Context context, String config) {
        getPrefs(context).edit().putString("theNovelAndVideoAdConfig", config).commit();
    }

    //华为评论规则
    public static String getHwCommentRule(Context context) {
        return getPrefs(context).getString("theHwCommentRule", "");
    }

    public static void saveHwCommentRule(Context context, String rule) {
        // Empty input is ignored, so a previously saved rule is kept.
        if (!TextUtils.isEmpty(rule)) {
            getPrefs(context).edit().putString("theHwCommentRule", rule).apply();
        }
    }

    //保存注入开关
    public static void saveInjectYljs(Context context, String inject) {
        // Stored as a boolean: "0" gives false, any other non-empty string gives true, and empty
        // input leaves the old value.
        if (!TextUtils.isEmpty(inject)) {
            getPrefs(context).edit().putBoolean("injectyljs", !inject.equals("0")).commit();
        }
    }

    /**
     * Decodes the stored value with WebUtils.decodeString, keeps the part before the first '|',
     * and splits it on commas. An empty value or a decode failure falls back to the eight-field
     * default.
     */
    public static String[] getSccConfig(Context context) {
        String sccres = "";
        try {
            String stored = getPrefs(context).getString("thescc", "");
            sccres = !TextUtils.isEmpty(stored) ? WebUtils.decodeString(stored).split("\\|")[0] : stored;
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(sccres)) {
            sccres = "2,2,2,2,99,0,0,0";
        }
        String configLog = "\u5f00\u5c4f\u914d\u7f6e:" + sccres;

        return sccres.split(",");
    }

    private static String cachedNovelRegex;

    public static boolean isNovelAdEnabled(Context context) {
        // True only when the first field is exactly "1".
        return getNovelAndVideoAdConfig(context)[0].equals("1");
    }
}
