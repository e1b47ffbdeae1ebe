/*
 * Sets up process-wide state when the app starts and keeps it in static fields that other classes
 * read. attachBaseContext gives WebView a per-process data directory suffix. onCreate then sets
 * appContext and instance, picks AppConfig.dataDir from the stored config bundle, registers two
 * local broadcast receivers and the activity lifecycle callbacks. It starts the analytics, ad,
 * crash and adblock SDKs through initSdks only when AppPrefs reports the privacy step as started.
 * The lifecycle callbacks count started activities to detect moves to and from the background,
 * recorded in appState. syncHandler copies entryList into the BlockUrlRules table on message 100,
 * and LocalReceiver either rebuilds the adblock engine or shows a download dialog.
 */
package com.tormetra.ebrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.baidu.mobads.sdk.api.MobadsPermissionSettings;
import com.bumptech.glide.request.target.ViewTarget;
import com.tormetra.ebrowser.ad.RewardAdManager;
import com.tormetra.ebrowser.database.BlockUrlRules;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.entity.BookItem;
import com.tormetra.ebrowser.entity.PageController;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.ConfigBundle;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.publiccode.UserAgreementActivity;
import com.tormetra.publiccode.util.AdSdkInitializer;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.DensityUtils;
import com.tormetra.publiccode.util.HitLogReporter;
import com.tormetra.publiccode.util.NewsStayReporter;
import com.tormetra.publiccode.util.PermissionRequest;
import com.tormetra.publiccode.util.PrefsFileWriter;
import com.tormetra.publiccode.util.WebUtils;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.adblockplus.libadblockplus.HttpClient;
import org.adblockplus.libadblockplus.android.AdblockEngineProvider;
import org.adblockplus.libadblockplus.android.settings.AdblockHelper;

/**
 * Global application class for maintaining global state information.
 */
public class BrowserApplication extends Application {
    public BrowserActivity browserActivity;
    /**
     * Most recently resumed activity other than SplashActivity or UserAgreementActivity; it is
     * never cleared on pause, and LocalReceiver shows download dialogs over it only when it is a
     * DownloadManagerActivity or BrowserActivity.
     */
    private Activity currentActivity = null;
    /**
     * On Android P and later it is first set in attachBaseContext to the base context so
     * getProcessName can work that early, then replaced in onCreate by the application context.
     */
    public static Context appContext;
    public static boolean isAdblockEnabled = true;
    public static boolean isDownloadEnabled = false;
    public static boolean isTestBuild = false;
    public static DownloadManager downloadManager; // 下载管理 service api
    public static boolean nightTheme = false;
    public static boolean isPrivacyAccepted = false;
    public static boolean isFullscreen = false;
    public static boolean isUmengReady = false;
    public static int launchMode = 2;

    public static String[] tagColors = {"#f64747", "#f6ba47", "#4bb466", "#36b7aa", "#46a3dc", "#7b59a3"};
    /**
     * Assigned in onCreate, so getInstance returns null before that point.
     */
    private static BrowserApplication instance;
    public static boolean isFirstLaunch = false;
    public static AdblockEngineProvider adblockEngineProvider;
    public static boolean isNightMode = false;
    /**
     * Read from the ConfigBundle key "count" in onCreate; a value of zero selects the first-use
     * branch for the data directory.
     */
    public static float versionCount = 0;
    public static String versionName;
    /**
     * Filled from the bundle key "result" and replaced by an empty string when null or empty, so
     * the concatenation in onCreate never sees null.
     */
    public static String userDataDir = ""; // 用户选择的数据存储目录
    public static boolean offerQuickCopy = false;
    public static boolean contextMenuClosed = false;
    public static boolean isActivityDestroyed = false;
    public static boolean fullscreenHookEnabled = false;
    /**
     * A filetype with this value makes LocalReceiver tear down and rebuild the adblock engine
     * instead of treating the broadcast as a download event.
     */
    private final int adblockStopType = 5002;
    /**
     * Sets each newly created engine's enabled state from ConfigPrefs.isAbpEnabled.
     */
    public static final AdblockEngineProvider.EngineCreatedListener engineCreatedListener = engine -> engine.setEnabled(ConfigPrefs.isAbpEnabled(appContext));
    public static final AdblockEngineProvider.EngineDisposedListener engineDisposedListener = () -> {
    };

    /**
     * Called by LocalReceiver after AdblockHelper.deinit, so the isInit guard in initAdblock lets
     * a fresh engine be built.
     */
    static void reloadAdblock() {
        initAdblock();
    }

    /**
     * Matches Process.myPid against the running app processes; returns null when the
     * ActivityManager is missing, no entry matches, or any exception is thrown, which includes
     * appContext still being null.
     */
    public static String getProcessName() {
        try {
            ActivityManager am = (ActivityManager) appContext.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            android.app.ActivityManager.RunningAppProcessInfo process;
            List<android.app.ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();
            int myPid = android.os.Process.myPid();
            for (Iterator<android.app.ActivityManager.RunningAppProcessInfo> iterator = apps.iterator(); iterator.hasNext(); ) {
                process = iterator.next();
                if (process.pid == myPid) {
                    return process.processName;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static BrowserApplication getInstance() {
        return instance;
    }

    /**
     * Returns the CONFIG preferences, which onCreate assigns as its last step, so calls made
     * before onCreate finishes get null, or fail outright if instance is not yet set.
     */
    public static SharedPreferences getConfigPrefs() {
        return getInstance().prefs;
    }

    public static boolean isMiuiDevice = false;
    private SharedPreferences prefs;
    /**
     * Started activities excluding SplashActivity and UserAgreementActivity; raised in
     * onActivityStarted, lowered in onActivityStopped, and zero once the app is fully in the
     * background.
     */
    int startedCount = 0;

    /**
     * Opens the WebView icon database only in the main process. On Android P and later with a
     * known process name it uses a per-process directory named webview_ plus that name; otherwise
     * it uses the shared icons directory, and errors are swallowed. AppConfig.defaultDir is
     * created if absent in every process.
     */
    private void initStorage() {
        if (isMainProcess()) {
            try {
                String processName = getProcessName();
                if (processName != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    File dataDirectory = new File(getDir("webview_" + processName, Context.MODE_PRIVATE).getPath());
                    WebIconDatabase.getInstance().open(dataDirectory.getPath());
                } else {
                    WebIconDatabase.getInstance().open(getDir("icons", Context.MODE_PRIVATE).getPath());
                }
            } catch (Exception ignored) {
            }
        }
        File defaultDir = new File(AppConfig.defaultDir);
        if (!defaultDir.exists()) {
            defaultDir.mkdirs();
        }
    }

    /**
     * True when the brand string from DisplayUtils contains uppercase MI (case-sensitive); used
     * only in the Android 4.4.4 check in onCreate.
     */
    private boolean isMiuiDevice() {
        String brand = DisplayUtils.getBrand();
        return brand.contains("MI");
    }

    /**
     * Every callback ignores SplashActivity and UserAgreementActivity except the
     * isBrowserForeground update, so those screens neither change startedCount nor become
     * currentActivity.
     */
    private void registerActivityCallbacks() { // 注册Activity 创建、销毁监听
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // When ConfigPrefs records that the basic permissions were once granted but the
                // storage permission check now fails, the whole process exits as soon as the
                // activity is created.
                if (!(activity instanceof SplashActivity) && !(activity instanceof UserAgreementActivity)) {
                    if (ConfigPrefs.getHavePermission(activity)) { // 检测是否具有基本权限
                        if (!ToastUtil.hasStoragePermission(activity, PermissionRequest.permission)) {
                            System.exit(0);
                        }
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!(activity instanceof SplashActivity) && !(activity instanceof UserAgreementActivity)) {
                    currentActivity = activity;
                    // Only the background state 1 moves to 2, so the initial state 0 remains until
                    // the app has been backgrounded once. Example: launch gives 0, pressing home
                    // gives 1, returning gives 2.
                    if (appState == 1) {
                        appState = 2;
                    }
                    String tag = "app进入到前台_" + appState;
                    if (activity instanceof BrowserActivity) {
                        NewsStayReporter.report(activity, true);
                    }
                }
                // Runs for every resumed activity, splash and agreement screens included, so the
                // flag reflects only whether the most recently resumed activity is the browser.
                if (activity instanceof BrowserActivity) {
                    isBrowserForeground = true;
                } else {
                    isBrowserForeground = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { // 当系统因配置发生变化销毁当前 Activity 之前这个方法会被调用, finish时 Activity 之前这个方法不会被调用
            }

            @Override
            public void onActivityStarted(Activity activity) {
                if (!(activity instanceof SplashActivity) && !(activity instanceof UserAgreementActivity)) {
                    startedCount++;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (!(activity instanceof SplashActivity) && !(activity instanceof UserAgreementActivity)) {
                    // Android starts the next activity before stopping the previous one. Example:
                    // browser started (1), download screen started (2), browser stopped (1),
                    // download screen stopped (0). The background block runs once, only on that
                    // last stop, and switching between in-app screens never reaches zero.
                    startedCount--;
                    if (startedCount == 0) { // 完全退到后台
                        // On reaching zero the hit log is uploaded, the pause time is stored,
                        // appState becomes background, and the DensityUtils cache is dropped.
                        HitLogReporter.getInstance(BrowserApplication.getInstance()).uploadHits(activity.getPackageName());
                        ConfigPrefs.setPauseTimeNow(activity);
                        appState = 1;
                        String tag = "app退出到后台_" + appState;
                        DensityUtils.cache = null;
                    }
                }
            }
        });
    }

    /**
     * Builds the engine only on Lollipop or later and only when both libadblockplus-jni.so in the
     * private libs directory and patterns.ini in the adblock directory exist. Otherwise it does
     * nothing and adblockEngineProvider keeps its previous value. HttpClient.soUrl is set to the
     * library path in either case, before the existence checks.
     */
    private static void initAdblock() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String cpuInfo = "当前手机的架cpu架构" + Build.CPU_ABI;
            File libsDir = appContext.getDir("libs", Context.MODE_PRIVATE);
            File adblockDir = appContext.getDir("adblock", Context.MODE_PRIVATE);
            HttpClient.soUrl = libsDir.getAbsolutePath() + "/libadblockplus-jni.so";
            String rulePath = adblockDir.getAbsolutePath() + "/patterns.ini";
            boolean isSoExist = new File(HttpClient.soUrl).exists();
            boolean isIniExist = new File(rulePath).exists();
            if (isSoExist && isIniExist) {
                String prefsDirPath = adblockDir.getAbsolutePath();
                File prefsDir = new File(prefsDirPath);
                if (!prefsDir.exists()) {
                    prefsDir.mkdirs();
                }
                // prefs.json is written into the directory before that same directory is handed to
                // AdblockHelper.init.
                PrefsFileWriter.write(appContext, prefsDirPath, "prefs.json");
                // The isInit guard stops repeated calls from building a second engine;
                // LocalReceiver calls deinit first so that a reload can get past it.
                if (!AdblockHelper.get().isInit()) {
                    Map<String, Integer> extraSubscriptionsMap = new HashMap<>();
                    adblockEngineProvider =
                            AdblockHelper
                                    .get()
                                    .init(appContext, prefsDirPath, "ADBLOCK")
                                    .preloadSubscriptions("ADBLOCK_PRELOAD", extraSubscriptionsMap)
                                    .addEngineCreatedListener(engineCreatedListener)
                                    .addEngineDisposedListener(engineDisposedListener)
                                    .setDisabledByDefault()
                                    .getProvider();
                    adblockEngineProvider.retain(true);
                }
            }
        }
    }

    /**
     * Static source rows for syncHandler; each entry's getAuthor value is parsed with
     * Integer.parseInt for both insert and update.
     */
    public static List<BookItem> entryList = new ArrayList<>();
    /**
     * Created with the no-argument constructor during class loading, so it binds to the looper of
     * the thread that first loads this class and runs its database work on that thread.
     */
    @SuppressLint("HandlerLeak")
    public static Handler syncHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            // When the database is not open, nothing happens at all, not even the refresh
            // broadcast.
            if (db != null) {
                BlockUrlRules pageControllerDatabase = new BlockUrlRules(db, getInstance());
                if (msg.what == 0x64) { // 100
                    ArrayList<PageController> pageControllerArrayList = pageControllerDatabase.getAll();
                    int index;
                    // With an empty table, each entry becomes a new row: summary to hint, title to
                    // label, status to key, cover to value, lastChapter to summary, and author
                    // parsed as an int to min.
                    if (pageControllerArrayList.size() == 0) {
                        for (index = 0; index < entryList.size(); index++) { // 添加入库
                            PageController pageController = new PageController();
                            pageController.setHint(entryList.get(index).getSummary());
                            pageController.setLabel(entryList.get(index).getTitle());
                            pageController.setKey(entryList.get(index).getStatus());
                            pageController.setValue(entryList.get(index).getCover());
                            pageController.setSummary(entryList.get(index).getLastChapter());
                            pageController.setMin(Integer.parseInt(entryList.get(index).getAuthor()));
                            pageControllerDatabase.insert(pageController);
                        }
                    } else { // 更新全部数据
                        List<String> storedValues = new ArrayList<>();
                        // The loop stops at the first row that has a non-null value, so storedValues
                        // holds at most one element and only decides whether the update runs.
                        for (index = 0; index < pageControllerArrayList.size(); index++) {
                            if (pageControllerArrayList.get(index).getValue() != null) {
                                storedValues.add(pageControllerArrayList.get(index).getValue());
                                break;
                            }
                        }
                        // The update runs only when some stored row has a non-null value; if every
                        // row's value is null, nothing is written but the refresh broadcast still
                        // goes out. Each update passes title, summary, status, cover and the
                        // parsed author, but not lastChapter.
                        if (storedValues.size() > 0) {
                            for (index = 0; index < entryList.size(); index++) {
                                String summary = entryList.get(index).getSummary();
                                pageControllerDatabase.update(entryList.get(index).getTitle(), summary, entryList.get(index).getStatus(), entryList.get(index).getCover(), Integer.parseInt(entryList.get(index).getAuthor()));
                            }
                        }
                    }
                    // Sent after the insert path, the update path, and the case where neither
                    // writes anything.
                    Intent refreshIntent = new Intent();
                    refreshIntent.setAction("com.tormetra.label.refresh_ebrowser");
                    appContext.sendBroadcast(refreshIntent);
                }
            }
        }
    };

    /**
     * app 当前所处状态
     * 0--初始化 1--后台 2--从后台回到前台
     */
    public static int appState = 0;
    public static boolean isBrowserForeground = false;

    /**
     * Treats the process as main unless its name is known and differs from the package name, so a
     * failed lookup returning null counts as main.
     */
    private boolean isMainProcess() {
        boolean isMain = true;
        try {
            String processName = getProcessName();
            if (processName != null && !processName.equals(getPackageName())) {
                isMain = false;
            }
        } catch (Exception ignored) {
        }
        return isMain;
    }

    /**
     * All three ad permission flags are set before AdSdkInitializer.init, so they are in place
     * when the SDK starts.
     */
    private void setPrivacyPermissions() {
        MobadsPermissionSettings.setPermissionRunningApp(false);
        MobadsPermissionSettings.setPermissionAppUpdate(false);   // 不下发应用升级，传false；传true下发
        MobadsPermissionSettings.setPermissionAppList(false); // 不获取应用列表，传false；传true获取
        AdSdkInitializer.init(this);
    }

    /**
     * On Android P and later, each process using WebView needs its own data directory suffix, set
     * before any WebView is created in that process, which is why it happens here before onCreate.
     * Lookup errors are ignored and leave the default directory.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // getProcessName reads appContext, which onCreate sets only later.
                appContext = base;
                String processName = BrowserApplication.getProcessName();
                if (processName != null) {
                    WebView.setDataDirectorySuffix(processName);
                }
            } catch (Exception ignored) {
            }
        }
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // 预加载类
        try {
            // Any Throwable is ignored, so a missing class does not stop startup; HistoryView is
            // looked up under the runtime package name.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
        }
        try {
            Class.forName(getPackageName() + ".view.HistoryView");
        } catch (Throwable ignored) {
        }
        // Set before RewardAdManager registration and the remaining setup, which may reach the app
        // through getInstance.
        instance = this;
        RewardAdManager.getInstance().registerLifecycle(this);
        downloadManager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        CookieSyncManager.createInstance(this);
        String version = Build.VERSION.RELEASE; // 系统版本号(4.4.2)
        int androidVersion = DisplayUtils.getVersionNumber();
        // MemTotal in /proc/meminfo is in kB, so 850000 is about 830 MB. Devices below that,
        // Android 4.4.2, Android 4.4.4 on a brand containing MI, or DisplayUtils.getVersionNumber
        // at or below 15 get the version flag cleared.
        long totalMemory = getTotalMemory();
        if (totalMemory < 850000 || (version.equals("4.4.2"))
                || (version.equals("4.4.4") && isMiuiDevice()) || androidVersion <= 15) {
            ConfigPrefs.setVersionFlag(appContext, false);
        }
        Bundle bundle = new ConfigBundle(this).get();
        versionCount = bundle.getFloat("count");
        userDataDir = bundle.getString("result");
        if (TextUtils.isEmpty(userDataDir)) {
            userDataDir = "";
        }
        if (versionCount == 0) { // 首次使用默认APP_NAME下载完成目录
            // First use forces download position 2 and the default root path. Later runs use
            // userDataDir plus AppConfig.dataSuffix only when position 3 is stored. Example:
            // position 3 with an empty userDataDir gives just dataSuffix.
            ConfigPrefs.setDownloadPosition(appContext, 2);
            AppConfig.dataDir = AppConfig.rootPath + AppConfig.subDir + File.separator;
        } else {
            if (ConfigPrefs.getDownloadPosition(appContext) == 3) { // 非首次使用如果缓存记录在用户选定目录
                AppConfig.dataDir = userDataDir + AppConfig.dataSuffix;
            } else {
                AppConfig.dataDir = AppConfig.rootPath + AppConfig.subDir + File.separator;
            }
        }
        // versionName stays null if the package lookup throws.
        try {
            versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;// 版本名
        } catch (Exception e) {
            e.printStackTrace();
        }
        // MY_NEW_LIFEFORM goes to LocalReceiver and open_Html_Js to AdBroadCastfileReceiver. Both
        // are registered with LocalBroadcastManager, so only broadcasts sent through it within
        // this process reach them.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MY_NEW_LIFEFORM");
        IntentFilter htmlFilter = new IntentFilter();
        htmlFilter.addAction("open_Html_Js");
        LocalBroadcastManager.getInstance(this).registerReceiver(new AdBroadCastfileReceiver(), htmlFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(new LocalReceiver(), intentFilter);
        registerActivityCallbacks();
        // preInit runs on every start, but full SDK setup waits for AppPrefs.isPrivateStarted;
        // when that is false here, initSdks, which is public, has to be called later.
        UMConfigure.preInit(this, getString(R.string.um_id), WebUtils.getChannel(this));
        if (AppPrefs.isPrivateStarted(this)) {
            initSdks();
        }
        ViewTarget.setTagId(R.id.glide_tag_id); // 设置 Glide 使用的 View tag id
        // prefs is assigned last, so getConfigPrefs returns null if reached from any earlier step
        // of onCreate, including initSdks.
        this.prefs = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }

    public boolean isNightTheme() {
        return nightTheme;
    }

    /**
     * Steps run in order: adblock engine, ad privacy flags and ad SDK, crash reporting and
     * analytics with the same channel, then storage. A second call reruns every step; only the
     * isInit guard in initAdblock prevents a duplicate engine.
     */
    public void initSdks() {
        initAdblock();
        setPrivacyPermissions();
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        strategy.setAppChannel(WebUtils.getChannel(this));
        CrashReport.initCrashReport(this, getString(R.string.bugly_app), false, strategy); // 初始化bugly
        UMConfigure.init(this, getString(R.string.um_id), WebUtils.getChannel(this), UMConfigure.DEVICE_TYPE_PHONE, ""); // init umeng
        initStorage();
    }

    /**
     * Takes the second whitespace-separated token of the first line of /proc/meminfo. Example:
     * "MemTotal: 3882132 kB" gives 3882132 kB. An I/O error yields 1000000, which is above the
     * 850000 threshold in onCreate.
     */
    public long getTotalMemory() {
        long total;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/meminfo"), 8192)) {
            String memTotal = bufferedReader.readLine().split("\\s+")[1];
            total = Integer.valueOf(memTotal);
        } catch (IOException e) {
            total = 1000000;
        }
        return total;
    }

    /**
     * 在浏览器中打开本地文件
     */
    public class AdBroadCastfileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filepath = intent.getStringExtra("filepath");
            Intent browserIntent = new Intent(context, BrowserActivity.class);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            browserIntent.putExtra("url", "file://" + filepath);
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            WebUtils.startActivitySafely(context, browserIntent);
        }
    }

    /**
     * 下载完成间接调用 显示dialog 等弹窗
     */
    public class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename = intent.getStringExtra("filename");
            String filepath = intent.getStringExtra("filepath");
            int filetype = intent.getIntExtra("filetype", 0);
            // A filetype equal to adblockStopType is a control message. The engine is torn down if
            // present and then rebuilt by reloadAdblock, which succeeds only when the .so and
            // patterns.ini files exist; no dialog is shown.
            if (filetype == adblockStopType) {
                if (AdblockHelper.get().isInit()) {
                    AdblockHelper.deinit();
                }
                reloadAdblock();
                return;
            }

            // Any other filetype, 0 when the extra is absent, shows the progress dialog only when
            // the most recently resumed activity is a DownloadManagerActivity or BrowserActivity;
            // otherwise the event is dropped.
            if (currentActivity != null && (currentActivity instanceof DownloadManagerActivity || currentActivity instanceof BrowserActivity)) {
                WebUtils.showProgressDialog(currentActivity, filename, filepath, filetype);
            }
        }
    }
}
