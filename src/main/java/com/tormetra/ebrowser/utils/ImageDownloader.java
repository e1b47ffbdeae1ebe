/*
 * Downloads images with a shared OkHttp client on the ExecutorManager pool, either silently into
 * the app's files dir for home-page icons or to a user-chosen path with a page referrer, a media
 * scan and a toast. Both paths use save, which streams into a temporary file and renames it into
 * place. It also points the video cache at a folder under the cache dir.
 */
package com.tormetra.ebrowser.utils;

import android.content.Context;

import com.google.android.exoplayer2.util.VideoCacheRoot;
import com.google.android.exoplayer2.util.PathProvider;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.export.TipToaster;
import com.tormetra.ebrowser.utils.media.MediaScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.download.data.db.DownloadDao;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Saves images from the web to files: home-page icons and images the user saves from a page.
 */
public class ImageDownloader {

    private static final OkHttpClient client = new OkHttpClient();

    private static DownloadDao downloadDb;

    public static void setDownloadDb(DownloadDao dao) {
        downloadDb = dao;
    }

    /**
     * Fetches url into getFilesDir()/fileName in the background.
     */
    public static void download(final Context context, final String url, final String fileName) {
        // Runs on the shared pool, so the caller returns at once; a failure is only logged and the
        // caller is never told.
        ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // No referrer is sent for icon downloads.
                    save(url, null, new File(context.getFilesDir(), fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saves the image at imageUrl (requested with pageUrl as referrer) to path in the background,
     * makes it visible to the gallery and tells the user where it went.
     */
    public static void download(final TipToaster tipToaster, final String pageUrl, final String imageUrl, final String path) {
        ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(path);
                try {
                    save(imageUrl, pageUrl, file);
                    // Scanning the new file makes it show up in the gallery.
                    MediaScanner.scanFile(BrowserApplication.appContext, file.getPath());
                    ConfigPrefs.setShowImgNotice(BrowserApplication.appContext, true);
                    // The toast names the folder, not the file, and is requested from the pool
                    // thread.
                    tipToaster.showMessage("图片已保存到 " + file.getParent());
                } catch (IOException e) {
                    e.printStackTrace();
                    tipToaster.showMessage("图片保存失败");
                }
            }
        });
    }

    private static void save(String url, String referer, File file) throws IOException {
        // Missing folders on the way to the target are created first.
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Request.Builder builder = new Request.Builder().url(url);
        if (referer != null && referer.startsWith("http")) {
            builder.header("Referer", referer);
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // Data goes to name.tmp first and is renamed only after a complete copy, so the target
            // name never holds a half-written image.
            File tmp = new File(file.getPath() + ".tmp");
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            // When the rename fails the temporary file is removed and the error is reported as an
            // IOException.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("cannot write " + file);
            }
        }
    }

    /**
     * Gives the video cache its root folder (the app's external cache dir + "/video", as the
     * browser sets it on start) when it has none yet.
     */
    public static void initCacheDir(Context context) {
        // A null context falls back to the application context.
        Context ctx = context != null ? context : BrowserApplication.appContext;
        String dir;
        File external = ctx.getExternalCacheDir();
        // Uses the external cache dir when there is one, else the internal cache dir, with
        // "/video" added, for example "<cache>/video".
        dir = (external != null ? external.getPath() : ctx.getCacheDir().getPath()) + "/video";
        StorageUtils.ensureDirectory(dir);
        final String cacheDir = dir;
        // Installs a provider that always answers with the path fixed above, replacing whatever
        // provider was set before.
        VideoCacheRoot.getInstance().setPathProvider(new PathProvider() {
            @Override
            public String getPath() {
                return cacheDir;
            }
        });
    }
}
