/*
 * Static helpers for the browser: storage-permission checks and prompts, byte and unit formatting,
 * URL and host parsing, status bar and orientation styling, toasts, WeChat sharing, and a two-step
 * data migration. The migration shares state across calls. loadDatabaseData first reads rows from
 * the block-rule, novel and download databases into the static cached* fields. mergeLegacyData
 * later writes those lists back, moves files from the app-specific external directory to shared
 * external storage, and deletes the old directory only if every step succeeded. If
 * loadDatabaseData has not run, the cached lists are null and every insert is skipped. Most
 * helpers catch their own exceptions and return a fallback such as null, "", false or 0.
 */
package com.tormetra.ebrowser.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Size;

import com.kwad.sdk.R;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.entity.ModifyQueueArrEntity;
import com.tormetra.ebrowser.entity.ScriptEntity;
import com.tormetra.ebrowser.entity.LabeledItem;
import com.tormetra.ebrowser.entity.ReadSetting;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.database.BlockUrlRules;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.publiccode.bean.NovelInfoEntity;
import com.tormetra.publiccode.entity.UrlEntity;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.media.cache.VideoCacheManager;
import com.media.cache.model.VideoTaskItem;
import com.media.cache.utils.ReadStateHolder;
import com.tc.lib.entity.DownloadEntity;
import com.tc.lib.entity.FileDownLogEntity;
import com.tc.lib.entity.FileDownloadedEntity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import downloader.base.core.config.PackageInfoCallback;
import downloader.base.core.config.PackageInfoHelper;
import downloader.base.core.config.UpdateConfig;
import downloader.base.core.db.DownloadDao;
import downloader.base.core.db.DownloadDaoHelper;
import pub.devrel.easypermissions.EasyPermissions;

public class ToastUtil {
    /**
     * One storage-permission dialog shared by all callers. showStoragePermissionDialog rebuilds it
     * when the owning activity changes, and its cancel callback resets it to null.
     */
    private static com.tormetra.ebrowser.view.dialog.ConfirmDialog2 confirmDialog = null;
    /**
     * The storage branch is chosen only when the caller passes the STORAGE_PERMISSIONS array
     * itself, because array equals compares identity, not contents. In that branch, a true result
     * from isStorageDenied returns true at once without asking EasyPermissions. On Android 11 and
     * later, all-files access counts as granted even when the runtime permission is not held.
     * Every other permission set goes straight to EasyPermissions.
     */
    public static boolean hasStoragePermission(@NonNull Context context, @NonNull @Size(min = 1) String... perms) {
        //获取存储权限
        if (perms.equals(com.tormetra.publiccode.util.PermissionRequest.STORAGE_PERMISSIONS)) {
            if (com.tormetra.publiccode.util.WebUtils.isStorageDenied(context)) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return (EasyPermissions.hasPermissions(context, perms) || Environment.isExternalStorageManager());
            }
        }
        return EasyPermissions.hasPermissions(context, perms);
    }
    private static boolean isIpv4(String authority) {
        boolean ipv4 = authority.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        if (ipv4) {
            String[] split = authority.split("\\.");
            int part1 = Integer.parseInt(split[0]);
            int part2 = Integer.parseInt(split[1]);
            int part3 = Integer.parseInt(split[2]);
            int part4 = Integer.parseInt(split[3]);
            return part1 < 255 && part2 < 255 && part3 < 255 && part4 < 255;
        }
        return false;
    }
    //拼接下载速度
    public static String formatSpeed(int speed){
        DecimalFormat decimalFormat = new DecimalFormat("0.00");//构造方法的字符格式这里如果小数不足2位,会以0补足.
        DecimalFormat kbFormat = new DecimalFormat("0");

        float kb = (speed *1.0F)/1024;
        float mb=kb/1024;
        if(mb>1){
            return decimalFormat.format(mb)+"M/s";
        }else{
            return kbFormat.format(kb)+"k/s";
        }
    }
    /**
     * Does nothing until BrowserApplication.appContext has been set, so it is safe to call during
     * early startup.
     */
    public static void reportError(String errmsg){
        if(BrowserApplication.appContext == null){
            return;
        }
        com.tormetra.publiccode.util.ErrorReporter.report(BrowserApplication.appContext, errmsg);
    }
    /**
     * Adds 0.5 with the sign of px before the int cast truncates toward zero, so the result rounds
     * half away from zero. At density 3, px 100 gives 33.33 + 0.5, which yields 33. px -100 gives
     * -33.83, which yields -33. It reads appContext, so it must not run before the application
     * context is set.
     */
    public static int pxToDp(int px) {
        float density = BrowserApplication.appContext.getResources().getDisplayMetrics().density;
        return (int) (px / density + (px >= 0 ? 0.5f : -0.5f));
    }
    /**
     * fontColor 1 selects the black resource and any other value selects white. The colours come
     * from the imported R class.
     */
    private static int getColorRes(int fontColor, Activity activity) {
        return (activity.getResources().getColor(fontColor == 1 ? R.color.black : R.color.white));
    }
    /**
     * 判断是否是数字
     */
    public static boolean isDigits(String str) {
        String regex = "[0-9]*";
        Pattern pattern = Pattern.compile(regex);
        return pattern.matcher(str).matches();
    }
    //拼接文件大小
    public static String formatSize(long size){
        DecimalFormat decimalFormat = new DecimalFormat("0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
        float kb = (size *1.0F)/1024;
        float mb=kb/1024;
        float gb = mb/1024;
        if(gb>1){
            if(mb<1000){
                return decimalFormat.format(mb) +"M";
            }
            return decimalFormat.format(gb) +"G";
        }else if(kb<1000){
            return decimalFormat.format(kb) + "K";
        }else{
            return decimalFormat.format(mb) +"M";
        }
    }
    /**
     * Builds the same folder that getM3u8Path uses for shared storage. mergeLegacyData calls this
     * before moving video caches so their parent directory exists. The result of mkdirs is not
     * checked.
     */
    public static void createM3u8Dir(Context mContext){
        File localDir = new File(Environment.getExternalStorageDirectory() + File.separator+ AppConfig.APP_DIR + File.separator+mContext.getPackageName() +File.separator+"m3u8Downloader");
        if (!localDir.exists()) {
            localDir.mkdirs();
        }
    }
    /**
     * Parses a yyyy-MM-dd string as midnight in the default time zone. Integer division of the
     * millisecond gap gives whole days, for example 1.6 days counts as 1. An unparsable string
     * returns 0. The return type is double, but the value is always a whole number.
     */
    public static double daysSince(String pastDate) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        long daysBetween = 0;
        try {
            Date pastDateObj = dateFormatter.parse(pastDate);
            Date currentDateObj = new Date();
            long diffInMillies = currentDateObj.getTime() - pastDateObj.getTime();
            daysBetween = diffInMillies / (1000 * 60 * 60 * 24);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return daysBetween;
    }
    //拼接文件进度
    public static String formatSizeProgress(int size,int totalSize){
        DecimalFormat decimalFormat = new DecimalFormat("0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
        float kb = (size *1.0F)/1024;
        float mb=kb/1024;
        float gb = mb/1024;
        float kb_total = (totalSize *1.0F)/1024;
        float mb_total=kb_total/1024;
        float gb_total = mb_total/1024;
        if(gb_total>1){
            if(mb<1000){
                return decimalFormat.format(mb) +"M/"+decimalFormat.format(mb_total)+"M";
            }
            return decimalFormat.format(gb) +"G/"+decimalFormat.format(gb_total)+"G";
        }else if(kb_total<1000){
            return decimalFormat.format(kb) +"K/"+decimalFormat.format(kb_total)+"K";
        }else{
            return decimalFormat.format(mb) + "M/"+decimalFormat.format(mb_total)+"M";
        }
    }

    public static boolean isSameHost(String hostUrl) {
        try {
            if (hostUrl.endsWith("/")) {
                hostUrl = hostUrl.substring(0, hostUrl.length() - 1);
            }
            String host = ToastUtil.extractHost(hostUrl);
            if (!hostUrl.endsWith(host)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    /**
     * 获取存储权限
     */
    private static void showStoragePermissionDialog(Context cntx) {
        try {
            // A new dialog is built when none exists or when it belongs to a different activity,
            // so it never opens on a stale activity window.
            if (confirmDialog == null || confirmDialog.getOwnerActivity() != cntx) {
                confirmDialog = new com.tormetra.ebrowser.view.dialog.ConfirmDialog2(cntx, new com.tormetra.ebrowser.view.dialog.ConfirmDialog2.Listener() {
                    @Override
                    public void onCancel() {
                        // Clearing the shared field makes the next call build a fresh dialog.
                        confirmDialog = null;
                    }

                    @Override
                    public void onNeutral() {
                    }

                    @Override
                    public void onSettings() {
                        ToastUtil.openAppSettings((Activity) cntx, 5000);
                    }
                }, 3);
                confirmDialog.setOwnerActivity((Activity) cntx);
            }
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
            confirmDialog.setCancelable(false);
            confirmDialog.setMessageText(getAppName(cntx) + "需要存储权限为您提供缓存和下载服务，是否去设置？");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    // 将加载的旧数据写回数据库并转移文件
    public static void mergeLegacyData(Context cntx){
        // Stays true only if every insert and move succeeds. It is the only thing that allows the
        // old directory to be deleted at the end.
        boolean result = true;
        // 阅读模式和广告拦截数据的合并
        try {
            // Each cached list is written back only when it is non-null and non-empty. A missing
            // database skips the whole group.
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            if(db != null) {
                BlockUrlRules manager = new BlockUrlRules(db, cntx);
                if(cachedUrlEntities != null && cachedUrlEntities.size() != 0){
                    manager.insertUrlEntities(cachedUrlEntities);
                }
                if(cachedSiteSettings != null && cachedSiteSettings.size() != 0){
                    manager.insertSiteSettings(cachedSiteSettings);
                }
                if(cachedModifyQueue != null && cachedModifyQueue.size() != 0){
                    manager.insertModifyQueue(cachedModifyQueue);
                }
                if(cachedScripts != null && cachedScripts.size() != 0){
                    manager.insertScripts(cachedScripts);
                }
                if(cachedLabeledItems != null && cachedLabeledItems.size() != 0){
                    manager.insertLabeledItems(cachedLabeledItems);
                }
            }
            SQLiteDatabase novelDb = com.tormetra.publiccode.noveltranscode.db.NovelDbManager.getInstance(cntx).getDatabase();
            if(novelDb != null) {
                com.tormetra.publiccode.noveltranscode.db.DbBookmarkManager mgr = new com.tormetra.publiccode.noveltranscode.db.DbBookmarkManager(novelDb, cntx);
                if(cachedNovelInfos != null && cachedNovelInfos.size() != 0){
                    mgr.insertNovelInfos(cachedNovelInfos);
                }
                if(cachedUrlList != null && cachedUrlList.size() != 0){
                    mgr.insertNovelUrls(cachedUrlList);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
            HttpClient2.report(cntx, com.tormetra.publiccode.util.WebUtils.logUrl + "transferdataerror?type=1&errmsg="+ex.getMessage());
            result = false;
        }
        // 复制的文件的合并
        try {
            // Moves only plain files, not subfolders, from the app-specific APP_DIR into shared
            // external storage under the same name. On API 26 and later Files.move throws if the
            // target exists, which ends this loop and lands in the type 2 report. Before API 26, a
            // failed renameTo clears result and the loop continues.
            File existingFile = new File(cntx.getExternalFilesDir("") + File.separator + AppConfig.APP_DIR + File.separator);
            if (existingFile.exists()) {
                File[] fileList = existingFile.listFiles();
                String addressName = Environment.getExternalStorageDirectory() + File.separator + AppConfig.APP_DIR + File.separator;
                for (int i = 0; i < fileList.length; i++) {
                    if (!fileList[i].isDirectory()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Files.move(Paths.get(fileList[i].getPath()), Paths.get(addressName + fileList[i].getName()));
                        } else {
                            boolean moved = new File(fileList[i].getPath()).renameTo(new File(addressName + fileList[i].getName()));
                            if (!moved) {
                                result = false;
                            }
                        }
                        // A media-scan broadcast for the new location lets media apps index the
                        // moved file. It is sent even when renameTo reported failure.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(Uri.fromFile(new File(addressName + fileList[i].getName())));
                        cntx.sendBroadcast(intent);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            HttpClient2.report(cntx,com.tormetra.publiccode.util.WebUtils.logUrl + "transferdataerror?type=2&errmsg="+ex.getMessage());
            result = false;
        }
        // 合并浏览器中的下载文件
        SQLiteDatabase db = DownloadDaoHelper.getInstance(cntx).getDatabase();
        if (db != null) {
            DownloadDao mgr = new DownloadDao(db, cntx);
            try {
                if (cachedDownloadLogs != null && cachedDownloadLogs.size() != 0) {
                    mgr.insertDownloadLogs(cachedDownloadLogs);
                }
                if (cachedDownloaded != null && cachedDownloaded.size() != 0) {
                    mgr.insertDownloaded(cachedDownloaded);
                    // For each downloaded record, oldPath is the app-specific copy, or the
                    // userDataDir copy when that is the one that exists. newPath is always the
                    // shared location. An empty oldPath means neither old copy exists. An existing
                    // target is deleted first so the move does not collide.
                    for (int i = 0; i < cachedDownloaded.size(); i++) {
                        String oldPath = getDownloadFilePath(cachedDownloaded.get(i).getFilename(), false, cntx);
                        String newPath = getDownloadFilePath(cachedDownloaded.get(i).getFilename(), true, cntx);
                        if (oldPath.equals("")) {
                            continue;
                        }
                        if (!new File(oldPath).exists()) {
                            continue;
                        }
                        if (new File(newPath).exists()) {
                            new File(newPath).delete();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Files.move(Paths.get(oldPath), Paths.get(newPath));
                        } else {
                            boolean moved = new File(oldPath).renameTo(new File(newPath));
                            if (!moved) {
                                result = false;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                HttpClient2.report(cntx,com.tormetra.publiccode.util.WebUtils.logUrl + "transferdataerror?type=3&errmsg="+ex.getMessage());
                result = false;
            }

            try {
                // Inserts the video tasks, then reads every task back and resets each one through
                // updateVideoTask. Failures in this step are only printed, so the folder moves
                // below still run.
                if (cachedVideoTasks != null && cachedVideoTasks.size() != 0) {
                    try {
                        mgr.insertVideoTasks(cachedVideoTasks);
                        List<VideoTaskItem> list = mgr.queryVideoTasks();
                        for (VideoTaskItem taskItem : list) {
                            updateVideoTask(mgr, taskItem);
                        }
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    createM3u8Dir(cntx);
                    for (int i = 0; i < cachedVideoTasks.size(); i++) {
                        // getM3u8Path returns a per-stream directory, so each move relocates a
                        // whole cache folder rather than a single file.
                        String oldPath = getM3u8Path(cachedVideoTasks.get(i).getUrl(), false, cntx);
                        String newPath = getM3u8Path(cachedVideoTasks.get(i).getUrl(), true, cntx);
                        if (oldPath.equals("")) {
                            continue;
                        }
                        if (!new File(oldPath).exists()) {
                            continue;
                        }
                        if (new File(newPath).exists()) {
                            new File(newPath).delete();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Path source = Paths.get(oldPath);
                            Path target = Paths.get(newPath);
                            try {
                                Files.move(source, target);
                            } catch (FileAlreadyExistsException ex) {
                                try {
                                    new File(newPath).delete();
                                    Files.move(source, target);
                                } catch (Exception ex2) {
                                    result  =false;
                                }
                            }catch (Exception ex){
                                ex.printStackTrace();
                                result =false;
                            }
                        } else {
                            boolean moved = new File(oldPath).renameTo(new File(newPath));
                            if (!moved) {
                                result = false;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                HttpClient2.report(cntx,com.tormetra.publiccode.util.WebUtils.logUrl + "transferdataerror?type=4&errmsg="+ex.getMessage());
                result = false;
            }
        }
        // 合并完成后删除数据
        if(result){
            File oldPathDir = new File(cntx.getExternalFilesDir("") + File.separator + AppConfig.APP_DIR);
            ToastUtil.clearDirectory(oldPathDir.getPath());
        }
    }

    // 合并前从数据库加载的数据
    private static ArrayList<UrlEntity> cachedUrlEntities;
    /**
     * These fields are filled by loadDatabaseData and read by mergeLegacyData. They are static and
     * nothing here resets them after a merge, so a second merge would insert the same rows again.
     */
    private static ArrayList<ReadSetting> cachedSiteSettings;
    private static ArrayList<ModifyQueueArrEntity> cachedModifyQueue;
    private static List<ScriptEntity> cachedScripts;
    private static List<LabeledItem> cachedLabeledItems;
    private static List<NovelInfoEntity> cachedNovelInfos;
    private static ArrayList<UrlEntity> cachedUrlList;
    private static List<FileDownLogEntity> cachedDownloadLogs;
    private static ArrayList<FileDownloadedEntity> cachedDownloaded;
    private static ArrayList<VideoTaskItem> cachedVideoTasks;

    /**
     * Passes fontColor 0, which in day mode gives a white bar with dark icons. In night mode
     * setStatusBarStyle ignores fontColor and uses black.
     */
    public static void setStatusBarLight(Activity activity) {
        setStatusBarStyle(activity, 0);
    }

    /**
     * On Android 11 and later this opens the all-files-access page for this package, and earlier
     * versions get the app details page. The outcome arrives in onActivityResult under
     * requestCode.
     */
    public static void requestAllFilesAccess(Activity activity, int requestCode) {
        String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION" : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        Intent intent = new Intent(action);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns the Configuration orientation constant, for example ORIENTATION_PORTRAIT or
     * ORIENTATION_LANDSCAPE.
     */
    public static int getOrientation(Context ctx) {
        return ctx.getResources().getConfiguration().orientation;
    }

    /**
     * Deletes depth-first: files first, then recursion into subfolders, then the now-empty folder
     * itself. A plain file passed as the argument is not a directory and is left untouched. An
     * exception stops the walk and leaves what remains on disk.
     */
    public static void deleteRecursively(File file) {
        try {
            if (file != null && file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                //递归调用，寻找所有文件并删除，
                for (File f : files) {
                    if (f.isFile()) {
                        f.delete();
                        continue;
                    }
                    if (f.isDirectory()) {
                        deleteRecursively(f);
                    }
                }
                //目录为空，直接删除
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the WebView drawing cache, crops it from the top-left corner and scales it to one
     * tenth. In portrait on a 1080x2340 screen, both width and height come out as 1080, giving a
     * 108x108 thumbnail. In landscape both dimensions are the WebView height. The crop is
     * therefore always square. The full cache bitmap is recycled, and any failure returns null.
     */
    public static Bitmap captureWebView(Activity activity, WebView webView) {
        try {
            int screen_width = getScreenWidth(activity);
            int screen_height = getScreenHeight(activity);
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
            Bitmap bm = webView.getDrawingCache();
            Matrix matrix = new Matrix();
            float scaleWidth = 0.1f;
            float scaleHeight = 0.1f;
            matrix.setScale(scaleWidth, scaleHeight);

            int width = screen_width < screen_height ? screen_width : webView.getHeight();
            int height = screen_width >= screen_height ? webView.getHeight() : screen_width;
            Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }

            webView.destroyDrawingCache();
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Blocking network call, so it must run off the main thread. Only the 5 s connect timeout is
     * set, not a read timeout. A non-200 response returns null, and bytes that do not decode also
     * return null. The connection is always closed in the finally block.
     */
    public static Bitmap loadBitmapFromUrl(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();
            try {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        return bmp;
                    }
                } else {
                    return null;
                }
            } finally {
                conn.disconnect();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * numbers holds 1-based position pairs, and each pair is swapped in order before the result is
     * Base64-decoded. With "abcd" and the pair 1,3 the string becomes "cbad" before decoding. An
     * odd count, out-of-range positions or bad Base64 throw and are returned as "".
     */
    public static String descramble(String input, int... numbers) {
        String result = input;
        try {
            for (int i = 0; i < numbers.length; i += 2) {
                result = swapChars(result, numbers[i] - 1, numbers[i + 1] - 1);
            }
            byte[] result_bytes = Base64Util.decode(result);
            return new String(result_bytes);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    // 交换字符
    public static String swapChars(String str, int m, int n) {
        char[] arr = str.toCharArray();
        char temp = arr[m];
        char temp2 = arr[n];
        return str.substring(0, m) + temp2 + str.substring(m + 1, n) + temp + str.substring(n + 1);
    }

    /**
     * Only URLs that contain the search-domain suffix are rewritten. For the news subdomain, the
     * last path segment before any "?" is unscrambled into a pipe-separated value. Type "1" turns
     * the second field into a mobile article URL, and any other type swaps the news host. Other
     * subdomains get the domain replaced and https downgraded to http. Exceptions, such as a value
     * with no pipe, fall through to returning url unchanged.
     */
    public static String rewriteUrl(Context context, String url) {
        try {
            String prefix = "http://";
            String searchDomainSuffix = getSearchDomainSuffix();
            if (url.contains(searchDomainSuffix)) {
                if (url.contains("news" + searchDomainSuffix)) {
                    int lastIndex = url.lastIndexOf("/");
                    String newsId = url.substring(lastIndex + 1).split("\\?")[0];
                    String result = unscrambleUrl(newsId);
                    String[] arry = result.split("\\|");
                    String type = arry[0];
                    if ("1".equals(type)) {
                        return String.format("https://mini.eastday.com/mobile/%s.html?qid=QID_PLACEHOLDER", arry[1]);
                    } else {
                        return url.replaceAll("(?i)http(|s)://news.newshub.example", prefix + "news.newsmirror.example");
                    }
                } else {
                    String reg = "newshub.example";
                    return url.replaceAll("(?i)" + reg, "contentsite.example").replaceAll("(?i)https://", "http://");
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        String authority = "";
        if (!authority.isEmpty()) {
            return "";
        } else {
            return url;
        }
    }
    //检测应用版本信息有无更新
    public static boolean isUpdateRequired(Context context) {
        int zeroSection = UpdateConfig.getForceUpdateFlag(context);
        String minVersion = UpdateConfig.getMinVersion(context);

        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            String curVersion = info.versionName;
            String[] curParts = curVersion.split("\\.");
            String[] minParts = minVersion.split("\\.");
            int diff = 0;
            for (int i = 0; diff == 0 && i < Math.max(curParts.length, minParts.length); i++) {
                diff = Integer.compare(i < curParts.length ? Integer.parseInt(curParts[i]) : 0, i < minParts.length ? Integer.parseInt(minParts[i]) : 0);
            }
            if (diff < 0 && zeroSection == 1) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return false;
    }
    public static String extractHost(String url) {
        try {
            String prefix = url.replaceAll("(?i)http(|s)://", "");
            String[] parts = prefix.split("/");
            String host = parts[0];
            return host;
        } catch (Exception ex) {
            return "";
        }
    }
    /**
     * && binds tighter than ||, so isDestroyed is consulted only on API 17 and later. Null or
     * finishing activities count as dead on every version.
     */
    public static boolean isActivityDead(Activity activity) {
        return activity == null
                || activity.isFinishing()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && activity.isDestroyed();
    }
    /**
     * Rounds half away from zero, like pxToDp. At density 2.75, dp 10 gives 27.5 + 0.5, which
     * yields 28.
     */
    public static int dpToPx(int dp) {
        float density = BrowserApplication.appContext.getResources().getDisplayMetrics().density;
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }

    /**
     * Runs descramble twice, each time with its own three position pairs. The decoded text of the
     * first pass is the input to the second, so the value is Base64 inside Base64. Null or empty
     * input returns "", and any failing pass also yields "".
     */
    public static String unscrambleUrl(String url) {
        String result = "";
        if (url == null || url.length() == 0) {
            return result;
        }
        String s1 = descramble(url, 9, 12, 7, 17, 18, 20);
        String s2 = descramble(s1, 1, 8, 3, 5, 4, 13);
        result = s2;
        return result;
    }

    /**
     * Called only when access is already available. The request paths report back through
     * onActivityResult or EasyPermissions under the given requestCode, never through this
     * callback.
     */
    public interface PermissionCallback {
        void onGranted();
    }
    /**
     * Below Android 6 permissions are granted at install, so the callback runs at once. On Android
     * 11 and later without access, a dialog offers the all-files-access page. Between the two, a
     * true getStoragePermission flag shows the go-to-settings dialog; otherwise the app's
     * explanation dialog is shown and the runtime request is fired. context must be an Activity on
     * every request path.
     */
    public static void checkStoragePermission(Context context, int requestCode, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (hasStoragePermission(context, com.tormetra.publiccode.util.PermissionRequest.STORAGE_PERMISSIONS)) {
                callback.onGranted();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    com.tormetra.ebrowser.view.dialog.PermissionUtil.showAllFilesAccessDialog((Activity) context, () -> {
                        Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        ((Activity) context).startActivityForResult(intent, requestCode);
                    });
                } else {
                    if (ConfigPrefs.getStoragePermission(context)) {
                        ToastUtil.showStoragePermissionDialog(context);
                    } else {
                        com.tormetra.publiccode.util.PermissionRequest.createStorageDialog(context, requestCode).show();
                        EasyPermissions.requestPermissions((Activity) context, "需要存储的权限", requestCode,
                                com.tormetra.publiccode.util.PermissionRequest.STORAGE_PERMISSIONS);
                    }
                }
            }
        } else {
            callback.onGranted();
        }
    }

    /**
     * Counts each CJK ideograph as width 1 and any other character as 0.5, and cuts at a width of
     * 3. "abcdefg" reaches 3 at the sixth character and returns "abcdef". "中文a字" reaches 3.5 on
     * "字", so it returns "中文a" without it. The exact equality checks work because sums of 0.5 and
     * 1 are exact in double. A string shorter than width 3 returns null.
     */
    public static String truncateToWidth(String input) {
        double width = 0;
        for (int i = 0; i < input.length(); i++) {
            String s = input.substring(i, i + 1);
            boolean chinese = s.matches("[\u4e00-\u9fa5]");
            width += (chinese)? 1 : 0.5;
            if(width == 3.5){
                return input.substring(0, i);
            }else if(width == 3){
                return input.substring(0, i + 1);
            }
        }
        return null;
    }
    /**
     * Sends the stored md5 along with the request. Only a response that carries a "url" key
     * replaces the table: it clears all rows, inserts the title/url pairs and saves the new md5.
     * Otherwise the existing rows and md5 stay. The manager is created before the request and used
     * later inside the async callback. No failure callback is supplied.
     */
    public static void syncBlockRules(Context context){
        SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
        if(db == null){
            return;
        }
        BlockUrlRules manager = new BlockUrlRules(db, context);
        String url = SettingsStore.getInstance().getValidDomain()+"/AppSettings.ashx?type=40&md5="+ConfigPrefs.getSugMd5(context);
        HttpClient2.get(context,url, new HttpClient2.Callback() {
            @Override
            public void success(String body) {
                try{
                    JSONObject jsonObject = new JSONObject(body);
                    if(jsonObject.has("url")){
                        manager.clearAll();
                        manager.insertSearchPairs(jsonObject.optJSONArray("title"),jsonObject.optJSONArray("url"));
                        ConfigPrefs.setSugMd5(context,jsonObject.optString("md5"));
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }
    /**
     * Returns a per-stream folder path ending in a separator, named after the URL's file name.
     * With isOut true the path is shared storage plus this app's package; with isOut false it is
     * the app-specific directory plus the literal "packagename". The path is never empty, so it
     * does not depend on the folder existing.
     */
    public static String getM3u8Path(String streamPath, boolean isOut, Context cntx){
        String fileName = ReadStateHolder.getFileNameFromUrl(streamPath);
        String safename = fileName;
        String path = "";
        String prefix = (isOut ? Environment.getExternalStorageDirectory() : cntx.getExternalFilesDir("")) + File.separator;
        String packageName = isOut?  cntx.getPackageName() : "packagename";
        try {
            path = prefix + (AppConfig.APP_DIR + File.separator
                    + packageName + File.separator+"m3u8Downloader" + File.separator + safename + File.separator);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return path;
    }

    /**
     * sp转换px
     *
     * @param spValue sp值
     */
    public static int spToPx(float spValue) {
        return (int) (spValue * BrowserApplication.appContext.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
    /**
     * Unlike setStatusBarStyle, fontColor here is used directly as the bar colour value. Icons are
     * dark unless browser_model is "night". Does nothing below Lollipop.
     */
    public static void applyStatusBarStyle(Activity activity, int fontColor) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            String brightness = preferences.getString("browser_model", "day");
            com.tormetra.publiccode.util.StatusBarLightMode.setStatusBarColorAndDark(activity, fontColor, !brightness.equals("night"));
        }
    }
    /**
     * For isOut true it always returns the shared path, whether or not the file exists. For isOut
     * false it returns the app-specific path if that file exists, else the userDataDir copy if
     * that exists, else "". mergeLegacyData treats "" as nothing to move.
     */
    private static String getDownloadFilePath(String gcid, boolean isOut,Context cntx){
        String prefix = (isOut ? Environment.getExternalStorageDirectory() : cntx.getExternalFilesDir("")) + File.separator;
        String packageName = isOut?  cntx.getPackageName() : "packagename";
        String localFilePath = prefix + (AppConfig.APP_DIR + File.separator
                + packageName + File.separator) + gcid;
        String secondFilePath = BrowserApplication.userDataDir + (AppConfig.DATA_DIR) + gcid;
        File file = new File(localFilePath);
        File secondFile = new File(secondFilePath);
        if (file.exists() ||isOut) {
            return localFilePath;
        } else if (secondFile.exists()) {
            return secondFilePath;
        } else {
            return "";
        }
    }
    /**
     * Picks the largest unit whose value is strictly above 1. 3221225472 bytes gives "3.0G".
     * Exactly 1048576 gives mb = 1, which is not above 1, so it prints "1024.0K".
     */
    public static String formatSizeGb(long size){
        DecimalFormat decimalFormat = new DecimalFormat("0.0");//构造方法的字符格式这里如果小数不足1位,会以0补足.
        float kb = (size *1.0F)/1024;
        float mb=kb/1024;
        float gb = mb/1024;
        if(gb>1){
            return decimalFormat.format(gb) +"G";
        }else if(mb>1){
            return decimalFormat.format(mb) +"M";
        }else{
            return decimalFormat.format(kb) + "K";
        }
    }
    /**
     * 根据日夜模式设置状态栏颜色
     */
    public static void setStatusBarStyle(Activity activity, int fontColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            String brightness = preferences.getString("browser_model", "day");
            if(brightness.equals("night")) {
                com.tormetra.publiccode.util.StatusBarLightMode.setStatusBarColorAndDark(activity, Color.BLACK,false);
            }else {
                com.tormetra.publiccode.util.StatusBarLightMode.setStatusBarColorAndDark(activity, getColorRes(fontColor,activity), fontColor == 0);
            }
        }
    }
    public static Boolean isValidUrl(String url,int fontcolor) {

        if(!url.contains("://")){
            url = "http://" + url;
        }
        return isValidHost(url);
    }
    /**
     * GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled but kept their data. Null
     * or empty names return false without querying.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName != null && !"".equals(packageName)) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }
    // 加载数据库中的数据
    public static void loadDatabaseData(Context context){
        try{
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            SQLiteDatabase readdb = com.tormetra.publiccode.noveltranscode.db.NovelDbManager.getInstance(context).getDatabase();
            SQLiteDatabase loaddb = DownloadDaoHelper.getInstance(context).getDatabase();
            if(db != null) {
                BlockUrlRules manager = new BlockUrlRules(db, context);
                cachedUrlEntities = manager.queryUrlEntities();
                cachedSiteSettings = manager.querySiteSettings();
                cachedModifyQueue = manager.queryModifyQueue();
                cachedScripts = manager.queryScripts();
                cachedLabeledItems = manager.queryLabeledItems();
            }
            if(readdb != null){
                com.tormetra.publiccode.noveltranscode.db.DbBookmarkManager mgr = new com.tormetra.publiccode.noveltranscode.db.DbBookmarkManager(readdb, context);
                cachedUrlList = mgr.queryNovelUrls();
                cachedNovelInfos = mgr.queryNovelInfos();
            }
            if(loaddb != null){
                DownloadDao mgr = new DownloadDao(loaddb, context);
                cachedDownloadLogs =  mgr.queryDownloadLogs();
                cachedDownloaded =  mgr.queryDownloaded();
                cachedVideoTasks = mgr.queryAllVideoTasks();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
    // 分享网页到微信
    public static void shareWebpage(String scene, String webpageTitle, Bitmap thumb, String url, IWXAPI iwxapi, Context context){
        boolean isTimelineCb = "circle".equals(scene);

        if(!iwxapi.isWXAppInstalled()){//判断是否安装微信
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = webpageTitle;
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        if(isTimelineCb){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else{
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        iwxapi.sendReq(req);
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
    }
    // 获取应用名称
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the range U+4E00 to U+9FBF and find(), so a single ideograph anywhere is enough.
     * containsChineseChars uses the narrower range ending at U+9FA5.
     */
    public static boolean containsChinese(String title) {
        if (title == null) {
            return false;
        }
        Pattern p = Pattern.compile("[\\u4E00-\\u9FBF]+");
        Matcher m = p.matcher(title);
        return m.find();
    }
    // 分享图片到微信
    public static void shareImage(String scene, String path, IWXAPI iwxapi, Context context){
        boolean isTimelineCb = "circle".equals(scene);
        if(!iwxapi.isWXAppInstalled()){//判断是否安装微信
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }
        Bitmap thumb = decodeFileToBitmap(path);
        if (thumb == null) {
            thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        }
        WXImageObject imgObj = new WXImageObject(thumb);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        if(isTimelineCb){
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }else{
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        iwxapi.sendReq(req);
        if (thumb != null && !thumb.isRecycled()) {
            thumb.recycle();
        }
    }
    // 生成微信请求的transaction
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    /**
     * The new-task flag lets this start from a non-Activity context. Launch failures inside the
     * try are only printed.
     */
    public static void openWeixin(final Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            com.tormetra.publiccode.util.WebUtils.startActivitySafely(context, intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * An exception or undecodable bytes leave the result null. A null string throws inside the try
     * and also returns null.
     */
    public static Bitmap decodeBase64ToBitmap(String base64String) {
        Bitmap bitmap = null;
        try {
            //Base64解码
            byte[] decodedBytes = Base64Util.decode(base64String, 0, base64String.length());
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }
    /**
     * Runs on a background executor. It sends the last saved timestamp to the server, and only a
     * response with a "url" key triggers work. The old zip is deleted, the new one is streamed
     * into filesDir/hwz.zip in 1 KB chunks, and it is unzipped into filesDir. The new timestamp is
     * saved last, so any earlier failure keeps the old one and the next run asks again.
     */
    public static void downloadAndUnzipHwz(Context context) {
        ExecutorManager.getInstance().getExecutor().execute(() -> {
            try {
                String url = com.tormetra.publiccode.util.AppPrefs.getValidDomain(context)
                        +"/websites/AppSettings.ashx?type=3&PackageName="+ context.getPackageName()
                        + "&timestamp="+context.getSharedPreferences("config",Context.MODE_PRIVATE).getLong("updatetime",0L);
                String body = HttpClient2.getSync(context, url,null);
                JSONObject jsonObject = new JSONObject(body);
                if(!jsonObject.has("url")){
                    return;
                }
                String zipFilePath = context.getFilesDir() + "/hwz.zip";
                File file = new File(zipFilePath);
                if(file.exists()){
                    file.delete();
                }
                //从URL下载ZIP文件
                URL downloadUrl = new URL(jsonObject.getString("url"));
                URLConnection connection = downloadUrl.openConnection();
                // 指定保存ZIP文件的路径和文件名
                try (InputStream inputStream = connection.getInputStream();
                     OutputStream outputStream = new FileOutputStream(zipFilePath)) {
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                }

                //解压缩ZIP文件
                StorageUtils.unzipFile(file, context.getFilesDir() + "/", new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        AppPrefs.onZipExtracted();
                    }
                });
                // A missing "timestamp" key makes getLong throw, so updatetime is not advanced
                // even though the zip was already extracted.
                context.getSharedPreferences("config",Context.MODE_PRIVATE).edit().putLong("updatetime",jsonObject.getLong("timestamp")).apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }
    /**
     * Upper-cases with the default locale.
     */
    public static String getDeviceModel() {
        return Build.MODEL.toUpperCase();
    }
    /**
     * Same day arithmetic as daysSince, but returns whole days as a long and 0 for an unparsable
     * date.
     */
    public static long daysSinceLong(String startDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date startDateParsed = sdf.parse(startDate);
            Date currentDate = new Date();

            long diff = currentDate.getTime() - startDateParsed.getTime();
            return diff / (1000 * 60 * 60 * 24);
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Matches U+4E00 to U+9FA5. isValidHost uses it to reject URLs that contain ideographs.
     */
    public static boolean containsChineseChars(String input) {
        return Pattern.compile("[\u4e00-\u9fa5]").matcher(input).find();
    }

    /**
     * The toast is LENGTH_LONG and cancelled after delayMillis, so it stays up for the shorter of
     * the two times. The Handler is created inside runOnUiThread, so it is bound to the main
     * looper.
     */
    public static void showDelayedToast(final Activity activity, final String message, final long delayMillis) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Reaches through Application.mLoadedApk into LoadedApk.mReceivers, a map of receiver maps.
     * For each receiver whose class name contains ProxyChangeListener, it invokes onReceive with a
     * proxy-change intent so WebView re-reads the system proxy. context must be the Application
     * instance for the field read. When Tab.state is at most 1, each match sleeps 1 s on the
     * calling thread and reloads url. With no match, url is loaded once without delay.
     * NoClassDefFoundError is caught separately because it is an Error, not an Exception.
     */
    public static void reloadWithProxy(Context context, WebView webView, String url) {
        try {
            Class<?> applicationClass = Class.forName("android.app.Application");
            Field loadedApkField = applicationClass.getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            Object loadApk = loadedApkField.get(context);

            Class<?> loadedApkClass = Class.forName("android.app.LoadedApk");
            Field receiversField = loadedApkClass.getDeclaredField("mReceivers");
            receiversField.setAccessible(true);
            Map receivers = (Map) receiversField.get(loadApk);
            boolean findProxyReceiver = false;

            for (Object receiver : receivers.values()) {
                for (Object key : ((Map) receiver).keySet()) {
                    Class<?> keyType = key.getClass();
                    if (keyType.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = keyType.getDeclaredMethod("onReceive", Context.class, Intent.class);
                        Intent intent = new Intent(Proxy.PROXY_CHANGE_ACTION);
                        onReceiveMethod.invoke(key, context, intent);
                        if (Tab.state <= 1) {
                            Thread.sleep(1000);
                            webView.loadUrl(url);
                            findProxyReceiver = true;
                        }
                    }
                }
            }

            if (Tab.state <= 1 && !findProxyReceiver) {
                webView.loadUrl(url);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (NoClassDefFoundError ex2) {
            ex2.printStackTrace();
        }
    }

    /**
     * Any object that is not a DownloadEntity is cast to VideoTaskItem. The task is removed from
     * the cache manager, marked state 7, has its pause state written through the DAO, and is then
     * updated and saved in the cache manager again.
     */
    private static void updateVideoTask(DownloadDao mgr, Object data){
        if (!(data instanceof DownloadEntity)) {
            VideoTaskItem item = (VideoTaskItem) data;
            VideoCacheManager.getInstance().removeTask(item);
            item.setTaskState(7);
            mgr.updatePauseState(item.getIfPause(), item.getUrl(), true);
            VideoCacheManager.getInstance().updateTask(item);
            VideoCacheManager.getInstance().saveTask(item);
        }
    }
    // 判断时间间隔给待夜间模式是否开启
    public static boolean isNightTime(Date startTime,String endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = sdf.format(startTime);
        int startmonth = Integer.parseInt(formattedDate.substring(5,7));
        int startday = Integer.parseInt(formattedDate.substring(8,10));
        int starthour = Integer.parseInt(formattedDate.substring(11,13));
        int endmonth = Integer.parseInt(endTime.substring(5,7));
        int endday = Integer.parseInt(endTime.substring(8,10));
        int endhour = Integer.parseInt(endTime.substring(11,13));
        if(startmonth > endmonth){
            return false;
        }
        if((startday - endday == 1) && (starthour < 7) && (endhour >= 21)){
            return true;
        }else if((startday == endday) && (starthour< 7 || endhour >= 21)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Removes the directory itself as well as its contents. Passing a plain file does nothing.
     */
    public static void clearDirectory(String filename) {
        File path = new File(filename);
        deleteRecursively(path);
    }

    // 判断当前网络类型：WiFi返回true，移动网络返回false，都未连接返回null
    public static Boolean isNetworkConnected(Context context) {
        //获取手机所有连接管理对象，包括对wi-fi，net等

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Three-state result: true for Wi-Fi connected or connecting, false for mobile connected
        // or connecting, null for neither. Wi-Fi is checked first and wins when both are up. A
        // null NetworkInfo for a missing radio throws, is ignored, and is treated as not
        // connected.
        Boolean result = null;
        try {
            NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                result = true;
            }
        } catch (Exception e) {

        }
        if (result == null) {
            try {
                NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                if (wifiState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTING) {
                    result = false;
                }
            } catch (Exception e) {

            }
        }

        return result;

    }

    /**
     * The layout, background and text colour follow BrowserApplication.nightTheme. Both text
     * colours are half-transparent, with alpha 0x80. The toast sits 80 dp above the bottom edge.
     */
    public static void showCustomToast(Activity activity,String message){
        // 获取自定义View的布局文件
        final View customView = LayoutInflater.from(activity).inflate(R.layout.custom_toast, null);
        LinearLayout ll = customView.findViewById(R.id.ll);
        ll.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.text_night_background_shape : R.drawable.text_background_shape);
        TextView tv = customView.findViewById(R.id.tv);
        tv.setText(message);
        tv.setTextColor(Color.parseColor(BrowserApplication.nightTheme ? "#80FFFFFF" : "#80000000"));
        // 创建Toast
        final Toast toast = new Toast(activity);
// 底部显示
        toast.setGravity(Gravity.BOTTOM, 0, ToastUtil.dpToPx(80));
// 设置显示时长
        toast.setDuration(Toast.LENGTH_SHORT);
// 设置显示自定义View
        toast.setView(customView);
// 显示Toast
        toast.show();
    }

    public static int getSdkVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception ignored) {
            return 0;
        }
    }
    /**
     * result is the request code that onActivityResult later receives.
     */
    public static void openAppSettings(Activity cntx, int result) {
        cntx.startActivityForResult(new Intent()
                .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", cntx.getPackageName(), null)), result);
    }

    /**
     * Expects defaultRss to end with a closing brace, which is dropped and re-added after the new
     * key. "{a:1}" with area "x" becomes {a:1,currentArea:"x"}. Nothing changes when either string
     * is empty or the key is already present. area is inserted without escaping.
     */
    public static String appendCurrentArea(String defaultRss, String area) {
        if (!defaultRss.isEmpty() && !area.isEmpty()
                && defaultRss.indexOf(",currentArea:") == -1) {
            defaultRss = defaultRss.substring(0, defaultRss.length() - 1)
                    + ",currentArea:\""
                    + area + "\"}"; // 添加新元素
        }
        return defaultRss;
    }

    /**
     * Uses the application context, so it can be called without an activity. It must still run on
     * a thread with a looper.
     */
    public static void showCenterToast(String message) {
        Toast toast = Toast.makeText(BrowserApplication.appContext, message, Toast.LENGTH_SHORT);
        // 设置 Toast 显示的位置
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Reports the current height in pixels, so in landscape this is the shorter side.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static boolean isValidHost(String url) {
        try {
            if (url == null || url.length() == 0){
                return false;
            }
            if (containsChineseChars(url)) {
                return false;
            }
            String host = extractHost(url);
            if (host.equals("")) {
                return false;
            }
            if (host.contains(":")) {
                String[] parts = host.split(":");
                // Only a host made entirely of colons, such as ":", splits into an empty array.
                if (parts.length == 0) {
                    return false;
                }
                String port = parts[parts.length - 1];
                if (!isDigits(port)) {
                    return false;
                } else if (port.length() > 5 || Integer.parseInt(port) > 65535) {
                    return false;
                }
                host = parts[0];
            }

            String[] parts = host.split("\\.");
            boolean validHost = true;
            if (!(parts.length > 1 && !parts[0].equals(""))
                    || !Pattern.compile("^[A-Za-z]{2,}$").matcher(parts[parts.length - 1]).find()) {
                validHost = false;
            }
            if (!validHost) {
                validHost = isIpv4(host);
            }
            return validHost;
        } catch (Throwable ex) {
            com.tormetra.publiccode.util.ErrorReporter.reportException(BrowserApplication.appContext, ex);
            return false;
        }
    }

    /**
     * Any other mode leaves the requested orientation unchanged.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public static void setOrientation(Activity activity, int mode) {
        switch (mode) {
            case 1:
                // 跟随用户设置
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case 3:
                // 设置为竖屏
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                // 设置为横屏
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    /**
     * Shown through the application context.
     */
    public static void showShortToast(String message) {
        Toast.makeText(BrowserApplication.appContext, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * With storage access, the callback reports this app's package and uses userDataDir plus
     * DATA_DIR as the alias. Without it, it reports AppConfig.PACKAGE_NAME with an empty alias.
     * getSource is null in both cases.
     */
    public static void registerPackageInfo(Context context){
        if(hasStoragePermission(context,
                com.tormetra.publiccode.util.PermissionRequest.STORAGE_PERMISSIONS)){
            PackageInfoHelper.getInstance().register(new PackageInfoCallback() {
                @Override
                public String getPackageName() {
                    return context.getPackageName();
                }

                @Override
                public String getAlias() {
                    return BrowserApplication.userDataDir + AppConfig.DATA_DIR;
                }

                @Override
                public String getSource() {
                    return null;
                }
            });
        }else{
            PackageInfoHelper.getInstance().register(new PackageInfoCallback() {
                @Override
                public String getPackageName() {
                    return AppConfig.PACKAGE_NAME;
                }

                @Override
                public String getAlias() {
                    return "";
                }

                @Override
                public String getSource() {
                    return null;
                }
            });
        }
    }
    /**
     * The leading dot and trailing slash make rewriteUrl's contains checks match only that domain
     * followed by a path. Prefixing "news" targets its news subdomain.
     */
    public static String getSearchDomainSuffix(){
        String suffix = ".newshub.example/";
        return suffix;
    }

    /**
     * Reports the current width in pixels, so in portrait this is the shorter side.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Decodes at full resolution. A missing or undecodable file gives null, which shareImage
     * replaces with the launcher icon.
     */
    private static Bitmap decodeFileToBitmap(String filePath) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bitmap;
    }

}
