/*
 * Gives the browser access to the zoom script unpacked from the resource bundle, cached in a
 * lazily built single instance, and passes hash-list and video-guide preferences through to
 * ConfigPrefs and publiccode's AppPrefs. onZipExtracted and markDataReady drop the cached script
 * so the next getZoomScript reads the new file; clearPrefs also drops the instance itself.
 */
package com.tormetra.ebrowser.utils;

import android.content.Context;

import com.tormetra.ebrowser.BrowserApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Browser-side preferences and the scripts unpacked from the server resource bundle (hwz.zip,
 * extracted into getFilesDir()). Values live in the same "config" file as ConfigPrefs and
 * publiccode's AppPrefs.
 */
public class AppPrefs {

    // 缩放后重排文字的脚本，{zoomsize} 由调用方替换为页面宽度
    private static final String DEFAULT_ZOOM_SCRIPT = "javascript:(function(){"
            + "var s=document.getElementById('ebrowser_zoom_style');"
            + "if(!s){s=document.createElement('style');s.id='ebrowser_zoom_style';"
            + "(document.head||document.documentElement).appendChild(s);}"
            + "s.innerHTML='p,div,span,td,li,a,h1,h2,h3,h4,h5,h6{max-width:{zoomsize}px !important;"
            + "word-wrap:break-word !important;}';})()";

    private static AppPrefs instance;

    private final Context context;
    private String zoomScript;

    private AppPrefs(Context context) {
        // Keeps the application context when there is one, so the single instance does not hold an
        // activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized AppPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new AppPrefs(context);
        }
        return instance;
    }

    /**
     * The zoom script from the unpacked bundle (zoom.js), or the built-in one when the bundle has
     * none. It is read once and kept until the bundle is unpacked again.
     */
    public String getZoomScript() {
        if (zoomScript == null) {
            String script = readFile(new File(context.getFilesDir(), "zoom.js"));
            // A missing, unreadable or empty zoom.js falls back to the built-in script.
            zoomScript = script != null && script.length() > 0 ? script : DEFAULT_ZOOM_SCRIPT;
        }
        return zoomScript;
    }

    private static String readFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            // read() may return fewer bytes than asked, so it loops until the buffer is full or
            // the stream ends; if the file shrank, only the off bytes actually read become the
            // string.
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                off += n;
            }
            return new String(data, 0, off, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 资源包解压完成：丢弃缓存的脚本，下次使用时重新读取
    public static synchronized void onZipExtracted() {
        if (instance != null) {
            instance.zoomScript = null;
        }
    }

    public static void markDataReady(Context context, boolean ready) {
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("data_ready", ready).apply();
        // The cache is dropped whether the flag is set to true or false.
        onZipExtracted();
    }

    /**
     * Drops what only lives for one browsing session: the list of tabs waiting to reload and the
     * cached scripts.
     */
    public static synchronized void clearPrefs() {
        if (BrowserApplication.appContext != null) {
            // An empty list is saved over the stored one, so no tabs wait for reload in the next
            // session.
            ConfigPrefs.saveHashCodeList(BrowserApplication.appContext, new ArrayList<String>());
        }
        // Dropping the instance also drops its cached script; the next getInstance builds a fresh
        // one.
        instance = null;
    }

    public static List<String> getHashCodeList(Context context) {
        return ConfigPrefs.getHashCodeList(context);
    }

    public static void saveHashCodeList(Context context, List<String> list) {
        ConfigPrefs.saveHashCodeList(context, list);
    }

    // 视频引导页是否已显示
    public static boolean getVideoGuide(Context context) {
        return com.tormetra.publiccode.util.AppPrefs.isVideoShowGuide(context);
    }

    public static void setVideoGuide(Context context, boolean shown) {
        com.tormetra.publiccode.util.AppPrefs.saveVideoShowGuide(context, shown);
    }
}
