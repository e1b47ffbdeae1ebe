/*
 * Drives the browser screen for one activity, sitting between the tab manager, the browser
 * fragment callback and the background download and weather work. The constructor opens the
 * download and site databases, binds DownloadService, registers three broadcast receivers and
 * starts the weather lookup. Activity lifecycle calls then pause, resume and tear down the
 * selected tab's web view, the receivers and the service binding. Almost every UI action goes
 * through browserView, which setBrowserView must supply before any lifecycle or tab callback runs.
 * Downloads flow from the confirm dialog or broadcasts into the service through downloadBinder and
 * are recorded in downloadDb. A network receiver pauses and resumes them as Wi-Fi comes and goes,
 * and a main-thread Handler carries results from worker threads and network callbacks back to the
 * home fragment and the selected tab.
 */
package com.tormetra.ebrowser.core.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.NetUtilsLocal;
import com.tormetra.ebrowser.SetDefaultActivity;
import com.tormetra.ebrowser.FloatWindow;
import com.tormetra.ebrowser.ViewHelper;
import com.tormetra.ebrowser.callback.PageController;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.db.SiteDao;
import com.tormetra.ebrowser.entity.BookItem;
import com.tormetra.ebrowser.entity.PageState;
import com.tormetra.ebrowser.entity.ReadSetting;
import com.tormetra.ebrowser.entity.WeatherInfo;
import com.tormetra.ebrowser.fragment.HomeFragment;
import com.tormetra.ebrowser.fragment.WebFragment;
import com.tormetra.ebrowser.event.WebPageInfo;
import com.tormetra.ebrowser.page.PageLoadInfo;
import com.tormetra.ebrowser.page.PageLoadInfoImpl;
import com.tormetra.ebrowser.page.TipHelper;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.ControllerHolder;
import com.tormetra.ebrowser.utils.ExitHelper;
import com.tormetra.ebrowser.utils.FileChooser;
import com.tormetra.ebrowser.utils.HttpUtils;
import com.tormetra.ebrowser.utils.ImageDownloader;
import com.tormetra.ebrowser.utils.ServerConfigLoader;
import com.tormetra.ebrowser.utils.SignUtils;
import com.tormetra.ebrowser.utils.StorageUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.view.BottomMoreMenuBar;
import com.tormetra.ebrowser.view.BrowserWebView;
import com.tormetra.ebrowser.view.dialog.ActionSheetDialog;
import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;
import com.tormetra.ebrowser.yuedu.page.PageView;
import com.tormetra.ebrowser.yuedu.service.ReadAloudService;
import com.tormetra.publiccode.bean.chapter.ChapterEntity;
import com.tormetra.publiccode.entity.UrlEntity;
import com.tormetra.publiccode.interfaces.FindListener;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.noveltranscode.FictionBean;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.noveltranscode.NovelTranscoder;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.DensityUtils;
import com.tormetra.publiccode.util.PermissionRequest;
import com.tormetra.publiccode.util.SearchTracker;
import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.util.ZipUtils;
import com.tormetra.publiccode.view.BaseDialog;
import com.media.cache.VideoDownloadManager;
import com.media.cache.model.VideoTaskItem;
import com.tc.lib.core.DownloadService;
import com.tc.lib.entity.DownloadEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.adblockplus.libadblockplus.R;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import fileutil.io.core.copy.FileCopier;
import lib.download.data.db.DownloadDao;
import lib.download.data.db.DownloadDbHelper;
import lib.permission.ui.dialog.PermissionDialog;

/**
 * One instance implements all of these callback interfaces, so the same object is handed to
 * TabManager, PageLoadInfoImpl, TipHelper and ControllerHolder, and each of them calls back into
 * it.
 */
public class Controller implements BrowserCallback, TabController, FindListener, ActivityEventListener, PageController, EasyPermissions.PermissionCallbacks
{

    private final String TAG = "Controller";
    DecimalFormat sizeFormat = new DecimalFormat("#.00");
    private final Activity activity;
    private BrowserFragmentCallback browserView;
    private final TabManager tabManager;
    /**
     * Cached reference to the selected tab's web view. It is not kept in sync on tab switches;
     * onPause, onResume and onDestroy each read it again from the tab manager before using it.
     */
    private BrowserWebView webView;
    private final PageLoadInfo pageLoadInfo;
    /**
     * Stays null until downloadConnection's onServiceConnected assigns it. The network and media
     * receivers check it for null before pausing or starting downloads; the other callers reach it
     * inside try blocks.
     */
    private DownloadService.DownloadBinder downloadBinder;
    int kiloByte = 1024;
    /**
     * Computed when the field is initialized, and depends on kiloByte being declared first so that
     * it sees 1024 rather than 0: 1024 * 1024 = 1048576.
     */
    int megaByte = kiloByte * kiloByte;
    /**
     * Built lazily by getSiteList and rebuilt by reloadSiteList. Its last element is always the
     * synthetic add-site entry that loadSiteList appends.
     */
    private List<BookItem> siteList;
    /**
     * May stay null when DatabaseManager has no open database; every use checks it, and
     * loadSiteList and onStart try to open it again.
     */
    private SiteDao siteDb;
    /**
     * Together with fileAlreadyListed, decides whether a file-name match in the download list
     * brings up the already-downloaded prompt. It is reset to false every time that prompt is
     * shown.
     */
    private boolean skipConfirmFlag = false;
    /**
     * Its showing state backs isDownloadDialogShowing, which blocks a second download dialog and
     * suppresses showControllerAndBottomBar while it is open.
     */
    private BaseDialog downloadDialog;
    private DownloadDao downloadDb;
    /**
     * Install sheet built by showInstallDialog; both of its buttons dismiss it and set this back
     * to null.
     */
    private BaseDialog previewDialog;
    /**
     * Replaced on every successful parseWeather. Message 1001 and getWeather read it, so it can be
     * null before the first weather result arrives.
     */
    private WeatherInfo weatherInfo;
    /**
     * The reading PageView most recently created by attachPageView. getPageView falls back to it
     * when the tab container has no child.
     */
    private PageView pageView;
    /**
     * Holds the newest connectivity intent. Each broadcast overwrites it while a delivery is still
     * queued, so only the latest one is handled.
     */
    private Intent pendingIntent;

    /**
     * Serves as a permission request code and also as the filetype extra in the local broadcast
     * that the handler sends for the two lifeform message codes.
     */
    private final int storagePermissionCode = 5002;
    /**
     * Used as a permission request code, as an activity request code that reloads the tab from
     * cache, and as a handler message sent after native library installation.
     */
    private final int lifeformCode = 5003;
    /**
     * Used only as a handler message code; it triggers the same local broadcast as lifeformCode
     * after the adblock rules have been unpacked.
     */
    private final int lifeformAltCode = 5005;
    /**
     * As a permission request code it is also forwarded to EasyPermissions, which can lead to
     * onPermissionsGranted. As a handler message it reloads the selected tab for new adblock
     * rules.
     */
    private final int refreshCode = 5004;
    /**
     * Set by the collection broadcast and consumed once in onResume, which hides the ad tip and
     * clears it.
     */
    private boolean needsRefresh = false;

    /**
     * browserView is still null while the constructor runs, because setBrowserView is called
     * afterwards. Applying the saved theme is therefore deferred until the decor view and then the
     * handler have run their queued work.
     */
    private final Runnable deferredInit = new Runnable()
    {

        @Override
        public void run()
        {
            browserView.applySavedTheme();
        }

    };

    /**
     * broadcast到此处接收
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {

        // The actions handled here must match the filter built in registerReceivers. The filter
        // builds the quitFull and HideTitlBar actions from the runtime package name, while the
        // case labels spell the package out in full, so those two actions only match when the
        // package name is exactly that prefix.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A broadcast without an action cannot match any case and is ignored before the
            // switch.
            if (action == null || action.isEmpty())
            {
                return;
            }
            switch (action)
            {
                case "collection_ebrowser":
                    // Only records the event here; the ad tip is hidden on the next onResume.
                    needsRefresh = true;
                    break;
                case "com.tormetra.label.refresh_ebrowser":
                    // Refreshes the labels on every tab's home page first, then the header of the
                    // current tab's home fragment. Home fragments are looked up by the tag "home"
                    // plus the tab's hashCode.
                    refreshHomeLabels();
                    HomeFragment homeFragment = (HomeFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("home" + getCurrentTab().hashCode());
                    if (homeFragment != null)
                    {
                        homeFragment.refreshHeader();
                    }
                    break;
                case "download_file_redownload_fast":
                    // Sent by the second action of the already-downloaded sheet. Type 1 makes
                    // startDownload save the entity to the database and broadcast refresh type 3.
                    DownloadEntity entity = (DownloadEntity) intent.getSerializableExtra("downloadEntity");
                    startDownload(entity, Boolean.TRUE, 1);
                    break;
                // Enters fullscreen reading state: hides page progress, system bars, overlay and
                // keyboard, and sets the application-wide isTestBuild flag.
                case "com.tormetra.ebrowser.quitFull":
                    browserView.hidePageProgress();
                    browserView.setFullscreenFlags(true);
                    ViewHelper.hideSystemUi(activity);
                    browserView.hideOverlay();
                    BrowserApplication.isTestBuild = true;
                    browserView.hideKeyboardFor(null);
                    break;
                case "com.tormetra.ebrowser.HideTitlBar":
                    browserView.hideTitlePanel();
                    break;
                case "com.popapk.update":
                    // This branch needs the download database, so it returns without creating the
                    // task when downloadDb could not be opened.
                    if (downloadDb == null)
                    {
                        return;
                    }
                    String originalUrl = intent.getStringExtra("url");
                    DownloadEntity resumeDownloadEntity = new DownloadEntity(originalUrl);
                    ToastUtil.showDelayedToast(activity, "下载任务已创建，将在接入WIFI后下载", 3000L);
                    Boolean isWifi = ToastUtil.isNetworkConnected(activity);
                    // The file name is everything after the last slash: a URL ending in
                    // "/files/app.apk" gives "app.apk". A URL without a slash yields the whole
                    // string, since lastIndexOf returns -1 and the start index becomes 0.
                    String fileName = originalUrl.substring(originalUrl.lastIndexOf("/") + 1);
                    resumeDownloadEntity.FileName = fileName;
                    if (isWifi != null)
                    {
                        resumeDownloadEntity.connectType = 1;
                    }
                    // The task is only saved, not started; resumeDownloads or the network receiver
                    // starts it later, once Wi-Fi is reported.
                    downloadDb.save(resumeDownloadEntity);
                    ConfigPrefs.setShowDownloadNotice(activity, true);
                    browserView.showOverlay();
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * All field initializers, including handler, networkReceiver and downloadConnection that are
     * declared further down, have already run before this body, so they are non-null here. The
     * only thing not yet available is browserView.
     */
    public Controller(Activity activity)
    {
        this.activity = activity;
        // downloadDb stays null when the helper returns no database; later users either check for
        // null or try to open it again.
        SQLiteDatabase db = DownloadDbHelper.getInstance(activity).getDatabase();
        if (db != null)
        {
            downloadDb = new DownloadDao(db, BrowserApplication.getInstance());
        }
        ImageDownloader.setDownloadDb(downloadDb);
        // tabManager must exist before PageLoadInfoImpl, which receives it.
        tabManager = new TabManager(this);
        pageLoadInfo = new PageLoadInfoImpl(activity, this, tabManager);
        TipHelper.showTip(this, activity);
        Intent downloadBind = new Intent(BrowserApplication.getInstance(), DownloadService.class);
        // Binding is asynchronous. downloadBinder is only set later in onServiceConnected, which
        // then calls resumeDownloads.
        activity.bindService(downloadBind, downloadConnection, Context.BIND_AUTO_CREATE);
        registerReceivers(activity);
        // View.post runs once the decor view is attached; the inner post then queues deferredInit
        // behind whatever the handler already holds.
        activity.getWindow().getDecorView().post(new Runnable()
        {

            @Override
            public void run()
            {
                handler.post(deferredInit);

            }

        });
        refreshWeather();

        SQLiteDatabase siteDatabase = DatabaseManager.getInstance().getDatabase();
        if (siteDatabase != null)
        {
            siteDb = new SiteDao(siteDatabase, BrowserApplication.getInstance());
        }
        // Depends on AppConfig.screenWidth having been set earlier; if it is still 0 the computed
        // height is not positive and the stored sizes stay unchanged.
        computeVideoSize();
        ControllerHolder.getInstance().register(this);
        NovelTranscoder.init(activity);
    }

    // 按屏幕宽度计算 16:9 的视频尺寸
    private void computeVideoSize()
    {
        // Leaves 30dp of horizontal margin. For example, a 1080px screen at 3x density gives 1080
        // - 90 = 990 wide and 990 * 9 / 16 = 556 high, with integer division dropping the .875.
        int videoWidth = AppConfig.screenWidth - ToastUtil.dpToPx(30);
        int videoHeight = videoWidth * 9 / 16;
        // Guards against a screen width that is unknown or narrower than the margin, which would
        // give a zero or negative height.
        if (videoHeight > 0)
        {
            AppConfig.videoHeight = videoHeight;
            AppConfig.videoWidth = videoWidth;
        }
    }

    // 在新的标签页中打开网址
    private void openUrlInNewTab(final String url)
    {

        tabManager.createTabWithUrl(url);

    }

    private void refreshWeather()
    {
        // The stored city is either one name or "area,city", which is split below.
        String cityName = ConfigPrefs.getCurrentCity(activity);
        //读取缓存数据
        if (System.currentTimeMillis() < ConfigPrefs.getWeatherTime(activity))
        {
            String oldData = ConfigPrefs.getStringPref(activity, "weather_json");
            parseWeather(oldData);
        }
        else
        {
            if (!cityName.isEmpty())
            {
                String apiUrl = SettingsStore.getInstance().getValidDomain() + "/AppSettings.ashx?type=19";
                String requestUrl;
                // With "East,Metro" the request gets city=Metro and area=East, and "East" becomes
                // the name that appendCurrentArea shows.
                if (cityName.contains(","))
                {
                    String[] cities = cityName.split(",");
                    requestUrl = apiUrl + "&city=" + cities[1] + "&area=" + cities[0];
                    cityName = cities[0];
                }
                else
                {
                    requestUrl = apiUrl + "&city=" + cityName;
                }
                fetchWeather(requestUrl, cityName, false);
                // Also starts the city lookup chain: requestCityFromNetease, then
                // requestCityFromSohu, then loadCityWeather. Any non-empty result along the way
                // ends in saveWeatherJson.
                requestCityFromNetease();
            }
            else
            {
                // With no stored city, the server picks the location. loadSites true makes
                // handleWeatherResponse also pass the response to saveWeatherJson.
                String requestUrl = SettingsStore.getInstance().getValidDomain() + "/AppSettings.ashx?type=19";
                fetchWeather(requestUrl, "", true);
            }
        }

    }

    @Override
    public Activity getActivity()
    {
        return activity;
    }

    /**
     * Failure callback of the second city lookup; the url argument is ignored and the server's own
     * city weather endpoint is used instead.
     */
    private void fallbackCityWeather(String url)
    {
        loadCityWeather();
    }

    /**
     * Every activity result is routed through this one method. The branches are independent
     * checks, but they share one outer try, so an exception in an early branch skips all later
     * ones.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
    {
        try
        {
            Tab tab = getCurrentTab();
            // A cancelled chooser must still be answered: a WebView file callback that never
            // receives a value blocks later file inputs on the page, so both callbacks get null.
            if (requestCode == Tab.FILE_CHOOSER_CODE && resultCode != Activity.RESULT_OK)
            {

                if (tab.getFileCallback() != null)
                {
                    tab.getFileCallback().onReceiveValue(null);
                }

                if (tab.getFilePathCallback() != null)
                {
                    tab.getFilePathCallback().onReceiveValue(null);
                }

            }
            else if (requestCode == Tab.FILE_CHOOSER_CODE)
            {
                ValueCallback<Uri[]> filePathCallback = tab.getFilePathCallback();
                ValueCallback<Uri> fileCallback = tab.getFileCallback();
                final Intent captureIntent = tab.getCaptureIntent();
                final String capturePath = tab.getCapturePath();
                try
                {
                    // Before Lollipop the page uses the single-Uri callback. FileChooser resolves
                    // a path from the capture intent or the result, and it is delivered only if
                    // that file exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {

                        if (fileCallback != null)
                        {
                            String results = FileChooser
                                    .getFilePath(activity, captureIntent, intent);

                            if (!TextUtils.isEmpty(results) && new File(results).exists())
                            {
                                fileCallback.onReceiveValue(Uri
                                        .fromFile(new File(results)));
                            }
                        }

                    }
                    else
                    {
                        if (filePathCallback != null)
                        {
                            // An empty capturePath means no camera capture was prepared, so the
                            // picked content's data string is used. Otherwise the file written at
                            // capturePath is returned.
                            if (TextUtils.isEmpty(capturePath))
                            {
                                if (intent != null)
                                {
                                    String dataString = intent.getDataString();
                                    if (dataString != null)
                                    {
                                        filePathCallback.onReceiveValue(new Uri[]{Uri.parse(dataString)});
                                    }
                                }
                            }
                            else
                            {
                                Uri data = Uri.fromFile(new File(capturePath));
                                filePathCallback.onReceiveValue(new Uri[]{data});
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // Any failure while resolving the result still releases the chooser, with an
                    // empty array.
                    filePathCallback.onReceiveValue(new Uri[0]);
                }
            }

            // Reapplies the stored font size to every open tab, not only the selected one.
            if (requestCode == 88 && resultCode == 89)
            {
                int textSizeStatus = ConfigPrefs.getFontSize(activity);
                for (int i = 0; i < tabManager.getTabCount(); i++)
                {
                    tabManager.getTab(i).setTextSize(textSizeStatus);
                }
            }

            if (requestCode == 1070 && resultCode == 1070)
            {
                browserView.hideAdTip();
                browserView.updateUserInfo();
            }

            // 扫码返回
            if (requestCode == 0 && resultCode == 90)
            {
                // The result extra is read only when an intent came back; a missing or empty value
                // shows the invalid-code toast.
                String scanResult = "";
                if (intent != null)
                {
                    scanResult = intent.getStringExtra("result");
                }
                if (scanResult == null || "".equals(scanResult))
                {
                    Toast.makeText(activity, "二维码无效", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // In novel mode the scanned text is treated as a chapter link, with an empty
                    // title, after stopping the current reading. Otherwise it is loaded into the
                    // current tab.
                    if (NovelMode.enabled)
                    {
                        ChapterEntity chapterEntity = new ChapterEntity();
                        chapterEntity.setLink(scanResult);
                        chapterEntity.setTitle("");
                        tabManager.getSelectedTab().getFragment().stopAndExit();
                        tabManager.getSelectedTab().getFragment().jumpToChapter(chapterEntity);
                    }
                    else
                    {
                        openUrlInTab(tab, scanResult);
                    }

                }
            }


            if (resultCode == 200 && requestCode == 100)
            {
                getCurrentTab().showPermissionDialog();
            }

            // The city picker returns city and district. The district becomes the display name
            // unless it is empty: city "Metro" with district "" shows "Metro".
            if (requestCode == 110 && resultCode == Activity.RESULT_OK && intent.getExtras() != null)
            {
                String city = intent.getStringExtra("city");
                String district = intent.getStringExtra("district");
                String apiUrl = SettingsStore.getInstance().getValidDomain() + "/AppSettings.ashx?type=19";
                String requestUrl = apiUrl + "&city=" + city + "&area=" + district;
                String areaName = !district.isEmpty() ? district : city;
                fetchWeather(requestUrl, areaName, false);
            }

            // storagePermissionCode and lifeformCode are exclusive here, unlike the earlier
            // checks, which can all match the same result.
            if (requestCode == storagePermissionCode)
            {
                if (ToastUtil.hasStoragePermission(activity, PermissionRequest.STORAGE))
                {
                    browserView.stopTitleProgress();
                }

            }
            else if (requestCode == lifeformCode)
            {
                tab.reloadFromCache();
            }

            // Switches the current video player to fullscreen only when a player exists and
            // WebUtils reports location as enabled.
            if (requestCode == 6009)
            {
                MyJzvdStd videoPlayer = browserView.getVideoPlayer();
                if (videoPlayer != null && WebUtils.isLocationEnabled(activity))
                {
                    videoPlayer.toggleFullscreen(1, true);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate()
    {
        // The feedback check runs only when the fullscreen preference is set; it works on its own
        // thread.
        if (ConfigPrefs.isFullscreen(activity))
        {
            checkFeedback();
        }
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // pauseTimers affects every WebView in the process, so the timers paused in onPause
            // are resumed here before the activity goes away.
            webView = tabManager.getSelectedTab().webView;
            if (webView != null)
            {
                webView.onResume();
                webView.resumeTimers();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Must undo exactly what the constructor and registerReceivers set up. Unregistering a
        // receiver that was never registered throws IllegalArgumentException, and the later steps
        // would then not run.
        activity.unbindService(downloadConnection);
        activity.unregisterReceiver(actionReceiver);
        activity.unregisterReceiver(mediaReceiver);
        activity.unregisterReceiver(networkReceiver);
        browserView.detachTab(tabManager.getSelectedTab());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Never consumes touch events; the activity's normal dispatch goes on.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While a book is open and read-aloud is not running, the volume keys turn pages: up sends
        // 1 and down sends 0, the same values previousPage and nextPage use. Returning true stops
        // the system volume change.
        if (NovelMode.enabled && !ReadAloudService.isRunning)
        {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                onVolumeKey(1);
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            {
                onVolumeKey(0);
                return true;
            }
        }
        return browserView.handleKeyDown(keyCode, event);
    }

    @Override
    public void onPause()
    {
        try
        {
            // Pauses the selected tab's page and the process-wide WebView timers; onResume undoes
            // both.
            webView = tabManager.getSelectedTab().webView;
            if (webView != null)
            {
                webView.onPause();
                webView.pauseTimers();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        browserView.onPause();
        ViewHelper.hideSystemUi(activity);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms)
    {
        // Setting the expiry to 0 makes the cache check in refreshWeather fail, and clearing the
        // city sends it down the no-city branch, so a fresh server-located weather request goes
        // out. This runs after EasyPermissions reports a grant for refreshCode.
        ConfigPrefs.setWeatherTime(activity, 0L);
        ConfigPrefs.setCurrentCity(activity, "");
        reloadWeather();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms)
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // storagePermissionCode goes to the browser fragment, and the other two codes go to the
        // current tab. Only refreshCode is also handed to EasyPermissions, which can then call
        // onPermissionsGranted or onPermissionsDenied.
        switch (requestCode)
        {
            case storagePermissionCode:
                browserView.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case lifeformCode:
            case refreshCode:
                getCurrentTab().onRequestPermissionsResult(requestCode, permissions, grantResults);
                if (requestCode == refreshCode)
                {
                    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume()
    {
        try
        {
            webView = tabManager.getSelectedTab().webView;
            if (webView != null)
            {
                // The page is resumed unless the tab is both in video fullscreen and playing, so
                // fullscreen playback is left as it is. Timers are always resumed.
                if (!getCurrentTab().isVideoFullscreen() || !getCurrentTab().isPlayingVideo())
                {
                    webView.onResume();
                }

                webView.resumeTimers();
                // The user-agent mode is read again from preferences on every resume, so a change
                // made on another screen takes effect here.
                tabManager.getSelectedTab().setUserAgentMode(ConfigPrefs.getUaStatus(activity));
            }

        }
        catch (Exception e)
        {
        }
        if (needsRefresh)
        {
            browserView.hideAdTip();
            needsRefresh = false;
        }
        browserView.onResume();
        updateSearchEngineLabel();
        try
        {
            // The return-tracking, long-pause and block-list steps below run only when the
            // application state equals 2.
            if (BrowserApplication.appState == 2)
            {
                if (AppPrefs.isPrivateStarted(activity))
                {
                    HttpClient2.sendRequest(activity, SearchTracker.buildUrl(activity, "return"));
                }
                final long pauseTime = ConfigPrefs.getPauseTime(getActivity());
                // The interval preference is in minutes, hence * 60000: an interval of 5 means the
                // app must have been paused for more than 300000 ms. A stored pause time of 0
                // never qualifies.
                if (pauseTime > 0L && System.currentTimeMillis() - pauseTime > AppPrefs.getSplash2Interval(activity) * 60000)
                {

                    ConfigPrefs.resetPauseTime(getActivity());
                    showPermissionDialog();
                    try
                    {
                        if (!getCurrentTab().isVideoFullscreen())
                        {
                            getCurrentTab().showPermissionDialog();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Saves the hashCode strings of every tab except the current one.
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < tabManager.getTabCount(); i++)
                    {
                        String hashCode = "" + tabManager.getTab(i).hashCode();
                        String currentHashCode = "" + getCurrentTab().hashCode();
                        if (!currentHashCode.equals(hashCode))
                        {
                            list.add(hashCode);
                        }
                    }
                    ConfigPrefs.saveHashCodeList(getActivity(), list);
                    ToastUtil.setStatusBarLight(activity);
                }

                // The block-list timestamp is stored in seconds, hence * 1000. The list is fetched
                // again when it is older than 21600000 ms, which is 6 hours; a stored 0 always
                // qualifies.
                long timestamp = System.currentTimeMillis() - AppPrefs.getBlockUrlTimestamp(activity) * 1000L;

                if (timestamp > 21600000L)
                {

                    requestBlockUrlList();
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    @Override
    public void showExitDialog(Tab tab)
    {
        browserView.showExitDialog();
    }

    @Override
    public void updateFindState(boolean isFull, final String url)
    {
        browserView.updateFindState(isFull, url);
    }

    /**
     * Tab restoration in handleLaunchIntent only happens when no tab is selected, so for a running
     * activity a new intent mostly just refreshes the title.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
        handleLaunchIntent(intent);
    }

    @Override
    public void onProgressChanged(Tab tab, int progress)
    {
        // The progress value is ignored; the tab's UI is refreshed with isFirst false on every
        // change.
        browserView.onTabUpdated(tab, false);
    }

    @Override
    public void playVideo(Bundle outState)
    {
        browserView.playVideo(outState);
    }

    @Override
    public void switchHomeToList()
    {
        HomeFragment homeFragment = (HomeFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("home" + getCurrentTab().hashCode());
        if (homeFragment != null)
        {
            homeFragment.switchToList();
        }
    }

    /**
     * Receives the coalesced connectivity intent from dispatchIntent or deliverIntent.
     */
    interface IntentCallback
    {

        void deliver(Intent intent);
    }

    /**
     * Builds the home-page shortcut list. Sites come from the site database, or from the built-in
     * defaults when it has none, and a trailing add-site entry is always appended.
     */
    private void loadSiteList()
    {

        siteList = new ArrayList<>();

        // The database may have been unavailable when the constructor ran, so opening it is tried
        // again here.
        if (siteDb == null)
        {
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            if (db != null)
            {
                siteDb = new SiteDao(db, BrowserApplication.getInstance());
            }
        }
        if (siteDb == null)
        {
            return;
        }
        ArrayList<ReadSetting> settingList = siteDb.getAll();
        // An empty table means nothing has been stored yet; the position2version preference is
        // cleared and the built-in set below is used.
        if (settingList.size() == 0)
        {
            ConfigPrefs.putStringValue(activity, "position2version", "");
            // Parallel arrays: index i of each array describes one site, and the title array
            // decides how many sites there are.
            String siteConfigJson = "{\"siteid\":[\"260\", \"265\", \"601\", \"9\", \"636\", \"604\", \"504\"],\"url\":[\"https://m.baidu.com/s?from=YOUR_FROM_ID\", \"https://wap.sogou.com/\", \"https://top.baidu.com/board?tab=novel\", \"https://m.baidu.com/s?from=YOUR_FROM_ID&word=%E5%A4%A9%E6%B0%94\", \"http://sites.example/newwebsites.aspx\", \"https://cpu.baidu.com/1001/YOUR_APP_ID?scid=YOUR_SCID\", \"https://ai.m.taobao.com/index.html?pid=YOUR_PID\"],\"title\":[\"百度\", \"搜狗\", \"小说\", \"天气\", \"网址大全\", \"头条新闻\", \"淘宝官网\"],\"key\":[\"baidu\", \"xiaoshuo\", \"xinwen\", \"youxi\", \"taobao\", \"caipiao\", \"tongcheng\"],\"img\":[\"http://img.example/System/res/gamemain/141/20180919200659_4228.png\", \"http://img.example/System/res/gamemain/141/20180919175232_5820.png\", \"http://img.example/System/res/gamemain/141/20181107124129_3721.png\", \"http://cdn.example/hwz/images/upload/0a6b6409-7d73-4d77-b558-74336c49f93f.png\", \"http://img.example/System/res/gamemain/141/20180919202130_1999.png\", \"http://img.example/System/res/gamemain/141/20181107124214_6247.png\", \"http://img.example/System/res/gamemain/141/20181107123716_19690.png\"]}";
            settingList.addAll(parseSites(siteConfigJson));
        }

        String siteid = "";
        StringBuilder siteidbuilder = new StringBuilder();
        for (int i = 0; i < settingList.size(); i++)
        {
            BookItem item = new BookItem();
            // Field mapping from ReadSetting to BookItem: summary (a tag color) goes to
            // lastChapter, key to status, value to cover, min to author, label to title, and hint
            // (the site URL) to summary.
            item.setLastChapter(settingList.get(i).getSummary());
            if (settingList.get(i).getKey() != null)
                item.setStatus(settingList.get(i).getKey());
            if (settingList.get(i).getValue() != null)
            {
                item.setCover(settingList.get(i).getValue());
            }
            // A min of 0 means the entry has no site id, so it gets no author and is left out of
            // the id list.
            if (settingList.get(i).getMin() != 0)
            {
                item.setAuthor(String.valueOf(settingList.get(i).getMin()));
                siteidbuilder.append(settingList.get(i).getMin() + ",");
            }

            item.setTitle(settingList.get(i).getLabel());
            item.setSummary(settingList.get(i).getHint());
            siteList.add(item);
        }

        BookItem item = new BookItem();
        // Every id is followed by a comma, so ids 3 and 7 give "3,7," with a trailing comma in the
        // add-site URL.
        siteid = siteidbuilder.toString();
        String url = SettingsStore.getInstance().getValidDomain() + "/site.aspx?siteid=" + siteid;
        item.setTitle("");
        // The add-site entry is recognised by its "addweburl" status and carries a fixed color and
        // the add-site page URL.
        item.setStatus("addweburl");
        item.setLastChapter("#4bb466");
        item.setSummary(url);
        siteList.add(item);
    }

    /**
     * The title array drives the loop, and optString gives "" for shorter arrays. A missing title
     * array, or a site id that is not a number (including "" from optString), throws; that
     * exception is caught and the sites parsed so far are returned.
     */
    private List<ReadSetting> parseSites(String responseString)
    {
        List<ReadSetting> list = new ArrayList<>();
        try
        {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray titleArray = jsonObject.optJSONArray("title");
            JSONArray urlArray = jsonObject.optJSONArray("url");
            JSONArray imgArray = jsonObject.optJSONArray("img");
            JSONArray keyArray = jsonObject.optJSONArray("key");
            JSONArray siteIdArray = jsonObject.optJSONArray("siteid");
            for (int i = 0; i < titleArray.length(); i++)
            {
                ReadSetting model = new ReadSetting();
                model.setHint(urlArray.optString(i));
                model.setLabel(titleArray.optString(i));
                // The image URL goes into key and the key name into value; loadSiteList relies on
                // this order when it copies them to status and cover.
                model.setKey(imgArray.optString(i));
                model.setValue(keyArray.optString(i));
                // Colors cycle through six tag colors: the eighth site, i = 7, gets color index 1.
                int summaryIndex = i % 6;
                model.setSummary(BrowserApplication.tagColors[summaryIndex]);
                String siteId = siteIdArray.optString(i);
                if (siteId != null)
                {
                    model.setStep(Integer.parseInt(siteId));
                    model.setMin(Integer.parseInt(siteId));
                }
                list.add(model);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return list;

    }

    private void registerReceivers(Context context)
    {
        // Two of the actions use the runtime package name as their prefix, and the category is
        // added so that intents marked with the default category still match.
        IntentFilter packageFilter = new IntentFilter(context.getPackageName() + ".quitFull");
        packageFilter.addAction("collection_ebrowser");
        packageFilter.addAction("com.tormetra.label.refresh_ebrowser");
        packageFilter.addAction("download_file_redownload_fast");
        packageFilter.addAction(context.getPackageName() + ".HideTitlBar");
        packageFilter.addAction("com.popapk.update");
        packageFilter.addCategory("android.intent.category.DEFAULT");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions to actionReceiver.
        ContextCompat.registerReceiver(activity, actionReceiver, packageFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(networkReceiver, networkFilter);
        IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        storageFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        storageFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file URI, so the filter needs the file scheme or none of these
        // actions would match.
        storageFilter.addDataScheme("file");

        // Created here rather than at declaration, so it is non-null before onDestroy unregisters
        // it.
        mediaReceiver = new MediaReceiver();
        activity.registerReceiver(mediaReceiver, storageFilter);
    }

    /**
     * Tracks storage availability. Mount or scanner events set versionCount to 100. Removal events
     * set it to 0, set the storage state to 2 and, when the storage directory is the default app
     * directory, pause the downloads the DAO returns for status 3.
     */
    class MediaReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)
                    || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
            {
                BrowserApplication.versionCount = 100.0F;
            }
            else if (Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                    || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action))
            {
                BrowserApplication.versionCount = 0.0F;
                ConfigPrefs.setStorageState(activity, 2);
                // The check compares against the same default path that is assigned again at the
                // end of the branch.
                if (AppConfig.storageDir.equals(AppConfig.rootDir + AppConfig.appDir + File.separator))
                {
                    if (downloadDb == null)
                    {
                        SQLiteDatabase db = DownloadDbHelper.getInstance(activity).getDatabase();
                        if (db != null)
                        {
                            downloadDb = new DownloadDao(db, activity);
                        }
                    }
                    if (downloadDb == null)
                    {
                        return;
                    }
                    ArrayList<DownloadEntity> list = downloadDb.getDownloads(3);
                    for (DownloadEntity entity : list)
                    {
                        if (downloadBinder != null)
                        {
                            // Each running download is paused in the service and marked as paused
                            // in the database with the Wi-Fi flag TRUE; this is skipped when the
                            // service is not bound.
                            downloadBinder.getService().pause(entity, activity);
                            downloadDb.updateDownload(2, entity.Url, Boolean.TRUE);
                        }
                    }
                    AppConfig.storageDir = AppConfig.rootDir + AppConfig.appDir + File.separator;
                }
            }

        }

    }

    private MediaReceiver mediaReceiver;

    /**
     * Opens the first tabs when the activity has none: it restores the tab list saved by
     * saveTabUrls if that is allowed and consistent, and otherwise opens one new tab. The intent's
     * url extra or data is then loaded into the selected tab.
     */
    private void handleLaunchIntent(Intent intent)
    {
        if (tabManager.getSelectedIndex() == -1)
        {
            if (ConfigPrefs.getWebUrlsCount(activity) == 0 && ConfigPrefs.getRestoreWebView(activity))
            {
                // saveTabUrls writes "^a^b", so the leading separator is dropped before splitting
                // on "^", giving ["a", "b"].
                String urlString = ConfigPrefs.getWebUrls(activity).substring(1);
                String[] urlArray = urlString.split("\\^");
                // Restores only when saving marked the list as restorable and its length equals
                // the saved tab count; otherwise a single new tab is opened.
                if (ConfigPrefs.getCanRestore(activity) && urlArray.length == ConfigPrefs.getTabCount(activity))
                {
                    for (int i = 0; i < urlArray.length; i++)
                    {
                        String url = urlArray[i];
                        // the tab at the restore tag is selected, the last one when fewer were saved
                        if (Math.min(ConfigPrefs.getRestoreTag(activity), urlArray.length - 1) == i)
                        {
                            ConfigPrefs.setDownloadPosition(activity, i);
                            Tab tab = openNewTab();
                            if (url != null && !url.equals("null") && !url.equals("") && !url.startsWith("file://"))
                            {
                                tab.loadUrl(url);
                            }
                        }
                        else
                        {
                            if (url != null && !url.equals("null") && !url.equals(""))
                            {
                                openUrlInNewTab(url);
                            }
                        }
                    }
                    ConfigPrefs.setTabCount(activity, urlArray.length);
                }
                else
                {
                    openNewTab();
                    ConfigPrefs.setDownloadPosition(activity, 0);
                    ConfigPrefs.setTabCount(activity, 1);
                }
            }
            else
            {
                openNewTab();
                ConfigPrefs.setDownloadPosition(activity, 0);
                ConfigPrefs.setTabCount(activity, 1);
            }
            if (intent != null)
            {
                // The url extra takes priority over the intent data. A push-news marker in it is
                // acknowledged to the server before loading.
                String url = intent.getStringExtra("url");
                if (url != null)
                {
                    handlePushNews(url);
                    getTabManager().getSelectedTab().loadUrlWithHeaders(url, null);
                }
                else
                {
                    final String dataString = intent.getDataString();
                    if (dataString != null)
                    {
                        getTabManager().getSelectedTab().loadUrlWithHeaders(dataString, null);
                    }
                }
            }
        }
        // The saved list is used at most once per save; saveTabUrls sets this flag back to true.
        ConfigPrefs.setCanRestore(activity, false);

        // Sets one of two fixed titles depending on whether the search URL contains the first
        // engine's domain.
        if (SettingsStore.getInstance().getSearchUrl(activity).contains("baidu.com"))
        {
            browserView.setTitle("百度");
        }
        else
        {
            browserView.setTitle("搜狗");
        }
    }

    /**
     * Failure callback of the first city lookup; it moves on to the second lookup and ignores the
     * url argument.
     */
    private void fallbackCityLookup(String url)
    {
        requestCityFromSohu();
    }

    /**
     * Runs on the worker thread started by updateAdblockRules, so the blocking download and the
     * sleeps do not touch the UI thread. Success unpacks the rules next to the zip and records the
     * download time.
     */
    private void downloadAdblockRules(String adblockDirectory, Context context)
    {
        if (activity == null)
        {
            return;
        }

        boolean success = false;
        int count = 0;
        // 最多尝试 3 次，均走 https
        while (!success && count < 3)
        {
            String adblockUrl = "https://" + "rules.example" + "/abprules.zip";
            String adblockFilePath = adblockDirectory + "/abprules.zip";

            File file = new File(adblockFilePath);

            // An old partial zip is removed so that each attempt writes a fresh file.
            if (file.exists())
            {
                file.delete();
            }
            try
            {
                // 开始下载
                try (InputStream isForZipFile = new URL(adblockUrl).openConnection().getInputStream();
                     OutputStream outputStreamForZipFile = new FileOutputStream(adblockFilePath))
                {
                    // Copies the stream in 1 KiB chunks; try-with-resources closes both streams
                    // even when an attempt fails.
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = isForZipFile.read(bytes)) != -1)
                    {
                        outputStreamForZipFile.write(bytes, 0, length);
                    }
                }


                ZipUtils.unzip(file, adblockDirectory + "/", null);
                // The zip is deleted once it has been unpacked; only the extracted files stay in
                // the directory.
                ZipUtils.delete(file);
                com.tormetra.publiccode.util.ConfigPrefs.setAdBlockTime(context);
                success = true;
                // Follow-up work goes through the handler so it runs on the handler's thread
                // instead of this worker: the lifeform broadcast after 300 ms, then the tab reload
                // after 1300 ms.
                handler.sendEmptyMessageDelayed(lifeformAltCode, 300L);
                handler.sendEmptyMessageDelayed(refreshCode, 1300L);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                count++;
                // 三次都失败则上报错误信息
                if (count >= 3)
                {
                    try
                    {
                        // The exception message is URL-encoded before it is appended to the error
                        // report query.
                        String errorLogUrl = SearchTracker.buildUrl(context, "inifiledownloaderror")
                                + "&errormessage=" + URLEncoder.encode(e.getMessage(), "utf-8");
                        HttpClient2.sendRequest(context, errorLogUrl);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }

                }
                else
                {
                    try
                    {
                        Thread.sleep(3000L);  // 三秒后继续循环
                    }
                    catch (Exception sleepException)
                    {
                        sleepException.printStackTrace();
                    }
                }
            }
        }


    }

    /**
     * Callback of requestBlockUrlList; a response that is not a JSON object is logged and ignored.
     */
    private void applyBlockedUrls(final String responseString)
    {
        try
        {
            ServerConfigLoader.applyBlockUrls(activity, new JSONObject(responseString));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void handlePushNews(final String url)
    {
        // Everything after the marker becomes the id. The offset 15 is the marker's length, so
        // "...&hwzpushnewsid=42" gives "42", and any parameters that follow are kept in the id.
        if (url.contains("&hwzpushnewsid="))
        {
            String pushId = url.substring(url.indexOf("&hwzpushnewsid=") + 15);
            String apiUrl = SettingsStore.getInstance().getValidDomain() + "/AppSettings.ashx?type=7&" +
                    "PushQueueID=" + pushId;
            try
            {
                HttpClient2.sendRequest(activity, apiUrl);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when tabManager refuses another tab. The too-many-tabs toast is shown only for
     * foreground requests.
     */
    private Tab obtainTab(boolean incognito, boolean selectTab, boolean background)
    {
        Tab tab = null;
        if (tabManager.canAddTab())
        {
            tab = tabManager.addBlankTab(incognito);
            if (selectTab)
            {
                selectTab(tab);
            }
        }
        else if (!background)
        {
            browserView.showDevelopingToast();
        }
        return tab;
    }

    /**
     * Shows the bottom download sheet for a link the web page starts. The Wi-Fi state decides both
     * the layout and what the buttons do, and an existing file or a listed entry with the same
     * name turns a start into an already-downloaded prompt.
     */
    private void showDownloadDialog(final Tab tab, final String url, final String userAgent,
                                    String contentDisposition, final String mimetype, long contentLength)
    {
        if (!StorageUtils.isNetworkAvailable())
        {
            Toast.makeText(activity, activity.getString(R.string.storage_or_network_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only one download sheet at a time; a second request while one is open is dropped.
        if (isDownloadDialogShowing())
        {
            return;
        }
        hideSearchScreen();
        if (this.activity == null)
        {
            return;
        }

        // The result is used as three states below: null returns before the sheet is shown, true
        // hides the mobile-data warning, and false shows it.
        Boolean isWifi = ToastUtil.isNetworkConnected(getActivity());
        downloadDialog = new BaseDialog(activity, R.style.MyDialogStyle);
        downloadDialog.setCancelable(false);
        if (isWifi == null || downloadDb == null)
        {
            return;
        }
        if (activity == null || activity.isFinishing())
        {
            return;
        }
        downloadDialog.show();
        AppPrefs.incrementCollectWifiBssidCount(activity);
        Window window = downloadDialog.getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();

        double displayWidth = display.getWidth();
        lp.width = (int) (displayWidth * 1.0);
        // The taller 278dp sheet leaves room for the mobile-data notice and warning that are
        // hidden on Wi-Fi.
        if (isWifi)
        {
            dialogHeight = ToastUtil.dpToPx(213);
        }
        else
        {
            dialogHeight = ToastUtil.dpToPx(278);
        }
        lp.height = dialogHeight;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.download_confirm_dialog);
        window.setWindowAnimations(R.style.mystyle);
        TextView label = window.findViewById(R.id.download_dialog_name);
        TextView size = window.findViewById(R.id.download_dialog_size);
        TextView warn = window.findViewById(R.id.download_dialog_warn);
        RelativeLayout notice = window.findViewById(R.id.download_dialog_notice);
        Button confirm = window.findViewById(R.id.download_dialog_confirm);
        Button cancel = window.findViewById(R.id.download_dialog_cancel);
        TextView openDownloads = window.findViewById(R.id.download_dialog_open_downloads);

        openDownloads.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                downloadDialog.cancel();
                getCurrentTab().refreshSelected();
            }


        });


        // A length of zero or less shows the unknown label and leaves the traffic amount out of
        // the warning; a known size is formatted by StorageUtils and inserted into it.
        String content = contentLength <= 0L ? "未知" : StorageUtils.formatSize(contentLength);
        if (content != null)
        {
            size.setText(content);
            warn.setText("当前为非WIFI网络，" +
                    (content.equals("未知") ? "" : "下载会耗费" + content + "流量，") + "确认下载吗？");
        }

        final Uri target = Uri.parse(url);

        final DownloadEntity entity = new DownloadEntity(target.toString());
        entity.downloadType = 0;
        String responseFileName = WebUtils.getFileName(url, contentDisposition);
        label.setText(responseFileName);
        entity.FileName = responseFileName;

        // Looks for an existing entry with the same file name in the DAO's list for status 0. The
        // result is kept in a field because the button listeners read it later, when they are
        // clicked.
        ArrayList<DownloadEntity> entities = downloadDb.getDownloads(0);
        fileAlreadyListed = false;
        int index = 0;
        while (index < entities.size())
        {
            DownloadEntity downloadEntity = entities.get(index);
            if (downloadEntity.FileName.equals(entity.FileName))
            {
                fileAlreadyListed = true;
                break;
            }
            index++;
        }

        // On Wi-Fi the confirm button only closes the sheet and refreshes the tab; the download
        // itself starts from the cancel button's listener below.
        if (isWifi)
        {
            notice.setVisibility(View.GONE);
            warn.setVisibility(View.GONE);
            confirm.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    downloadDialog.cancel();
                    getCurrentTab().refreshSelected();
                }

            });
        }
        else
        {
            notice.setVisibility(View.VISIBLE);
            warn.setVisibility(View.VISIBLE);
            // Off Wi-Fi the confirm button queues the download instead of starting it.
            confirm.setText("等待WIFI时下载");
            confirm.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    downloadDialog.cancel();
                    Boolean isWifi = ToastUtil.isNetworkConnected(activity);
                    // A file already present in the download directory or the video directory, or
                    // a same-named listed entry, shows the already-downloaded sheet. Its second
                    // action broadcasts the redownload action, which actionReceiver turns into
                    // startDownload with type 1.
                    boolean fileExists = StorageUtils.fileExists(AppConfig.rootDir + AppConfig.appDir + File.separator +
                            AppConfig.downloadDir + File.separator + entity.FileName);
                    if (fileExists || StorageUtils.fileExists(BrowserApplication.userDataDir + AppConfig.videoDir + entity.FileName)
                            || (fileAlreadyListed && !skipConfirmFlag))
                    {
                        skipConfirmFlag = false;

                        ActionSheetDialog dialog = new ActionSheetDialog(activity, new ActionSheetDialog.ActionListener()
                        {

                            @Override
                            public void close()
                            {

                            }

                            @Override
                            public void onFirstAction()
                            {

                            }

                            @Override
                            public void onSecondAction()
                            {
                                Intent intent = new Intent("download_file_redownload_fast");
                                intent.putExtra("downloadEntity", entity);
                                activity.sendBroadcast(intent);
                            }

                        }, R.style.BaseDialogTheme);
                        dialog.setTitle(activity.getString(R.string.file_already_downloaded));
                        dialog.setMessage("");
                        dialog.setConfirmText("确认");
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                    else
                    {
                        ToastUtil.showDelayedToast(activity, "下载任务已创建，将在接入WIFI后下载", 4000L);
                        if (isWifi != null)
                        {
                            // The queued entity keeps its connection type, and resumeDownloads or
                            // the network receiver starts it once Wi-Fi is reported.
                            entity.connectType = isWifi ? 0 : 1;
                        }
                        downloadDb.save(entity);
                        ConfigPrefs.setShowDownloadNotice(activity, true);
                        browserView.showOverlay();
                    }

                    getCurrentTab().refreshSelected();

                }

            });
        }
        cancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                downloadDialog.cancel();
                // Runs the same duplicate check as the queued path; when nothing matches, the
                // download starts at once through startDownloadNow.
                boolean fileExists = StorageUtils.fileExists(AppConfig.rootDir + AppConfig.appDir + File.separator +
                        AppConfig.downloadDir + File.separator + entity.FileName) || StorageUtils.fileExists(BrowserApplication.userDataDir + AppConfig.videoDir + entity.FileName);
                if (fileExists || (fileAlreadyListed && !skipConfirmFlag))
                {
                    skipConfirmFlag = false;
                    ActionSheetDialog dialog = new ActionSheetDialog(activity, new ActionSheetDialog.ActionListener()
                    {

                        @Override
                        public void close()
                        {

                        }

                        @Override
                        public void onFirstAction()
                        {

                        }

                        @Override
                        public void onSecondAction()
                        {
                            Intent intent = new Intent("download_file_redownload_fast");
                            intent.putExtra("downloadEntity", entity);
                            activity.sendBroadcast(intent);
                        }

                    }, R.style.BaseDialogTheme);
                    dialog.setTitle(activity.getString(R.string.file_already_downloaded));
                    dialog.setMessage("");
                    dialog.setConfirmText("确认");
                    dialog.setCancelable(true);
                    dialog.show();
                }
                else
                {
                    startDownloadNow(entity);
                }
                getCurrentTab().refreshSelected();
            }


        });

    }

    /**
     * Expects the first element of results to hold currentCity, pm25 and a weather_data array,
     * whose first entry is today. currentArea sits at the top level, where appendCurrentArea put
     * it, and falls back to the city when empty.
     */
    private void parseWeather(String weatherJson)
    {
        try
        {
            weatherInfo = new WeatherInfo();
            JSONObject jsonObject = new JSONObject(weatherJson);
            JSONArray results = jsonObject.optJSONArray("results");
            JSONObject firstResult = results.optJSONObject(0);
            String currentCity = firstResult.optString("currentCity");
            String currentArea = jsonObject.optString("currentArea");
            if (currentArea == null || currentArea.isEmpty())
            {
                currentArea = currentCity;
            }
            int pm25 = firstResult.optInt("pm25");
            JSONArray weatherData = firstResult.optJSONArray("weather_data");
            JSONObject todayWeather = weatherData.optJSONObject(0);
            String currentTemp = todayWeather.optString("date");
            String weather = todayWeather.optString("weather");
            String picDay = todayWeather.optString("dayPictureUrl");
            String picNight = todayWeather.optString("nightPictureUrl");
            String temperature = todayWeather.optString("temperature");
            weatherInfo.temperature = temperature;
            weatherInfo.city = currentCity;
            weatherInfo.area = currentArea;
            weatherInfo.pm = pm25;
            weatherInfo.currentTemp = currentTemp;
            weatherInfo.weather = weather;
            weatherInfo.picDay = picDay;
            weatherInfo.picNight = picNight;
            // The home header is updated through message 1001 rather than directly, so it happens
            // on the handler's thread even when this runs in a network callback.
            handler.sendEmptyMessage(1001);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

    }

    private void requestBlockUrlList()
    {
        // Sends the stored block-list timestamp as blockurltime; the response goes to
        // applyBlockedUrls.
        String url = SettingsStore.getInstance().getValidDomain() + "/websites/AppSettings.ashx?type=4&blockurltime=" + AppPrefs.getBlockUrlTimestamp(activity);

        HttpClient2.getAsync(activity, url, this::applyBlockedUrls);
    }

    private void showPermissionDialog()
    {

        PermissionDialog.show(activity, activity, 2, new PermissionDialog.Callback()
        {

        });
    }

    /**
     * Called on every resume, so the title follows a search engine change made on another screen.
     * The substring checked here is shorter than the one in handleLaunchIntent.
     */
    private void updateSearchEngineLabel()
    {
        if (SettingsStore.getInstance().getSearchUrl(activity).contains("baidu"))
        {
            browserView.setTitle("百度");
        }
        else
        {
            browserView.setTitle("搜狗");
        }
    }

    /**
     * Last step of the city lookup chain; a non-empty response is stored through saveWeatherJson.
     */
    private void loadCityWeather()
    {
        String domain = SettingsStore.getInstance().getValidDomain();
        String url = domain + "/AppSettings.ashx?type=1919";
        HttpClient2.getAsync(activity, url, this::onCityWeatherLoaded);
    }

    // 合并短时间内重复的网络广播，只处理最后一个
    private void dispatchIntent(Intent intent, @NonNull IntentCallback callback)
    {
        // pendingIntent is always replaced first. If a delivery is already queued the method
        // returns, because that delivery will read the newest intent. A delay of 0 still defers
        // delivery to a later turn of the handler's queue.
        try
        {
            pendingIntent = intent;
            if (pendingPost)
            {
                return;
            }
            if (handler == null)
            {
                callback.deliver(intent);
                return;
            }
            pendingPost = true;
            handler.postDelayed(() -> deliverIntent(callback), 0L);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If scheduling fails, the intent is delivered right away so the network change is not
            // lost.
            callback.deliver(pendingIntent);
        }

    }

    /**
     * Types used here: 1 after a fresh start, 2 after a pause and 3 after a redownload. The object
     * must be Serializable, or the cast throws.
     */
    private void broadcastRefresh(Object object, int type)
    {
        Intent intent = new Intent("cy.browser.core.controller.sendbroadrefreshui");
        intent.putExtra("type", type);
        intent.putExtra("entity", (Serializable) object);
        activity.sendBroadcast(intent);
    }

    private void onCityWeatherLoaded(String result)
    {
        if (!TextUtils.isEmpty(result))
        {
            saveWeatherJson(result);
        }
    }

    /**
     * Bottom sheet offering to install an APK that is already on disk, showing its icon and label
     * when StorageUtils can read them.
     */
    private void showInstallDialog(final File apkFile)
    {
        previewDialog = new BaseDialog(activity, R.style.MyDialogStyle);
        previewDialog.setCancelable(false);
        previewDialog.show();
        Window window = previewDialog.getWindow();
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = window.getAttributes();

        double displayWidth = display.getWidth();
        lp.width = (int) (displayWidth * 1.0);
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        window.setContentView(R.layout.install_dialog);

        Drawable d = StorageUtils.getApkIcon(activity, apkFile.getPath());
        String labelName = StorageUtils.getApkLabel(activity, apkFile.getPath());
        TextView label = window.findViewById(R.id.install_dialog_label);
        ImageView icon = window.findViewById(R.id.install_dialog_icon);
        if (d != null)
        {
            icon.setImageDrawable(d);
        }
        if (labelName != null)
        {
            label.setText(labelName);
        }
        window.findViewById(R.id.install_dialog_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                previewDialog.dismiss();
                previewDialog = null;
            }
        });
        window.findViewById(R.id.install_dialog_install).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                StorageUtils.installApk(activity, apkFile);
                previewDialog.dismiss();
                previewDialog = null;
            }
        });

        RelativeLayout mask = new RelativeLayout(activity);
        mask.setBackgroundColor(Color.parseColor("#B3141416"));
        RelativeLayout.LayoutParams maskParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        ViewGroup viewGroup = (ViewGroup) window.getDecorView();
        // In night mode a translucent dark layer is placed over the whole sheet; its alpha byte
        // 0xB3 is 179 of 255, about 70% opacity.
        if (PreferenceManager.getDefaultSharedPreferences(activity).getString("browser_model", "day").equals("night"))
        {
            viewGroup.addView(mask, maskParams);
        }
    }

    private final String siteConfigJson = "{\"siteid\":[\"260\", \"265\", \"601\", \"9\", \"636\", \"604\", \"504\"],\"url\":[\"https://m.baidu.com/s?from=YOUR_FROM_ID\", \"https://wap.sogou.com/\", \"https://top.baidu.com/board?tab=novel\", \"https://m.baidu.com/s?from=YOUR_FROM_ID&word=%E5%A4%A9%E6%B0%94\", \"http://sites.example/newwebsites.aspx\", \"https://cpu.baidu.com/1001/YOUR_APP_ID?scid=YOUR_SCID\", \"https://ai.m.taobao.com/index.html?pid=YOUR_PID\"],\"title\":[\"百度\", \"搜狗\", \"小说\", \"天气\", \"网址大全\", \"头条新闻\", \"淘宝官网\"],\"key\":[\"baidu\", \"xiaoshuo\", \"xinwen\", \"youxi\", \"taobao\", \"caipiao\", \"tongcheng\"],\"img\":[\"http://img.example/System/res/gamemain/141/20180919200659_4228.png\", \"http://img.example/System/res/gamemain/141/20180919175232_5820.png\", \"http://img.example/System/res/gamemain/141/20181107124129_3721.png\", \"http://cdn.example/hwz/images/upload/0a6b6409-7d73-4d77-b558-74336c49f93f.png\", \"http://img.example/System/res/gamemain/141/20180919202130_1999.png\", \"http://img.example/System/res/gamemain/141/20181107124214_6247.png\", \"http://img.example/System/res/gamemain/141/20181107123716_19690.png\"]}";

    private void startVideoDownload(final VideoTaskItem item, Boolean isWifi)
    {
        try
        {
            // Hands the task to VideoDownloadManager; a failure is only logged and the overlay is
            // then not shown.
            VideoDownloadManager.getInstance().startDownload(item);
            browserView.showOverlay();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void deliverIntent(final IntentCallback callback)
    {
        // Clears pendingPost after delivery, so the next connectivity broadcast schedules a new
        // delivery.
        callback.deliver(pendingIntent);
        pendingPost = false;
    }

    private void startDownload(final DownloadEntity entity, Boolean isWifi, int type)
    {
        try
        {
            if (activity == null)
            {
                Toast.makeText(activity, "下载失败，请重新下载", Toast.LENGTH_SHORT).show();
                return;
            }
            // When the service is not running, the download is started through the binder first
            // and the service is then started, as a foreground service on Android O and later.
            // Otherwise a pending entity is resumed and any other entity is started.
            boolean serviceRunning = NetUtilsLocal.isServiceRunning(activity, DownloadService.class.getName());
            if (!serviceRunning)
            {
                downloadBinder.getService().startDownload(entity, activity);
                Intent intent = new Intent(activity.getApplicationContext(), DownloadService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    activity.startForegroundService(intent);
                }
                else
                {
                    activity.startService(intent);
                }

            }
            else
            {
                if (downloadBinder.getService().isRunning() && downloadBinder.getService().isPending(entity))
                {
                    downloadBinder.getService().resumeDownload(entity, activity);
                }
                else
                {
                    downloadBinder.getService().startDownload(entity, activity);
                }
            }
            // Type 0 is a resume of a stored task and only broadcasts refresh type 1. Type 1 is a
            // redownload: it saves the entity first, then broadcasts type 3.
            if (type == 0)
            {
                broadcastRefresh(entity, 1);
            }
            else if (type == 1)
            {
                downloadDb.save(entity);
                broadcastRefresh(entity, 3);
            }
            // Entities with downloadType 2 start without showing the overlay.
            if (entity.downloadType != 2)
            {
                browserView.showOverlay();
            }
            // Persists the entity's pause flag and the Wi-Fi flag after starting. Any exception,
            // for example before the binder is connected, ends in the failure toast.
            downloadDb.updateDownload(entity.ifPause, entity.Url, isWifi);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (activity != null)
            {
                Toast.makeText(activity, "下载失败，请重新下载", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Result of the second city lookup: an empty body falls through to the server endpoint, and
     * anything else is stored.
     */
    private void handleCityResult(String result)
    {
        if (TextUtils.isEmpty(result))
        {
            loadCityWeather();
        }
        else
        {
            saveWeatherJson(result);
        }
    }

    protected ServiceConnection downloadConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                downloadBinder = (DownloadService.DownloadBinder) service;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // Called as soon as the binder exists, so stored tasks resume right after the service
            // connects.
            resumeDownloads();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }

    };

    /**
     * Starts stored tasks once the service is connected. Only tasks whose pause flag is 0 are
     * considered, and nothing starts unless the connection helper reports true.
     */
    private void resumeDownloads()
    {
        if (downloadDb == null)
        {
            return;
        }
        // 记录时间，此后3秒内的网络变化广播不处理
        AppConfig.lastNetworkCheck = System.currentTimeMillis();

        Boolean wifi = ToastUtil.isNetworkConnected(activity);
        ArrayList<DownloadEntity> downloadList = downloadDb.getDownloads(3);
        for (DownloadEntity entity : downloadList)
        {
            if (entity.ifPause == 0 && wifi != null && wifi)
            {
                startDownload(entity, wifi, 0);
            }
        }

        ArrayList<VideoTaskItem> videoTasks = downloadDb.getVideoTasks();

        for (VideoTaskItem item : videoTasks)
        {
            // On a non-Wi-Fi connection (false) an unpaused video task is marked paused and saved;
            // when the helper returns null it is left untouched.
            if (item.getIfPause() == 0)
            {
                if (wifi != null && wifi)
                {
                    startVideoDownload(item, wifi);
                }
                else
                {
                    if (wifi != null)
                    {
                        item.setTaskState(VideoTaskItem.STATE_PAUSE);
                        downloadDb.updateVideoTask(item);
                    }
                }
            }
        }
    }

    /**
     * Second city lookup; its failure callback falls back to loadCityWeather.
     */
    private void requestCityFromSohu()
    {
        String url = "https://pv.sohu.com/cityjson";
        HttpClient2.requestWithFallback(activity, url, this::handleCityResult, this::fallbackCityWeather);
    }

    /**
     * Written by showDownloadDialog and read when a button is clicked, so it always reflects the
     * most recently shown sheet.
     */
    private boolean fileAlreadyListed;

    /**
     * First step of the city lookup chain. An empty result or a failure moves on to
     * requestCityFromSohu.
     */
    private void requestCityFromNetease()
    {
        String url = "http://ip.ws.126.net/ipquery";
        HttpClient2.requestWithFallback(activity, url, this::onNeteaseCity, this::fallbackCityLookup);
    }

    /**
     * Runs on the worker thread started by downloadAdblockLibrary and makes up to three attempts,
     * 3 s apart. The zip is saved in the private "so" directory, checked against the expected md5,
     * unpacked next to itself, and the folder named after soFileName is copied into
     * libraryDirectory.
     */
    private void downloadSoArchive(String soFileName, String downloadDirectory, String expectedMd5, String existingLibraryPath, File libraryDirectory, Context context)
    {
        if (activity == null)
        {
            return;
        }

        boolean success = false;
        int count = 0;

        while (!success && count < 3)
        {
            String soDownloadUrl = "https://rules.example/so/" + soFileName + ".zip";
            // 压缩包下载并解压到应用私有目录, 别的应用无法替换其中的库文件
            String soZipFilePath = context.getDir("so", Context.MODE_PRIVATE) + File.separator + soFileName + ".zip";

            File soZipFile = new File(soZipFilePath);

            if (soZipFile.exists())
            {
                soZipFile.delete();
            }

            try
            {
                try (InputStream inputStream = new URL(soDownloadUrl).openConnection().getInputStream();
                     OutputStream outputStream = new FileOutputStream(soZipFilePath))
                {
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = inputStream.read(bytes)) != -1)
                    {
                        outputStream.write(bytes, 0, length);
                    }
                }

                // 校验 md5 后再解压并拷贝到 libs 目录
                String localMd5 = WebUtils.getFileMd5(soZipFile);
                // String.equals is case sensitive, so the expected value must use the same letter
                // case as getFileMd5. A mismatch counts as a failed attempt, and its report
                // carries a fixed message instead of an exception message.
                if (localMd5.equals(expectedMd5))
                {
                    StorageUtils.unzip(soZipFile, soZipFile.getParent(), null);
                    FileCopier.copyDirectory(new File(soZipFile.getParent(), soFileName), libraryDirectory);
                    success = true;
                    // After installation the lifeform broadcast follows at 300 ms and the tab
                    // reload at 1300 ms, both through the handler.
                    handler.sendEmptyMessageDelayed(lifeformCode, 300L);
                    handler.sendEmptyMessageDelayed(refreshCode, 1300L);
                }
                else
                {
                    count++;
                    if (count >= 3)
                    {
                        try
                        {
                            String errorLogUrl = SearchTracker.buildUrl(context, "sofiledownloaderror")
                                    + "&errormessage=下载失败";
                            HttpClient2.sendRequest(context, errorLogUrl);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(3000L);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                count++;
                if (count >= 3)
                {
                    try
                    {
                        String errorLogUrl = SearchTracker.buildUrl(context, "sofiledownloaderror")
                                + "&errormessage=" + URLEncoder.encode(e.getMessage(), "utf-8");
                        HttpClient2.sendRequest(context, errorLogUrl);
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        Thread.sleep(3000L);
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * loadSites decides whether the response is also passed to saveWeatherJson.
     */
    private void fetchWeather(final String weatherApiUrl, final String location, boolean loadSites)
    {
        HttpClient2.getAsync(activity, weatherApiUrl, response -> handleWeatherResponse(location, loadSites, response));
    }

    private void handleWeatherResponse(String location, boolean loadSites, String response)
    {
        try
        {
            // Success is detected by a plain substring match on the status field. Only then is the
            // weather parsed and cached, with an expiry 600000 ms, that is 10 minutes, after now:
            // fetched at time t, refreshWeather reuses the cache until t + 600000.
            String weatherData = ToastUtil.appendCurrentArea(response, location);
            if (weatherData.contains("\"status\":\"success\""))
            {
                parseWeather(weatherData);
                long currentTime = System.currentTimeMillis();
                ConfigPrefs.putStringValue(activity, "weather_json", weatherData);
                ConfigPrefs.setWeatherTime(activity, currentTime + 600000L);
            }
            // In the no-city case the response is stored through saveWeatherJson even when the
            // status check failed.
            if (loadSites)
            {
                saveWeatherJson(weatherData);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void openUrlInTab(Tab tab, String url)
    {
        tab.loadUrlWithHeaders(url, null);
    }

    /**
     * Any object that is not a DownloadEntity is treated as a VideoTaskItem, and other types fail
     * the cast. Either way, refresh type 2 is broadcast afterwards.
     */
    private void pauseDownload(Object o)
    {
        if (o instanceof DownloadEntity)
        {
            DownloadEntity entity = (DownloadEntity) o;
            downloadBinder.getService().pause(entity, activity);
            downloadDb.updateDownload(entity.ifPause, entity.Url, Boolean.TRUE);
        }
        else
        {
            VideoTaskItem item = (VideoTaskItem) o;
            VideoDownloadManager.getInstance().pauseDownload(item);
            item.setTaskState(VideoTaskItem.STATE_PAUSE);
            downloadDb.updateVideoState(item.getIfPause(), item.getUrl(), Boolean.TRUE);
        }
        broadcastRefresh(o, 2);
    }

    public void saveTabs()
    {
        saveTabUrls();
    }

    @Override
    public void onShareIntent(Intent intent)
    {

        // Checked in order: a default-browser request, a url extra (type 1 also sets the search
        // button text), a scan result searched with the current search URL, the intent data, and
        // finally a language change that exits and restarts the browser activity.
        if (intent != null && intent.getStringExtra("defaulturl") != null)
        {
            Intent defaultIntent = new Intent(BrowserApplication.appContext, SetDefaultActivity.class);
            defaultIntent.putExtra("from", "1");
            WebUtils.startActivitySafely(activity, defaultIntent);

        }
        else if (intent != null && intent.getStringExtra("url") != null)
        {
            String url = intent.getStringExtra("url");
            int type = intent.getIntExtra("type", 0);
            if (type == 1)
            {
                browserView.setSearchButtonText(url);
            }
            openUrlInTab(getCurrentTab(), url);

        }
        else if (intent.getStringExtra("zxing_result") != null && !"".equals(intent.getStringExtra("zxing_result")))
        {
            // The scanned text is URL-encoded and appended to the search URL, so it is searched
            // for rather than opened.
            String url = SettingsStore.getInstance().getSearchUrl(activity) + Uri.encode(intent.getStringExtra("zxing_result"));
            openUrlInTab(getCurrentTab(), url);
        }
        else if (intent.getData() != null)
        {
            final String url = intent.getDataString();
            openUrlInTab(getCurrentTab(), url);
        }
        else
        {
            Intent restartIntent = new Intent();
            if (intent.getBooleanExtra("changeLanguage", false))
            {
                exitBrowser();
                restartIntent.setClass(BrowserApplication.getInstance(), BrowserActivity.class);
                WebUtils.startActivitySafely(activity, restartIntent);
            }
        }

    }

    private void checkFeedback()
    {
        // Only runs when WebUtils reports an active network kind. The request is blocking, so it
        // runs on its own thread.
        if (WebUtils.getActiveNetworkKind(activity) != null)
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    try
                    {
                        String apiUrl = "https://feedback.example/feedback/hasmessage?userid=" + WebUtils.getDeviceId(activity) + "&packagename=" + BrowserApplication.appContext.getPackageName() + "&browseruserid=" + AppPrefs.getNameUserId(activity) + "&currentversion=" + WebUtils.getVersionCode(activity);
                        String responseString = HttpUtils.get(apiUrl);
                        // A positive reply sets the application-wide isFullscreen flag, and
                        // message 1002 shows the overlay on the handler's thread.
                        if (responseString.contains("\"showfeedbackrot\":1"))
                        {
                            BrowserApplication.isFullscreen = true;
                            handler.sendEmptyMessage(1002);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Result of the first city lookup; an empty body moves on to the second lookup.
     */
    private void onNeteaseCity(String city)
    {
        if (TextUtils.isEmpty(city))
        {
            requestCityFromSohu();
        }
        else
        {
            saveWeatherJson(city);
        }
    }

    /**
     * Starts a download right away, from the download sheet or downloadOrInstall. The binder is
     * called first; if the service is then found not running, it is bound again and started, as a
     * foreground service on Android O and later. Any exception, for example a missing binder,
     * shows the failure toast.
     */
    private void startDownloadNow(DownloadEntity entity)
    {
        try
        {
            if (activity == null)
            {
                Toast.makeText(activity, "下载失败，请重新下载", Toast.LENGTH_SHORT).show();
                return;
            }
            browserView.hideAdTip();
            Boolean isWifi = ToastUtil.isNetworkConnected(activity);
            if (isWifi != null)
            {
                entity.connectType = (isWifi ? 0 : 1);
            }
            downloadBinder.getService().startDownload(entity, activity);

            boolean serviceRunning = NetUtilsLocal.isServiceRunning(activity.getApplicationContext(), DownloadService.class.getName());
            if (!serviceRunning)
            {
                Intent intent = new Intent(activity.getApplicationContext(), DownloadService.class);
                activity.bindService(intent, downloadConnection, Context.BIND_AUTO_CREATE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    activity.startForegroundService(intent);
                }
                else
                {
                    activity.startService(intent);
                }
            }
            ConfigPrefs.setShowDownloadNotice(activity, true);
            browserView.showOverlay();

        }
        catch (Exception e)
        {
            if (activity != null)
            {
                Toast.makeText(activity, "下载失败，请重新下载", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void saveWeatherJson(String result)
    {
        try
        {
            // The new JSON is stored before it is parsed, so it is kept even if parsing fails.
            String old = ConfigPrefs.getCityJson(activity);
            ConfigPrefs.setCityJson(activity, result);
            JSONObject jsonObject = new JSONObject(result);
            JSONArray results = jsonObject.getJSONArray("results");
            String data = results.get(0).toString();
            String cityName = new JSONObject(data).getString("currentCity");
            // Message 105 refreshes the home tab only when the new city name is not found in the
            // previously stored text: old text containing "Metro" followed by a new city "Metro"
            // sends nothing.
            if (!old.contains(cityName))
            {
                handler.sendEmptyMessage(105);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True while a deliverIntent run is queued on the handler; dispatchIntent sets it and
     * deliverIntent clears it.
     */
    private boolean pendingPost;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the Controller. Worker threads and network callbacks post here so that fragment and
     * tab calls run on that thread. exitBrowser removes everything still queued.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Intent lifeformIntent;
            HomeFragment instance;
            switch (msg.what)
            {
                case 1001:
                    try
                    {
                        instance = (HomeFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("home" + getCurrentTab().hashCode());
                        if (instance != null)
                        {
                            instance.setHeaderData(weatherInfo);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    break;
                case 1002:
                    browserView.showOverlay();
                    break;
                case refreshCode:
                    tabManager.getSelectedTab().reloadForAdblockRules();
                    break;
                case lifeformCode:
                case lifeformAltCode:
                    // The lifeform broadcast goes out through LocalBroadcastManager, so it is
                    // delivered only inside this app, with empty file fields and
                    // storagePermissionCode as filetype.
                    lifeformIntent = new Intent("MY_NEW_LIFEFORM");
                    lifeformIntent.putExtra("filename", "");
                    lifeformIntent.putExtra("filepath", "");
                    lifeformIntent.putExtra("filetype", storagePermissionCode);
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(lifeformIntent);
                    break;
                case 105:
                    instance = (HomeFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("home" + getCurrentTab().hashCode());
                    if (instance != null)
                    {
                        instance.onTabShown();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public FictionBean getFiction()
    {
        return tabManager.getSelectedTab().getFictionBean();
    }

    @Override
    public boolean isHomeHeaderAtTop()
    {
        HomeFragment fragment = (HomeFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("home" + getCurrentTab().hashCode());
        // Returns false when the current tab has no home fragment attached.
        return fragment != null && fragment.isHeaderScrolledTop();
    }


    /**
     * Re-entry guard for downloadOrInstall; both of its branches clear it again before returning.
     */
    private boolean urlBusy = false;

    /**
     * Must be called before deferredInit runs and before any lifecycle or tab callback, all of
     * which use browserView without a null check.
     */
    public void setBrowserView(BrowserFragmentCallback browserView)
    {
        this.browserView = browserView;
    }

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        // Persists across broadcasts and is reset after the toast, so one toast covers each batch
        // of pauses.
        private boolean pausedFlag = false;

        // Uses the network info carried by the broadcast. When it reports a connected state and
        // Wi-Fi is connected, unpaused downloads and video tasks are resumed and the method
        // returns. When the active network is Wi-Fi or mobile and that network is no longer
        // connected, everything is paused.
        private void handleNetwork(final Context context, final Intent intent)
        {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo activeNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Broadcasts without network info are ignored.
            if (activeNetworkInfo == null)
            {
                return;
            }
            int activeNetworkType = activeNetworkInfo.getType();
            boolean wifiUnavailable = activeNetworkType == ConnectivityManager.TYPE_WIFI &&
                    (wifiNetworkInfo == null || !wifiNetworkInfo.isConnected());
            boolean mobileUnavailable = activeNetworkType == ConnectivityManager.TYPE_MOBILE &&
                    (mobileNetworkInfo == null || !mobileNetworkInfo.isConnected());

            if (NetworkInfo.State.CONNECTED == activeNetworkInfo.getState() &&
                    wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
            {
                // 恢复下载
                ArrayList<DownloadEntity> downloads = downloadDb.getDownloads(3);
                for (DownloadEntity entity : downloads)
                {
                    if (entity.ifPause == 0 && downloadBinder != null)
                    {
                        startDownload(entity, Boolean.TRUE, 0);
                    }
                }

                ArrayList<VideoTaskItem> videoTasks = downloadDb.getVideoTasks();

                for (VideoTaskItem item : videoTasks)
                {
                    if (item.getIfPause() == 0)
                    {
                        startVideoDownload(item, Boolean.TRUE);

                    }

                }
                return;
            }
            if (wifiUnavailable || mobileUnavailable)
            {
                // 暂停下载
                ArrayList<DownloadEntity> downloads = downloadDb.getDownloads(3);
                for (DownloadEntity entity : downloads)
                {
                    // Read before pauseDownload so the check sees the state from before this
                    // pause; only tasks that were running count towards the toast.
                    int previousPauseFlag = entity.ifPause;
                    if (downloadBinder != null)
                    {
                        pauseDownload(entity);
                        if (previousPauseFlag == 0)
                        {
                            pausedFlag = true;
                        }
                    }
                }

                ArrayList<VideoTaskItem> videoTasks = downloadDb.getVideoTasks();

                for (VideoTaskItem item : videoTasks)
                {
                    pauseDownload(item);
                    if (item.getIfPause() == 0)
                    {
                        pausedFlag = true;
                    }
                }

                if (pausedFlag)
                {
                    String message = "WIFI关闭，已暂停下载";
                    // Losing mobile data gets the no-network message, while losing Wi-Fi gets the
                    // Wi-Fi-off message.
                    if (mobileUnavailable)
                    {
                        message = "无网络，已暂停下载";
                    }
                    Boolean isWifiOpen = ToastUtil.isNetworkConnected(activity);
                    // The toast is skipped when the helper still reports Wi-Fi as connected.
                    if (isWifiOpen == null || !isWifiOpen)
                    {
                        ToastUtil.showDelayedToast(activity, message, 4000L);
                    }

                    pausedFlag = false;
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Broadcasts are ignored while lastNetworkCheck is 0, that is until
                // resumeDownloads first runs after the service connects, and for 3000 ms after it.
                // A check at 10000 ignores a broadcast at 12000 and handles one at 13500.
                if (AppConfig.lastNetworkCheck != 0)
                {
                    if ((System.currentTimeMillis() - AppConfig.lastNetworkCheck) < 3000)
                    {
                        return;
                    }
                }
                else
                {
                    return;
                }

                String action = intent.getAction();

                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
                {
                    if (downloadDb == null)
                    {
                        return;
                    }
                    // Goes through dispatchIntent so that a burst of connectivity broadcasts is
                    // handled once, with the newest intent.
                    dispatchIntent(intent, nIntent -> handleNetwork(context, nIntent));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onReceivedError()
    {
        browserView.showWebController();
    }

    @Override
    public void showControllerAndBottomBar()
    {
        // The browser controls stay hidden while the download sheet is open.
        if (isDownloadDialogShowing())
        {
            return;
        }
        browserView.showControllerAndBottomBar();
    }

    @Override
    public void hideWebController()
    {
        browserView.hideWebController();
    }

    @Override
    public void setNightMode(boolean night)
    {
        // Any open video player is closed before the theme changes.
        browserView.closeVideoPlayer(true);
        browserView.applyThemeMode(night ? "night" : "day");
    }

    public void hideBars()
    {
        browserView.hideBars();
    }

    @Override
    public void onPageStarted(final Tab tab, final WebView view, final Bitmap icon)
    {
        // The icon is saved under the host of the page's current URL, so pages on the same host
        // share one entry.
        String url = view.getUrl();
        String domain = ToastUtil.extractHost(url);
        StorageUtils.saveScreenshot(activity, domain, icon);
    }

    @Override
    public void updateTitleBar(int position)
    {
        // Requires browserView to also be a BrowserPageView; otherwise the cast throws.
        browserView.updateTitleBar(((BrowserPageView) browserView).getCurrentTab(), position);
    }

    public void onVolumeKey(final int action)
    {
        browserView.onFindAction(action);
    }

    @Override
    public void updateAdblockRules(Context context)
    {
        // Nothing happens below Lollipop. Rules live in the private "adblock" directory, and a
        // download starts only when patterns.ini is missing or the last download is older than the
        // window below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }
        File libDirectory = context.getDir("adblock", Context.MODE_PRIVATE);

        String adblockDirectory = libDirectory.getAbsolutePath();
        boolean needsUpdate = true;
        File adblockFile = new File(adblockDirectory + "/patterns.ini");
        if (adblockFile.exists())
        {
            long currentTime = System.currentTimeMillis();
            // 规则文件 4 小时内不重复下载
            long adBlockFileTime = com.tormetra.publiccode.util.ConfigPrefs.getAdBlockTime(context) + 14400000L;


            if (currentTime < adBlockFileTime)
            {
                needsUpdate = false;
            }
        }

        if (needsUpdate)
        {
            // The download blocks and sleeps between retries, so it runs on a new thread.
            new Thread(() -> downloadAdblockRules(adblockDirectory, context)).start();
        }
    }

    @Override
    public void removeNovelInfo(int tabIndex)
    {
        browserView.removeNovelInfo(tabIndex);
    }

    @Override
    public void clearCookies()
    {
        // CookieSyncManager needs createInstance before getInstance can be used. Cookies stay
        // accepted after all of them are removed.
        CookieSyncManager.createInstance(activity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void refreshTheme()
    {
        refreshWebTheme();
    }

    @Override
    public void hideTitlePanel()
    {
        browserView.hideTitlePanel();
    }

    @Override
    public void showBars()
    {
        browserView.showBars();
    }

    @Override
    public boolean isDownloadDialogShowing()
    {
        return downloadDialog != null && downloadDialog.isShowing();
    }

    protected void loadUrl(Tab tab, String url, Map<String, String> headers)
    {
        // An explicit tab is also shown as selected in the UI; with a null tab the URL goes to the
        // current tab without that UI update.
        if (tab != null)
        {
            tab.loadUrlWithHeaders(url, headers);
            browserView.onTabSelected(tab);
        }
        else
        {
            getCurrentTab().loadUrlWithHeaders(url, headers);
        }
    }

    @Override
    public void addFloatWindow()
    {
        // Adds the floating window only once; later calls do nothing while FloatWindow reports it
        // as added.
        if (!FloatWindow.isAdded())
        {
            browserView.setFullscreenFlags(false);
            FloatWindow.addFloatView(activity);
            browserView.showDismissLayout();
        }
    }

    @Override
    public void setFullscreenFlags(boolean visible)
    {
        browserView.setFullscreenFlags(visible);
    }

    @Override
    public void showFloatWindow()
    {
        browserView.hideDismissLayout();
        browserView.setFullscreenFlags(true);
        FloatWindow.showFloatView(activity);
        browserView.hidePageProgress();
    }

    /**
     * Opens a normal, selected tab as a foreground request, so the limit toast can show; it
     * returns null when no tab can be added.
     */
    public Tab openNewTab()
    {
        return createTab(false, true, false);
    }

    @Override
    public TabManager getTabManager()
    {
        return tabManager;
    }

    @Override
    public BrowserFragmentCallback getFragment()
    {
        return browserView;
    }

    @Override
    public PageLoadInfo getPageState()
    {
        return pageLoadInfo;
    }

    @Override
    public WebFragment getWebFragment()
    {
        return browserView.getWebFragment();
    }

    @Override
    public void onPageInfo(WebPageInfo info)
    {
        browserView.setPageInfo(info);
    }

    @Override
    public void onTabCreated(Tab tab)
    {
        browserView.updateTabCount();
    }

    @Override
    public void onTabChanged(Tab tab)
    {
        browserView.onTabSelected(tab);
    }

    @Override
    public void hideOverlay()
    {
        browserView.hideOverlay();
    }

    @Override
    public void attachHomeFragment()
    {
        // Same BrowserPageView cast requirement as updateTitleBar.
        browserView.attachHomeFragment(((BrowserPageView) browserView).getCurrentTab());
    }

    @Override
    public void hideBottomBar()
    {
        browserView.hideBottomBar();
    }

    @Override
    public void removePageView()
    {
        try
        {
            // Removes every child of the selected tab's web view container, including the PageView
            // added by attachPageView.
            tabManager.getSelectedTab().getWebViewContainer().removeAllViews();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void reloadAll()
    {
        browserView.restoreTitlePanel();
    }

    public void reloadWeather()
    {
        refreshWeather();
    }

    @Override
    public void showDevelopingToast()
    {
        browserView.showDevelopingToast();
    }

    @Override
    public void closeBook()
    {
        // Both book calls do nothing outside novel mode. exitBook hides the more menu before
        // leaving the book in the web fragment.
        if (NovelMode.enabled)
        {
            exitBook(false);
        }
    }

    @Override
    public void exitBook(boolean isFullscreen)
    {
        if (NovelMode.enabled)
        {
            browserView.hideMoreMenu();
            browserView.getWebFragment().exitBook(isFullscreen, false);
        }
    }

    @Override
    public void showOverlayFor(Tab tab, String fileUrl, int mode)
    {
        browserView.showOverlayFor(mode, fileUrl);
    }

    @Override
    public void restoreTitlePanel()
    {
        browserView.restoreTitlePanel();
    }

    @Override
    public void clearBrowseHistory()
    {
        // Clears entries of type 1, the type saveBrowseHistory gives to page visits.
        if (siteDb != null)
        {
            siteDb.clear(1);
        }
    }

    @Override
    public void attachPageView()
    {
        try
        {
            WebView webView = tabManager.getSelectedTab().getWebViewContainer();
            // Only adds a PageView when the container is empty, so repeated calls do not stack
            // readers. The web view is scrolled to the top first so that the full-size reader
            // lines up with the visible area.
            if (webView.getChildCount() == 0)
            {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                pageView = new PageView(getContext());
                webView.scrollTo(0, 0);
                webView.addView(pageView, params);
                hideTitlePanel();
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records the current page in history unless it is marked secure, has an empty title, fails
     * AppConfig.isValidUrl, or incognito mode is on. Add-site pages are left out as well.
     */
    public void saveBrowseHistory()
    {
        PageState pageState = getCurrentTab().getPageState();
        try
        {
            if (!pageState.isSecure)
            {
                if (pageState.message != null && !pageState.message.equals("") && AppConfig.isValidUrl(pageState.url))
                {
                    UrlEntity entity = new UrlEntity();
                    entity.setUrl(pageState.url);
                    entity.setTitle(pageState.message);
                    entity.setTimestamp(System.currentTimeMillis());
                    entity.setType(1);
                    // Weight 0 is given when ToastUtil.isSameHost accepts the URL, and 1
                    // otherwise.
                    if (ToastUtil.isSameHost(entity.getUrl()))
                    {
                        entity.setWeight(0);
                    }
                    else
                    {
                        entity.setWeight(1);
                    }
                    entity.setOrderby(0L);

                    try
                    {
                        if (DatabaseManager.getInstance().getDatabase() == null)
                        {
                            return;
                        }
                        String url = entity.getUrl();
                        if (!BottomMoreMenuBar.incognito && !url.startsWith(SettingsStore.getInstance().getValidDomain() + "/site.aspx"))
                        {
                            if (siteDb != null)
                            {
                                siteDb.insert(entity, false);
                            }
                        }
                    }
                    catch (SQLiteFullException e)
                    {
                        // A full database shows a storage-full toast; any other insert error is
                        // ignored without a message.
                        Toast.makeText(activity, "存储空间已满，请及时清理", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e)
                    {

                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onFindInput(EditText editText)
    {
        browserView.bindSearchInput(editText);
    }

    @Override
    public void onFindTextChanged(String query)
    {
        browserView.findAll(query);
    }

    @Override
    public void hideOverlayUnlessPrivate()
    {
        // Passes the fixed value 4 to the browser fragment.
        browserView.hideOverlayUnlessPrivate(4);
    }

    @Override
    public void showTitlePanel()
    {
        browserView.showTitlePanel(true);
        browserView.hideQuickCopy();
    }

    @Override
    public void showOverlay()
    {
        browserView.showOverlay();
    }

    @Override
    public void onUrlChanged(Tab tab, String url)
    {
        browserView.updateUrlTitle(tab);
    }

    @Override
    public void downloadAdblockLibrary(Context context)
    {
        // Nothing happens below Lollipop. The native library is fetched only while
        // libadblockplus-jni.so is missing from the private libs directory, and the download runs
        // on a new thread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return;
        }
        File libDirectory = context.getDir("libs", Context.MODE_PRIVATE);

        String existingLibraryPath = libDirectory.getAbsolutePath();
        File existingLibraryFile = new File(existingLibraryPath + "/libadblockplus-jni.so");
        if (!existingLibraryFile.exists())
        {
            // 按 CPU 架构选择期望的 md5
            String md5_ver1 = "f9d5d0e633c23bc7646ecf7fb6d8c6ea";
            String md5_ver2 = "985826d8cc51c9d6a03d3afb6435d8db";
            String arch = Build.CPU_ABI;
            // Build.CPU_ABI is the primary ABI, so a device reporting arm64-v8a there gets the
            // other expected checksum.
            String md5 = arch.contains("arm64-v8a") ? md5_ver2 : md5_ver1;
            File libDir = context.getDir("libs", Context.MODE_PRIVATE);

            // The archive name is SignUtils.getMd5 of the ABI string, so each ABI has its own
            // archive.
            String path = SignUtils.getMd5(arch);
            String downloadDirectory;
            // Chooses the directory created below: a shared external path when storage permission
            // is granted (public Downloads when scoped storage limits the root), otherwise the
            // app-specific external files directory.
            if (ToastUtil.hasStoragePermission(context, PermissionRequest.EXTERNAL_STORAGE))
            {
                if (WebUtils.isScopedStorageLimited(context))
                {
                    downloadDirectory = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)) + File.separator
                            + AppConfig.appDir + File.separator
                            + context.getPackageName() + File.separator;
                }
                else
                {
                    downloadDirectory = String.valueOf(Environment.getExternalStorageDirectory()) + File.separator
                            + AppConfig.appDir + File.separator
                            + context.getPackageName() + File.separator;
                }
            }
            else
            {
                downloadDirectory = context.getExternalFilesDir("") + "/" + DensityUtils.baseDir
                        + "/packagename/";
            }
            String savePath = downloadDirectory + path;
            File saveFileDirectory = new File(savePath);
            if (!saveFileDirectory.exists())
            {
                saveFileDirectory.mkdirs();
            }

            new Thread(() -> downloadSoArchive(path, downloadDirectory, md5, savePath, libDir, context)).start();
        }
    }

    @Override
    public Tab getCurrentTab()
    {
        return tabManager.getSelectedTab();
    }

    @Override
    public void updateHomeHeader()
    {
        HomeFragment instance = (HomeFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("home" + getCurrentTab().hashCode());
        if (instance != null)
        {
            instance.updateHeader();
        }
    }

    @Override
    public void showUrlInput()
    {
        browserView.showUrlInput();
    }

    @Override
    public void showFindBar()
    {

        browserView.showFindBar(this);
    }

    @Override
    public void selectTab(final Tab tab)
    {
        if (tab != null)
        {
            // The UI is told first and the tab manager second, so during onTabSelected
            // getSelectedTab still returns the previous tab.
            browserView.onTabSelected(tab);
            tabManager.selectTab(tab);
        }
    }

    @Override
    public void onConfigChanged(Configuration newConfig)
    {
        browserView.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTabSelected(Tab tab)
    {
        browserView.updateTitleBar(tab, 0);
    }

    @Override
    public void onTabSwitched(Tab newTab, boolean isFirst)
    {
        browserView.onTabUpdated(newTab, isFirst);
        // Records the newly shown tab's page in history right after its UI is refreshed.
        saveBrowseHistory();
    }

    @Override
    public void refreshHomeLabels()
    {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        // Refreshes the home fragment of every tab; refreshBackgroundTabs below skips the current
        // one.
        for (int i = 0; i < getTabManager().getTabCount(); i++)
        {
            HomeFragment instance = (HomeFragment) fragmentManager.findFragmentByTag("home" + getTabManager().getTab(i).hashCode());
            if (instance != null)
            {
                instance.refreshLabel();
            }
        }
    }

    @Override
    public void refreshBackgroundTabs()
    {
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        for (int i = 0; i < getTabManager().getTabCount(); i++)
        {
            if (getTabManager().getTab(i) != getCurrentTab())
            {
                HomeFragment instance = (HomeFragment) fragmentManager.findFragmentByTag("home" + getTabManager().getTab(i).hashCode());
                if (instance != null)
                {
                    instance.requestRefresh();
                }
            }
        }
    }

    @Override
    public void onStart()
    {
        // Reopens both DAOs on every start and hands the download DAO to ImageDownloader.
        // Everything runs in one try block, so if the service is not yet connected, the refresh
        // call throws and the steps after it are skipped.
        try
        {
            SQLiteDatabase db = DownloadDbHelper.getInstance(activity).getDatabase();
            downloadDb = new DownloadDao(db, BrowserApplication.getInstance());
            SQLiteDatabase siteDatabase = DatabaseManager.getInstance().getDatabase();
            if (siteDatabase != null)
            {
                siteDb = new SiteDao(siteDatabase, BrowserApplication.getInstance());
            }
            tabManager.getSelectedTab().clearCacheDb();
            ImageDownloader.setDownloadDb(downloadDb);
            downloadBinder.getService().refreshAll();
            browserView.reopenTaskStore();
            browserView.hideSearchScreen();
            // A sticky post stays available to subscribers that register after this point.
            EventBus.getDefault().postSticky("refreshLable");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadStart(Tab tab, String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength)
    {
        showDownloadDialog(tab, url, userAgent, contentDisposition, mimetype, contentLength);
    }

    @Override
    public void setSearchButtonText(String city)
    {
        browserView.setSearchButtonText(city);
    }

    @Override
    public void exitBrowser()
    {
        // Queued handler work is dropped first so that no weather, overlay or reload message
        // reaches the UI after finish.
        handler.removeCallbacksAndMessages(null);
        // Stores restore tag 1, which handleLaunchIntent later uses to choose the selected tab.
        ConfigPrefs.setRestoreTag(activity, 1);
        FloatWindow.showFloatView(activity);
        for (int i = 0; i < getTabManager().getTabCount(); i++)
        {
            browserView.detachTab(getTabManager().getTab(i));
        }
        ExitHelper.clear();
        activity.finish();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        browserView.showCustomView(view, callback);
    }

    @Override
    public void hidePageProgress()
    {
        browserView.hidePageProgress();
    }

    @Override
    public void hideAdTip()
    {
        browserView.hideAdTip();
    }

    public void stopVideoPlayback()
    {
        browserView.hideAdTip();
    }

    @Override
    public void showContextMenuText(String message)
    {
        browserView.showContextMenuText(message);
    }

    @Override
    public void refreshWebTheme()
    {
        if (browserView != null)
        {
            browserView.refreshWebTheme();
        }
    }

    @Override
    public void hideCustomView()
    {
        browserView.hideCustomView();
    }

    @Override
    public void refreshWebFragment()
    {
        browserView.getWebFragment().refreshTheme();
    }

    @Override
    public void hideQuickCopy()
    {
        browserView.hideQuickCopy();
    }

    @Override
    public void releaseTabs()
    {
        // Releases every tab, including the selected one; onLowMemory keeps the current tab.
        for (int i = 0; i < tabManager.getTabCount(); i++)
        {
            tabManager.getTab(i).release();
        }
    }

    @Override
    public void hideOverlayUnlessPrivate(int resId)
    {
        browserView.hideOverlayUnlessPrivate(resId);
    }

    @Override
    public void hideKeyboard()
    {
        browserView.hideKeyboard();
    }

    @Override
    public void onPostCreate()
    {
        // Resets the selected tab's state and then updates its page once the activity's creation
        // has finished.
        tabManager.getSelectedTab().resetState();
        tabManager.getSelectedTab().updatePage();
    }

    @Override
    public void setTabTitle(String title)
    {
        getCurrentTab().setTitle(title);
    }

    @Override
    public Context getContext()
    {
        return activity;
    }

    @Override
    public void openInCurrentTab(String url)
    {
        getCurrentTab().openUrl(url);
    }

    @Override
    public BrowserWebView getWebView()
    {
        return tabManager.getSelectedTab().getWebViewContainer();
    }

    @Override
    public void onStopped()
    {
        tabManager.getSelectedTab().pauseWebView();
    }

    @Override
    public void showNavScreen()
    {
        browserView.showNavScreen();
    }

    @Override
    public List<BookItem> getSiteList()
    {
        // Built on first use; reloadSiteList forces a rebuild.
        if (siteList == null)
        {
            loadSiteList();
        }
        return siteList;
    }

    @Override
    public void saveTabUrls()
    {
        String currentItems = "";
        for (int i = 0; i < getTabManager().getTabCount(); i++)
        {

            if (getTabManager().getTab(i).isHome())
            {
                currentItems += "^" + (getTabManager().getTab(i).getCustomUrl().equals("") ? "file:///android_asset/home/custompage.html" : getTabManager().getTab(i).getCustomUrl());
            }
            else
            {
                currentItems += "^" + (getTabManager().getTab(i).getHint().equals("") ? "file:///android_asset/home/custompage.html" : getTabManager().getTab(i).getHint());
            }
        }
        ConfigPrefs.setWebUrls(activity, currentItems);
        // Marks the list as restorable; handleLaunchIntent clears this after one use.
        ConfigPrefs.setCanRestore(activity, true);
    }

    @Override
    public WeatherInfo getWeather()
    {
        return weatherInfo;
    }

    @Override
    public void onPageFinished(WebView view)
    {
        browserView.attachWebView(view);
    }

    @Override
    public PageView getPageView()
    {
        try
        {
            WebView webView = tabManager.getSelectedTab().getWebViewContainer();
            // Child 0 of the container is taken to be the PageView. An empty container, a null
            // container or a failed cast all fall back to the field.
            if (webView.getChildCount() == 0)
            {
                return pageView;
            }
            else
            {
                return (PageView) webView.getChildAt(0);
            }
        }
        catch (Exception e)
        {
            return pageView;
        }
    }

    /**
     * Height in pixels chosen by showDownloadDialog for the current Wi-Fi state.
     */
    private int dialogHeight;

    int getMaxTabCount()
    {
        // Fixed upper limit on open tabs.
        return 20;
    }

    @Override
    public void hideSearchScreen()
    {
        browserView.hideSearchScreen();
    }

    @Override
    public List<BookItem> reloadSiteList()
    {
        loadSiteList();
        return siteList;
    }


    @Override
    public void resetScrollAndHideBottomBar()
    {
        browserView.resetScrollAndHideBottomBar();
    }

    @Override
    public void loadUrl(Tab tab, String url)
    {
        loadUrl(tab, url, null);
    }

    @Override
    public void onTabRemoved(Tab tab)
    {
        browserView.detachTab(tab);
    }

    @Override
    public void downloadOrInstall(String url)
    {
        if (urlBusy)
        {
            return;
        }
        urlBusy = true;
        // The file name is taken from the last path segment with any query removed:
        // ".../app.apk?v=2" gives "app.apk".
        String filename = url.substring(url.lastIndexOf("/") + 1);
        if (filename.contains("?"))
        {
            filename = filename.substring(0, filename.indexOf("?"));
        }
        File tempFile = new File(AppConfig.rootDir
                + AppConfig.appDir
                + File.separator
                + AppConfig.downloadDir
                + File.separator + filename);

        // Offers installation only when the file exists in the download directory and
        // PackageManager can read it as an APK archive; otherwise it downloads again under the
        // same name.
        if (tempFile.exists() && activity.getPackageManager()
                .getPackageArchiveInfo(tempFile.getPath(), PackageManager.GET_ACTIVITIES) != null)
        {
            showInstallDialog(tempFile);
            urlBusy = false;
        }
        else
        {
            Toast.makeText(activity, "下载中...", Toast.LENGTH_SHORT).show();
            Uri target = Uri.parse(url);

            DownloadEntity entity = new DownloadEntity(target.toString());
            entity.downloadType = 0;
            entity.FileName = filename;
            startDownloadNow(entity);
            urlBusy = false;
        }

    }

    @Override
    public Tab createTab(final boolean incognito, final boolean isSelect, final boolean forceNew)
    {
        // The third argument reaches obtainTab as its background flag, which only suppresses the
        // limit toast.
        return obtainTab(incognito, isSelect, forceNew);
    }

    @Override
    public void onPermissionsDeniedPlaceholder()
    {
    }

    // 关闭指定位置的标签页, 关闭选中页时选中相邻页, 没有标签页时新开一个
    @Override
    public void closeTab(int position)
    {
        Tab tab = tabManager.getTab(position);
        if (tab == null)
        {
            return;
        }
        // Whether the tab was selected must be read before removal, since removal can change the
        // selection.
        boolean selected = tab == tabManager.getSelectedTab();
        tabManager.removeTab(tab);
        if (selected)
        {
            // The neighbour is the tab that moved into the closed slot, or the new last tab:
            // closing index 2 of 3 selects index 1. Closing the only tab asks for index -1, and
            // when getTab returns null for it a fresh tab is opened.
            Tab next = tabManager.getTab(Math.min(position, tabManager.getTabCount() - 1));
            if (next != null)
            {
                selectTab(next);
            }
            else
            {
                openNewTab();
            }
        }
        // Keeps the stored tab count equal to the live one, which handleLaunchIntent compares
        // against the saved URL list.
        ConfigPrefs.setTabCount(activity, tabManager.getTabCount());
    }

    @Override
    public void closeTab(Tab tab)
    {
        closeTab(tabManager.indexOfTab(tab));
    }

    // 阅读页创建时退出当前标签页的阅读状态
    @Override
    public void clearReadState()
    {
        Tab tab = getCurrentTab();
        if (tab != null)
        {
            tab.clearReadState();
        }
    }

    @Override
    public void removeHistoryView()
    {
        browserView.removeHistoryView();
    }

    @Override
    public void goForward()
    {
        Tab tab = getCurrentTab();
        // Forward navigation is not offered from the home page.
        if (tab != null && !tab.isHomePage())
        {
            tab.goForward();
        }
    }

    @Override
    public void onPageLoaded()
    {
        Tab tab = getCurrentTab();
        if (tab != null)
        {
            browserView.updateBars(tab);
        }
    }

    @Override
    public void updateBottomBarIcons()
    {
        browserView.updateBottomBarIcons();
    }

    @Override
    public void showReadMode()
    {
        attachPageView();
    }

    @Override
    public void onLowMemory()
    {
        for (int i = 0; i < tabManager.getTabCount(); i++)
        {
            // Frees memory by releasing every tab except the one on screen.
            if (tabManager.getTab(i) != getCurrentTab())
            {
                tabManager.getTab(i).release();
            }
        }
    }

    @Override
    public void refreshBottomBarIcons()
    {
        browserView.updateBottomBarIcons();
    }

    @Override
    public void startVideoDownload()
    {
        browserView.startVideoDownload();
    }

    @Override
    public void previousPage()
    {
        // Page turns reuse the volume key actions: 1 for the previous page and 0 for the next.
        onVolumeKey(1);
    }

    @Override
    public void nextPage()
    {
        onVolumeKey(0);
    }
}
