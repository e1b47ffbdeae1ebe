/*
 * Opens the download database, which has three tables keyed by URL: the log of unfinished
 * downloads, the finished downloads and the video caching tasks. The static prepareDbPath picks
 * where the file lives, and each helper fixes that path when it is built. So prepareDbPath must
 * run before the helper is constructed.
 */
package download.core.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;

import download.core.data.config.DownloadPaths;

/**
 * The download module's database: the download log (downloads not finished yet), the finished
 * downloads and the video caching tasks.
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "filedownload.db";

    /**
     * Without a ready external root this bare name stays, and SQLiteOpenHelper resolves it in the
     * app's private database directory.
     */
    private static String dbPath = DB_NAME;

    /**
     * Must run before the helper is built, since the constructor reads dbPath. With external storage
     * ready and DownloadPaths.rootDir set, the database goes under the root, in a folder named after
     * the package (a fixed name when the root is the app's own Android/data directory).
     */
    public static void prepareDbPath(Context context) {
        // Resetting first means that a call returning early below leaves the private-directory
        // name, not a path left over from an earlier call.
        dbPath = DB_NAME;
        String root = DownloadPaths.rootDir;
        if (root == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }
        String appDirName = root.contains("/Android/data/" + context.getPackageName())
                ? "packagename" : context.getPackageName();
        File dir = new File(root + appDirName + File.separator + ".Db");
        // If the folder is missing and cannot be created, the database stays in the private
        // directory.
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        // Given a full path as its name, SQLiteOpenHelper opens that file instead of one in the
        // private database directory.
        dbPath = dir.getPath() + File.separator + DB_NAME;
    }

    public DownloadDbHelper(Context context) {
        super(context, dbPath, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Log rows start with downlength 0 and filesize -1 until progress is written to them.
        db.execSQL("CREATE TABLE IF NOT EXISTS filedownlog(url varchar(3000) PRIMARY KEY, " +
                "filename varchar(500), " +
                "ifpause int default 0, " +
                "connecttype int default 0, " +
                "downloadtype int default 0, " +
                "downlength long default 0, " +
                "filesize long default -1)");
        db.execSQL("CREATE TABLE IF NOT EXISTS filedownloaded(url varchar(3000) PRIMARY KEY, " +
                "filename varchar(500), " +
                "filesize long default 0, " +
                "finishtime long)");
        db.execSQL("CREATE TABLE IF NOT EXISTS videotask(url varchar(3000) PRIMARY KEY, " +
                "filename varchar(500), " +
                "taskstate int default 0, " +
                "ifpause int default 0, " +
                "connecttype int default 0, " +
                "downloadsize long default 0, " +
                "totalsize long default 0, " +
                "percent float default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every statement uses IF NOT EXISTS, so an upgrade keeps the existing tables and their
        // data and only adds tables that are missing.
        onCreate(db);
    }
}
