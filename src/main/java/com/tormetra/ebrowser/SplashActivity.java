/*
 * Runs the launch sequence before the browser opens. It settles on a storage layout, gets privacy
 * consent, fetches remote app settings and records permission state. It then sets up storage paths
 * and databases, and either shows a splash ad or goes straight to BrowserActivity. Control passes
 * through callbacks: onCreate leads to showPrivacyDialog, consent and the OAID step lead to
 * requestAppSettings, and both HTTP outcomes meet in updatePermissionFlags, which calls initApp
 * and then loadAd. Much of the state is static, on AppConfig, DownloadPaths, DensityUtils and
 * BrowserApplication, so the order in which setupStoragePaths runs relative to the database and ad
 * code matters.
 */
package com.tormetra.ebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.database.DatabaseHelper;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.utils.ActivityUtils;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.AppInitializer;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbHelper;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbManager;
import com.tormetra.publiccode.dao.HitDao;
import com.tormetra.publiccode.dao.HitDbHelper;
import com.tormetra.publiccode.dao.HitDbManager;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.noveltranscode.db.NovelDbHelper;
import com.tormetra.publiccode.noveltranscode.db.NovelDbManager;
import com.tormetra.publiccode.util.AdLoader;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.DensityUtils;
import com.tormetra.publiccode.util.PermissionRequest;
import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.view.AgreementLauncher;
import com.umeng.commonsdk.UMConfigure;

import download.core.data.config.DownloadPaths;
import download.core.data.db.DownloadDbHelper;
import download.core.data.db.DownloadDbManager;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SplashActivity extends Activity {


    /**
     * True when the settings reply has state 1, or when a stored review state of "1" exists for
     * this version name; in the second case no settings request is made.
     */
    private boolean settingsActive;
    private Context context;
    /**
     * MSG_NEXT finishes storage setup once permission is known; MSG_OAID carries the OAID result
     * or the empty timeout message.
     */
    private final int MSG_NEXT = 101, MSG_OAID = 103;
    /**
     * Both the SDK callback and the delayed timeout post MSG_OAID, so this flag lets only the
     * first of them continue startup.
     */
    private boolean oaidReceived = false;
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Handled at once by checkStoragePermission once storage
                // permission is granted and the external files directory exists.
                case MSG_NEXT:
                    setupStoragePaths(true);
                    BrowserApplication.isPrivacyAccepted = true;
                    DisplayUtils.onStorageReady(SplashActivity.this);
                    refreshAppInfo();
                    break;
                case MSG_OAID:
                    String str = "OAID：" + msg.obj;
                    // Example: if the SDK answers after 500 ms, that message saves the OAID and
                    // continues, and the empty message at 2000 ms finds the flag set and is
                    // dropped. If the SDK never answers, the delayed message has a null obj, so
                    // nothing is saved but startup still moves on.
                    if (!oaidReceived) {
                        oaidReceived = true;
                        if (msg.obj != null) {
                            AppPrefs.saveDeviceOaid(SplashActivity.this, msg.obj.toString());
                            String oaidText = "OAID：" + msg.obj;
                        }
                        continueAfterOaid();
                    }
                    break;
            }
        }
    };

    /**
     * Reached once per launch through the OAID gate, then hands control to requestAppSettings.
     */
    private void continueAfterOaid() {
        ActivityUtils.finishActivity(this, 5959);
        requestAppSettings();
    }

    /**
     * Writes the version code only when it differs from the saved one, then caches the screen size
     * in AppConfig. getVersionCode returns 0 if the package lookup fails.
     */
    private void refreshAppInfo() {
        int saved = SettingsStore.getInstance().getSavedVersionCode(this);
        if (saved != getVersionCode()) {
            SettingsStore.getInstance().saveVersionCode(this);
        }
        AppConfig.screenWidth = ToastUtil.getScreenWidth(context);
        AppConfig.screenHeight = ToastUtil.getScreenHeight(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it finishes without any startup work and
        // leaves the existing task as it was.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        context = this;
        BrowserApplication.appState = 0;
        setContentView(R.layout.activity_splash);
        // The one-time directory probe runs before the consent flow, so it happens on a first
        // launch even if the user then declines.
        checkStorageRoot();
        showPrivacyDialog();
    }

    /**
     * Filled by requestAppSettings from the package info and reused by applySettings when it
     * stores the review state; it stays empty if the lookup fails.
     */
    private String versionName = "";

    /**
     * Skips the network when the stored review state for this version is "1". Otherwise it sends
     * the settings request. Each outcome shown here, including an exception while building the
     * URL, ends in updatePermissionFlags.
     */
    private void requestAppSettings() {
        String packageName = getPackageName();
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String reviewState = ConfigPrefs.getReviewState(this, versionName);
        settingsActive = reviewState.equals("1");
        if (settingsActive) {
            updatePermissionFlags();
            return;
        }
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares none; that case lands in the catch
            // below, and startup continues without the request.
            String channel = appInfo.metaData.getString("UMENG_CHANNEL");
            // The location is asked for only while the stored run number is 0 or 1, so from 2 on
            // the parameter is left out. initApp increments that number later in the same launch.
            String url = SettingsStore.getInstance().getValidDomain()
                    + "/AppSettings.ashx?type=5&PackageName="
                    + packageName
                    + "&Version="
                    + versionName
                    + "&Channel="
                    + channel
                    + "&device="
                    + WebUtils.getDeviceId(this)
                    + (SettingsStore.getInstance().getAppRunNumber() <= 1 ? "&getlocation=1" : "") + ActivityUtils.getExtraParams(this);
            String useragent = WebUtils.getHuaweiUserAgent(this.context);
            // Encoded as UTF-8 because a user agent can hold spaces and other characters not
            // allowed in a query value.
            String encodedUserAgent = URLEncoder.encode(useragent, "UTF-8");
            String requestUrl = url + "&useragent=" + encodedUserAgent;
            // Success goes through applySettings and failure through onSettingsFailed; both reach
            // updatePermissionFlags.
            HttpClient2.requestWithFallback(this, requestUrl, settingsJson -> applySettings(settingsJson), error -> onSettingsFailed(error));
        } catch (Exception e) {
            e.printStackTrace();
            updatePermissionFlags();
        }
    }

    /**
     * Users who accepted the agreement before go straight to the settings request. Otherwise the
     * dialog decides: declining closes the splash, and agreeing starts the SDKs, records
     * acceptance and waits for the OAID.
     */
    private void showPrivacyDialog() {
        boolean isReadPrivate = AppPrefs.isPrivateStarted(this);
        if (isReadPrivate) {
            requestAppSettings();
            return;
        }
        AgreementLauncher.show(this, new AgreementLauncher.ReadStateHolder() {
            private void sendOaidMessage(String oaid) {
                Message message = handler.obtainMessage();
                message.obj = oaid;
                message.what = MSG_OAID;
                handler.sendMessage(message);
            }

            @Override
            public void onDisagree() {
                finish();
            }

            @Override
            public void onAgree() {
                BrowserApplication.getInstance().initSdks();
                AppPrefs.savePrivateStarted(SplashActivity.this, true);

                // Scheduled before asking for the OAID, so a slow or silent SDK can't stall the
                // splash.
                handler.sendEmptyMessageDelayed(MSG_OAID, 2000);
                UMConfigure.getOaid(SplashActivity.this, oaid -> sendOaidMessage(oaid));
            }
        });
    }

    /**
     * Missing keys fall back to the optInt defaults: blackdevice 0 (false), devicestatecode -1 and
     * state 0. The review state is stored only when state is 1, and location and scc only when
     * present. A parse failure skips all of this but still moves on.
     */
    private void applySettings(String json) {
        try {
            JSONObject settings = new JSONObject(json);
            AppPrefs.saveWyIsBlack(context, settings.optInt("blackdevice", 0) == 1);
            AppPrefs.saveDeviceStateCode(this, settings.optInt("devicestatecode", -1));
            settingsActive = settings.optInt("state", 0) == 1;
            if (settingsActive) {
                AppPrefs.saveReviewState(this, versionName);
            }

            if (settings.has("location")) {
                String city = settings.getString("location");
                ConfigPrefs.setCurrentCity(this, city);
            }
            if (settings.has("scc")) {
                String scc = settings.optString("scc");
                AppPrefs.savescc(context, scc);
            }
            updatePermissionFlags();
        } catch (Exception e) {
            e.printStackTrace();
            updatePermissionFlags();
        }
    }

    /**
     * The splash ad is shown only when a hit DAO exists and reports exactly three size values,
     * passed in order to showSplashAd; the browser then opens later, for example through
     * onAdFailed. A null DAO, a null or wrong-length array, or any exception opens the browser at
     * once. Example: a two-element array skips the ad.
     */
    private void loadAd() {
        try {
            HitDao hitDao;
            if ((hitDao = AdLoader.getHitDao(this)) != null) {
                int[] splashSize = hitDao.getSplashSize();
                if (splashSize != null && splashSize.length == 3) {
                    AdLoader.showSplashAd(this, splashSize[0], splashSize[1], splashSize[2], info -> onAdFailed(info));
                    return;
                }
                openBrowser();
            } else {
                openBrowser();
            }
        } catch (Exception e) {
            openBrowser();
        }
    }

    private void onAdFailed(String info) {
        openBrowser();
    }

    /**
     * With permission and an existing external files directory, setupStoragePaths runs twice:
     * first with false here, then with true inside MSG_NEXT. The public root from the second call
     * is what stays in the static path fields.
     */
    private void checkStoragePermission() {
        boolean hasPermission = ToastUtil.hasStoragePermission(this, PermissionRequest.STORAGE);
        ConfigPrefs.setManualStoragePermission(this, hasPermission);
        if (hasPermission && WebUtils.hasExternalFile(this)) {
            setupStoragePaths(false);
            DisplayUtils.prepareStorage(this);
            // Handled now, not queued: the init steps and the ad lookup after this need the new root.
            handler.handleMessage(handler.obtainMessage(MSG_NEXT));
        } else {
            setupStoragePaths(hasPermission);
            refreshAppInfo();
        }
    }

    private void onSettingsFailed(String error) {
        updatePermissionFlags();
    }

    /**
     * Stores 1 when a check passes and 2 when it fails, but only while the stored flag is still 0,
     * so the first recorded value sticks. Example: a phone flag of 2 stays 2 after permission is
     * granted. Storage differs: with permission held, 1 is also written when the package's data
     * directory exists, so 2 can become 1.
     */
    private void updatePermissionFlags() {
        if (ToastUtil.hasStoragePermission(this, PermissionRequest.PHONE)) {
            if (AppPrefs.getPhonePermission(this) == 0) {
                AppPrefs.savePhonePermission(this, 1);
            }
        } else if (AppPrefs.getPhonePermission(this) == 0) {
            AppPrefs.savePhonePermission(this, 2);
        }
        if (ToastUtil.hasStoragePermission(this, PermissionRequest.STORAGE)) {
            if (AppPrefs.getStoragePermission(this) == 0 || new File(AppConfig.dataDir + getPackageName()).exists()) {
                AppPrefs.saveStoragePermission(this, 1);
            }
        } else if (AppPrefs.getStoragePermission(this) == 0) {
            AppPrefs.saveStoragePermission(this, 2);
        }
        initApp();
    }

    /**
     * checkStoragePermission runs first so paths and databases are in place before AppInitializer,
     * the run counters, NovelMode and loadAd.
     */
    private void initApp() {
        checkStoragePermission();
        AppInitializer.init(context);
        // The counters rise once per completed startup; requestAppSettings has already read the
        // run number for this launch.
        SettingsStore.getInstance().incrementAppRunNumber();
        SettingsStore.getInstance().incrementAppNewRunNumber();
        SettingsStore.getInstance().incrementAppDefNumber();
        BrowserApplication.isFullscreen = ConfigPrefs.isFullscreen(this);
        ConfigPrefs.setLaunchFlag(this, false);
        updateLaunchCount();
        NovelMode.init(this);
        loadAd();
    }

    /**
     * Chooses the storage root and rebuilds the database helpers against it. With permission, the
     * root is the public Downloads directory when scoped storage is limited, or the external
     * storage root otherwise, and packageDir is the package name. Without permission, the root is
     * the app's external files directory and packageDir is the literal "packagename".
     */
    private void setupStoragePaths(boolean isGranted) {
        if (isGranted) {
            if (WebUtils.isScopedStorageLimited(this)) {
                DownloadPaths.rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                AppConfig.storageRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
            } else {
                DownloadPaths.rootDir = Environment.getExternalStorageDirectory() + File.separator;
                AppConfig.storageRoot = Environment.getExternalStorageDirectory() + File.separator;
            }
            AppConfig.packageDir = getPackageName();
        } else {
            DownloadPaths.rootDir = getExternalFilesDir("") + File.separator;
            AppConfig.storageRoot = getExternalFilesDir("") + File.separator;
            AppConfig.packageDir = "packagename";
        }

        // With root R and folder name F, tempImagePath is R + "temp.png", while cacheDir, dataDir
        // and DensityUtils.dataDir are each R + F + separator.
        AppConfig.tempImagePath = AppConfig.storageRoot + "temp.png";
        AppConfig.cacheDir = AppConfig.storageRoot + AppConfig.appFolderName + File.separator;
        AppConfig.dataDir = AppConfig.storageRoot + AppConfig.appFolderName + File.separator;
        DensityUtils.dataDir = AppConfig.storageRoot + AppConfig.appFolderName + File.separator;
        // Directory and database setup follow the path assignments, so any of them that read these
        // statics see the new root.
        DisplayUtils.initDirs(this);
        DatabaseHelper.prepareDbPath(this);
        DatabaseManager.init(new DatabaseHelper(this));
        NovelDbHelper.init(this);
        NovelDbManager.setHelper(new NovelDbHelper(this));
        DownloadDbHelper.prepareDbPath(this);
        DownloadDbManager.setController(new DownloadDbHelper(this));
        VideoDbManager.init(new VideoDbHelper(this));
        // Unlike the other helpers, this one is given the permission flag directly.
        HitDbManager.setHelper(HitDbHelper.create(this, isGranted));
    }


    /**
     * A stored run date of "0" means none is stored. A date on the same day as now adds one to the
     * count, and anything else resets it to 1. Example: 3 earlier today becomes 4, while 3 from
     * another day becomes 1. The date is saved in the form that isSameDay is given on the next
     * launch.
     */
    private void updateLaunchCount() {
        Date date = new Date();
        String runDateStr = ConfigPrefs.getRunDate(this);
        if (!runDateStr.equals("0") && DisplayUtils.isSameDay(date, runDateStr)) {
            ConfigPrefs.setRunNumNight(this, ConfigPrefs.getRunNumNight(this) + 1);
        } else {
            ConfigPrefs.setRunNumNight(this, 1);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ConfigPrefs.setRunDate(this, format.format(date));
    }

    private int getVersionCode() {
        String packageName = getPackageName();
        int version = 0;
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the current storage permission state, forwards a non-empty "url" extra to
     * BrowserActivity, marks the browser as opened, and finishes so the splash leaves the back
     * stack.
     */
    private void openBrowser() {
        ConfigPrefs.setHavePermission(this, ToastUtil.hasStoragePermission(SplashActivity.this, PermissionRequest.STORAGE));

        Intent intent = getIntent();
        Intent browserIntent = new Intent(this, BrowserActivity.class);
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(url)) {
                browserIntent.putExtra("url", url);
            }
        }
        AppConfig.browserOpened = true;
        startActivity(browserIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending MSG_OAID timeout, so continueAfterOaid can't run after the splash is
        // gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so the splash can't be left in the middle of startup; other
        // keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs only while the stored type is -1, so the choice is made once and kept.
     */
    private void checkStorageRoot() {
        if (AppPrefs.getAdapterAndroid11UserType(this) == -1) {
            //通过判断三个目录是否存在 来确定使用哪种目录  注意可能会有多种目录都存在,这种情况优先使用第一种
            String t1 = "存储根目录存在：" + WebUtils.hasExternalStorageFile(this);
            String t2 = "Download目录存在：" + WebUtils.hasDownloadFile(this);
            String t3 = "Android/Data目录存在：" + WebUtils.hasExternalFile(this);

            // 0 means none of the three directories exists. Example: with only Download and
            // Android/Data present, the type is 2.
            int type = 0;
            if (WebUtils.hasExternalStorageFile(this)) {
                type = 1;
            } else if (WebUtils.hasDownloadFile(this)) {
                type = 2;
            } else if (WebUtils.hasExternalFile(this)) {
                type = 3;
            }
            AppPrefs.saveAdapterAndroid11UserType(this, type);
            //如果都不存在,就判断是否可以在Download中创建数据库
            if (type == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //先创建数据库,然后创建并操作
                DatabaseHelper.prepareDownloadDbPath(this);
                DatabaseManager.init(new DatabaseHelper(this));
                DatabaseManager dbManager = DatabaseManager.getInstance();
                boolean result = dbManager.canOpen();
                if (!result) {
                    //判断下是不是可以新建数据库,如果不可以 就强制使用Download目录
                    AppPrefs.saveAdapterAndroid11UserType(this, 2);
                }
            }
        }
    }
}
