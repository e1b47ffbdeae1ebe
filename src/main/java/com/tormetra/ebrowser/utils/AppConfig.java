/*
 * Holds mutable static fields shared across the app, filled once when the class loads, plus small
 * lookups. Static initialisers run in declaration order, so each path field is built from the
 * fields above it; moving a derived field above its source would leave it null. The run-state
 * flags carry state between screens; the feature getters read AppFlags or the "config" preferences
 * through ConfigPrefs; the brand checks test substrings of the lower-cased manufacturer and brand.
 */
package com.tormetra.ebrowser.utils;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.tormetra.ebrowser.BrowserApplication;

import java.io.File;
import java.util.Locale;

/**
 * Global runtime configuration: storage paths, screen and video sizes, device brand checks and
 * flags shared between screens.
 *
 * The app keeps its files in one folder (APP_DIR) under a storage root. Several callers name that
 * folder differently (APP_DIR, appDir, appDirName, appFolderName, subDir, downloadSubDir); they all
 * hold the same value. The paths derived from storageRoot are rebuilt by DisplayUtils.initDirs()
 * whenever storageRoot changes.
 */
public class AppConfig {

    public static final String APP_DIR = "ebrowser";
    public static String appDir = APP_DIR;
    public static String appDirName = APP_DIR;
    public static String appFolderName = APP_DIR;
    public static String subDir = APP_DIR;
    public static String downloadSubDir = APP_DIR;

    // 无存储权限时使用的固定包目录名
    public static String PACKAGE_NAME = "packagename";
    public static String packageName = PACKAGE_NAME;
    public static String packageDir = PACKAGE_NAME;

    // 用户选定目录下的数据子目录
    public static String DATA_DIR = File.separator + APP_DIR + File.separator;
    public static String dataSuffix = DATA_DIR;

    public static String appChannel = "official";

    // 存储根目录（以 "/" 结尾）及由其派生的目录
    public static String storageRoot = Environment.getExternalStorageDirectory() + File.separator;
    public static String rootDir = storageRoot;
    public static String rootPath = storageRoot;
    public static String sdcardPath = storageRoot;
    /**
     * With storageRoot "/sdcard/" this gives "/sdcard/ebrowser/", imageCacheDir
     * "/sdcard/ebrowser/images/" and tempImagePath "/sdcard/temp.png".
     */
    public static String dataRoot = storageRoot + APP_DIR + File.separator;
    public static String defaultDir = dataRoot;
    public static String dataDir = dataRoot;
    public static String fullDirPath = dataRoot;
    public static String cacheDir = dataRoot;
    public static String cacheDirPath = dataRoot;
    public static String storageDir = dataRoot;
    // 下载文件所在的子目录名，位于 rootDir + appDir 之下
    public static String downloadDir = packageName;
    // 视频目录，相对于 BrowserApplication.externalDir
    public static String videoDir = APP_DIR + File.separator + "video" + File.separator;
    // 截图保存目录（以 "/" 结尾）
    public static String imageCacheDir = dataRoot + "images" + File.separator;
    public static String tempImagePath = storageRoot + "temp.png";
    public static String tempPicPath = tempImagePath;

    // 屏幕与视频尺寸
    public static int screenWidth;
    public static int screenHeight;
    public static int sWidth;
    public static int sHeight;
    public static int videoWidth;
    public static int videoHeight;

    // 运行状态
    // SplashActivity 打开浏览器前置为 true；BrowserActivity 未经启动页时转回启动页
    public static boolean browserOpened = false;
    public static boolean isExiting = false;
    public static boolean incognitoTab = false;
    public static boolean webVideoTab = false;
    public static boolean loopPlay = false;
    public static long lastNetworkCheck = 0;
    public static int scanFlag = 0;
    public static String pendingAction = "";

    public static boolean isVideoPlaying() {
        return AppFlags.videoShowing;
    }

    public static boolean isDisabled() {
        return AppFlags.disabled;
    }

    // 服务端下发的小说入口（bigimgsp 第 5 项）
    public static String getNovelUrl() {
        // Returns the server-supplied value stored under "spbookurl", or the built-in default when
        // the key is missing.
        return ConfigPrefs.getStringPref(BrowserApplication.appContext, "spbookurl", "https://top.baidu.com/board?tab=novel");
    }

    // 服务端下发了影视地址时启用
    public static boolean isFilmEnabled() {
        // An empty or missing "bdfilmurl" value disables the film entry.
        return !TextUtils.isEmpty(ConfigPrefs.getStringPref(BrowserApplication.appContext, "bdfilmurl", ""));
    }

    public static boolean isValidUrl(String url) {
        // Empty URLs and the file, about, javascript and data schemes are rejected before the
        // general check in ToastUtil.
        if (TextUtils.isEmpty(url) || url.startsWith("file://") || url.startsWith("about:")
                || url.startsWith("javascript:") || url.startsWith("data:")) {
            return false;
        }
        return ToastUtil.isValidUrl(url, 0);
    }

    private static String brand() {
        // Manufacturer and brand are joined and lower-cased with Locale.ROOT, so "HUAWEI HONOR"
        // matches both "huawei" and "honor" whatever the device locale.
        return (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
    }

    public static boolean isHuaweiDevice() {
        String b = brand();
        return b.contains("huawei") || b.contains("honor");
    }

    public static boolean isXiaomiDevice() {
        String b = brand();
        return b.contains("xiaomi") || b.contains("redmi");
    }

    public static boolean isVivoDevice() {
        return brand().contains("vivo");
    }

    public static boolean isOppoDevice() {
        String b = brand();
        return b.contains("oppo") || b.contains("realme") || b.contains("oneplus");
    }

    public static boolean isMeizuDevice() {
        return brand().contains("meizu");
    }
}
