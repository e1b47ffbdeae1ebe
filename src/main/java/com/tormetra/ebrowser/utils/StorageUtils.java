/*
 * Static helpers for storage and files: readiness and free-space checks, directory creation, zip
 * extraction that reports through ResultCallback, reading and installing apk files, and saving
 * page icons as PNG. Free space is measured on the nearest existing folder of
 * AppConfig.storageRoot.
 */
package com.tormetra.ebrowser.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import androidx.core.content.FileProvider;

import com.tormetra.ebrowser.BrowserApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Storage checks and file work: directories, unzip, apk info and install, saved icons.
 */
public class StorageUtils {

    // 可用空间低于此值时视为存储不可用
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isSdcardAvailable() {
        return isExternalStorageReady();
    }

    /**
     * External storage is mounted and the storage root has at least 10 MB free.
     */
    public static boolean isStorageAvailable() {
        // For example, a mounted card whose root has 5 MB free still counts as unavailable.
        if (!isExternalStorageReady()) {
            return false;
        }
        return getFreeBytes(AppConfig.storageRoot) >= MIN_FREE_BYTES;
    }

    public static boolean isStorageReady() {
        return isStorageAvailable();
    }

    private static long getFreeBytes(String path) {
        try {
            File dir = new File(path);
            // Walks up to the closest existing ancestor so a root not yet created still reports
            // its volume's space, for example a missing "a/b/c" is measured at "a/b" or "a".
            while (dir != null && !dir.exists()) {
                dir = dir.getParentFile();
            }
            // When no ancestor exists, the external storage directory is measured instead.
            if (dir == null) {
                dir = Environment.getExternalStorageDirectory();
            }
            StatFs stat = new StatFs(dir.getPath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure counts as no free space, which makes isStorageAvailable return false.
            return 0;
        }
    }

    public static boolean isNetworkAvailable() {
        // Any non-null result from ToastUtil counts as connected.
        return ToastUtil.isNetworkConnected(BrowserApplication.appContext) != null;
    }

    public static void ensureDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static boolean fileExists(String path) {
        // A null path counts as missing.
        return path != null && new File(path).exists();
    }

    public static String formatSize(long size) {
        return ToastUtil.formatSize(size);
    }

    /**
     * Unpacks zipFile into destDir (created when missing). The callback, when given, gets destDir
     * after every entry is written; it is not called when unpacking fails.
     */
    public static void unzip(File zipFile, String destDir, ResultCallback callback) {
        try {
            File dest = new File(destDir);
            // The destination is created up front so an archive with no entries still leaves an
            // existing folder.
            dest.mkdirs();
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
                ZipEntry entry;
                byte[] buffer = new byte[8192];
                while ((entry = zis.getNextEntry()) != null) {
                    File out = new File(dest, entry.getName());
                    if (entry.isDirectory()) {
                        out.mkdirs();
                    } else {
                        // Parents are created per file because an archive may list a file before,
                        // or without, its folder entry.
                        File parent = out.getParentFile();
                        if (parent != null) {
                            parent.mkdirs();
                        }
                        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
                            int n;
                            // The zip stream returns -1 at the end of the current entry, so this
                            // loop copies exactly one entry.
                            while ((n = zis.read(buffer)) != -1) {
                                os.write(buffer, 0, n);
                            }
                        }
                    }
                    zis.closeEntry();
                }
            }
            // Called synchronously on the unzipping thread, after the last entry is written.
            if (callback != null) {
                callback.onResult(destDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void unzipFile(File zipFile, String destDir, ResultCallback callback) {
        unzip(zipFile, destDir, callback);
    }

    // apk 文件的图标与名称
    private static ApplicationInfo getApkInfo(Activity activity, String apkPath) {
        PackageManager pm = activity.getPackageManager();
        // Parses the apk file itself, so it need not be installed.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Pointing both source dirs at the archive lets loadIcon and loadLabel read resources from
        // the uninstalled file.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return appInfo;
    }

    public static Drawable getApkIcon(Activity activity, String apkPath) {
        try {
            ApplicationInfo appInfo = getApkInfo(activity, apkPath);
            return appInfo == null ? null : appInfo.loadIcon(activity.getPackageManager());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getApkLabel(Activity activity, String apkPath) {
        try {
            ApplicationInfo appInfo = getApkInfo(activity, apkPath);
            // Null when the archive cannot be parsed or loading throws.
            return appInfo == null ? null : appInfo.loadLabel(activity.getPackageManager()).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void installApk(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start as its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N a file uri handed to another app throws, so a FileProvider content uri
        // with a read grant is used; the authority must match a provider declared as the package
        // name plus ".fileprovider".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Saves a page icon as getFilesDir()/domain.png, where the home-page grid looks for icons.
     */
    public static void saveScreenshot(Activity activity, String domain, Bitmap bitmap) {
        // Without a bitmap or a non-empty domain nothing is written.
        if (bitmap == null || domain == null || domain.length() == 0) {
            return;
        }
        // An existing icon for the same domain is overwritten.
        File file = new File(activity.getFilesDir(), domain + ".png");
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
