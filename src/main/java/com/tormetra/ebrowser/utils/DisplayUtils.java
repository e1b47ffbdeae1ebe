/*
 * Static helpers the browser screens call. They cover density conversion, device and date checks,
 * and turning titles and addresses into display text. They also recognise typed addresses,
 * normalise the no-location city list, report events, colour the status and navigation bars, and
 * rebuild AppConfig's storage paths. Apart from the AppConfig path fields, which initDirs writes,
 * no state is kept here. The storage helpers hand their work to ToastUtil and rely on being called
 * around the database move.
 */
package com.tormetra.ebrowser.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.StatusBarUtils;
import com.tormetra.publiccode.util.WebUtils;

import org.json.JSONArray;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Display, path and app-state helpers. Helpers that already exist elsewhere under the same name
 * (screen size, app name, toasts, permission checks, network type ...) are called there directly.
 */
public class DisplayUtils {

    /**
     * Accepts host names with at least one dot and a final label of two or more letters, plus an
     * optional port and path: "news.example.com:8080/a" matches, while "localhost" and "-a.com" do
     * not.
     */
    private static final Pattern DOMAIN_LIKE = Pattern.compile(
            "^([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}(:\\d+)?(/\\S*)?$");

    // 标题含有此标记时说明它是网址，显示时只保留主机名
    private static final String HOST_MARKER = "://";
    /**
     * Prefix of pages bundled in the app's assets; formatTitle and formatUrl both hide these.
     */
    private static final String LOCAL_PAGE = "file:///android_asset/";

    // dp、sp 换算
    public static int dpToPx(float dp) {
        float density = BrowserApplication.appContext.getResources().getDisplayMetrics().density;
        // Rounds half away from zero instead of truncating. At density 2.75, 10 dp gives 27.5 +
        // 0.5 = 28 px, and -3 dp gives -8.25 - 0.5, cast to -8. Needs
        // BrowserApplication.appContext to be set.
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }

    public static int dp(int dp) {
        return dpToPx(dp);
    }

    public static int dp2px(int dp) {
        return dpToPx(dp);
    }

    public static int sp(float sp) {
        return ToastUtil.spToPx(sp);
    }

    public static boolean isTablet(Context context) {
        // Using >= also counts XLARGE screens, because the size constants rise from SMALL to
        // XLARGE.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getBrand() {
        // Locale.ROOT keeps the upper-casing independent of the device language; a null brand
        // gives "".
        return Build.BRAND == null ? "" : Build.BRAND.toUpperCase(Locale.ROOT);
    }

    public static int getVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    // 日期
    /**
     * Days (with fraction) from a "yyyy-MM-dd HH:mm:ss" time to now; 0 when it cannot be read.
     */
    public static double daysSinceDouble(String pastDate) {
        try {
            Date past = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(pastDate);
            // Divides the elapsed milliseconds by 86,400,000. A time 36 hours back gives 1.5 and a
            // future time gives a negative value. A null or unparseable string lands in the catch
            // and gives 0. Parsing uses the device time zone.
            return (System.currentTimeMillis() - past.getTime()) / (1000d * 60 * 60 * 24);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static boolean isSameDay(Date date, String other) {
        try {
            // Both dates are reduced to "yyyy-MM-dd" text in the device time zone and compared;
            // any failure, such as an unparseable or null input, counts as a different day.
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            Date otherDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(other);
            return day.format(date).equals(day.format(otherDate));
        } catch (Exception e) {
            return false;
        }
    }

    // 网址与标题
    public static CharSequence getHostMarker() {
        return HOST_MARKER;
    }

    /**
     * A title that is really a url is shown as its host ("www." dropped); the app's local pages
     * show no title. Other titles are returned unchanged.
     */
    public static String formatTitle(Activity activity, String title) {
        if (TextUtils.isEmpty(title) || !title.contains(HOST_MARKER)) {
            return title;
        }
        if (title.startsWith(LOCAL_PAGE)) {
            return "";
        }
        try {
            String host = Uri.parse(title.trim()).getHost();
            if (TextUtils.isEmpty(host)) {
                return title;
            }
            return host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception e) {
            return title;
        }
    }

    /**
     * The url put into the address field for editing; the app's local pages give an empty field.
     */
    public static String formatUrl(Context context, String url) {
        // about:blank is treated like a local page, and null also gives "", so the result is never
        // null.
        if (url == null || url.startsWith(LOCAL_PAGE) || url.equals("about:blank")) {
            return "";
        }
        return url;
    }

    public static boolean isDomainLike(String text) {
        return text != null && DOMAIN_LIKE.matcher(text.trim()).matches();
    }

    /**
     * Whether the address bar's text is an address: WebUtils.isUrl, or an address its pattern
     * misses, as two-part hosts ("example.com") and full addresses without a path
     * ("http://example.com").
     */
    public static boolean isUrl(String text) {
        // WebUtils.isUrl decides first; the trim in the second check means surrounding spaces do
        // not block a match there.
        return WebUtils.isUrl(text) || Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /**
     * The server sends the cities that must not be located either as a JSON array or as a list
     * split by commas, spaces or "|"; they are stored "|"-joined, the form
     * SettingDialog.getNoLocationCities reads as one regex group.
     */
    public static String parseLocation(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            // Only a value that starts with "[" after trimming is tried as JSON. If it fails to
            // parse, nothing has been appended yet, and the text falls through to the split below.
            if (value.trim().startsWith("[")) {
                JSONArray array = new JSONArray(value.trim());
                for (int i = 0; i < array.length(); i++) {
                    // Entries are trimmed and empty ones are skipped, so ["A", " B ", ""] gives
                    // "A|B".
                    String city = array.optString(i).trim();
                    if (city.length() > 0) {
                        if (sb.length() > 0) sb.append('|');
                        sb.append(city);
                    }
                }
                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Splits on runs of ASCII or full-width commas and semicolons, "|" and whitespace: "A,
        // B|C" gives "A|B|C". The length check drops the empty first part that a leading separator
        // leaves.
        for (String city : value.split("[,，;；|\\s]+")) {
            if (city.length() > 0) {
                if (sb.length() > 0) sb.append('|');
                sb.append(city);
            }
        }
        return sb.toString();
    }

    // 事件统计
    public static void reportEvent(String event) {
        ErrorReporter.reportEvent(BrowserApplication.appContext, event);
    }

    public static void logEvent(String event) {
        reportEvent(event);
    }

    public static void trackEvent(String event) {
        reportEvent(event);
    }

    // 播放器
    /**
     * How a started video opens: 0 in the page, 1 fullscreen when the player asked for it, 2
     * always fullscreen.
     */
    public static int getVideoMode(Activity activity) {
        return activity.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("video_mode", 1);
    }

    public static void hideNavigationBar(Activity activity, int flags) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        // setSystemUiVisibility replaces the whole flag set with flags rather than adding to it; a
        // null activity or window makes this a no-op.
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public static String getVipCount(Activity activity) {
        return ConfigPrefs.getStringPref(activity, "vipcount", "10");
    }

    // 状态栏
    private static boolean isNight(Context context) {
        // Reads the default preferences file, not "config"; any value other than "night",
        // including none, means day.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return "night".equals(preferences.getString("browser_model", "day"));
    }

    private static boolean isLightColor(int color) {
        // Weighted brightness from 0 to 1. White gives 1 and pure red 0.299, so red counts as dark
        // and gets light icons. Mid-grey 128 gives about 0.502 and counts as light.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    /**
     * Colours the status bar; icons are dark on a light colour and light on a dark one.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        StatusBarUtils.setStatusBarColor(activity, color, isLightColor(color));
    }

    // 退出阅读模式后恢复日/夜模式的状态栏
    public static void resetStatusBar(Activity activity) {
        ToastUtil.setStatusBarLight(activity);
    }

    // 界面创建后按日/夜模式设置状态栏
    public static void init(Activity activity) {
        ToastUtil.setStatusBarLight(activity);
    }

    // 日/夜模式切换后重新设置状态栏和导航栏
    public static void onLoaded(Activity activity) {
        StatusBarUtils.setNavigationBarDark(activity, isNight(activity));
        ToastUtil.setStatusBarLight(activity);
    }

    // 存储位置与数据迁移
    /**
     * Rebuilds the paths that derive from AppConfig.storageRoot, before the databases are opened
     * there.
     */
    public static void initDirs(Activity activity) {
        String root = AppConfig.storageRoot;
        // Under the app's own Android/data directory the package folder is AppConfig.PACKAGE_NAME;
        // anywhere else it is the running package name.
        String packageDir = root.contains("/Android/data/" + activity.getPackageName())
                ? AppConfig.PACKAGE_NAME : activity.getPackageName();
        AppConfig.rootDir = root;
        AppConfig.rootPath = root;
        // Paths are joined by plain concatenation, so storageRoot must already end with a
        // separator.
        AppConfig.dataRoot = root + AppConfig.appDirName + File.separator;
        AppConfig.storageDir = AppConfig.rootDir + AppConfig.appDir + File.separator;
        AppConfig.downloadDir = packageDir;
        AppConfig.imageCacheDir = AppConfig.dataRoot + packageDir + File.separator + "images" + File.separator;
        AppConfig.sdcardPath = android.os.Environment.getExternalStorageDirectory() + File.separator;
        // Creates dataRoot and any missing parents without checking the result; the image cache
        // folder is not created here.
        new File(AppConfig.dataRoot).mkdirs();
    }

    // 获得存储权限、切换到公共目录前读出旧位置数据库中的数据
    public static void prepareStorage(Activity activity) {
        ToastUtil.loadDatabaseData(activity);
    }

    // 切换到公共目录后把读出的数据写入新数据库并转移文件
    public static void onStorageReady(Activity activity) {
        ToastUtil.mergeLegacyData(activity);
    }

    // 存储权限变化：数据库换位置前先读出旧数据
    public static void resetPermissionFlag(Activity activity) {
        ToastUtil.loadDatabaseData(activity);
    }

    /**
     * After the databases were reopened at the new storage place: with storage permission the
     * saved data and files move there; the download library learns the new place.
     */
    public static void initAppCaches(Activity activity) {
        // Data is merged only when the manual storage permission flag is set; the package info is
        // registered in both cases.
        if (ConfigPrefs.getManualStoragePermission(activity)) {
            ToastUtil.mergeLegacyData(activity);
        }
        ToastUtil.registerPackageInfo(activity);
    }

    // 浏览器启动后：注册下载目录，同步搜索建议，更新资源包
    public static void initAppState(Activity activity) {
        ToastUtil.registerPackageInfo(activity);
        ToastUtil.syncBlockRules(activity);
        ToastUtil.downloadAndUnzipHwz(activity);
    }
}
