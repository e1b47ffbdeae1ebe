/*
 * Creates and upgrades the SQLite database holding the webvideo and blockurl tables, at a path
 * chosen once when the class loads. The helper passes that path and schema version 3 to
 * SQLiteOpenHelper, which calls onCreate for a new file and onUpgrade when an older version is
 * found.
 */
package com.tormetra.ebrowser.webViewVideo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.utils.StorageUtils;

import java.io.File;

public class VideoDbHelper extends SQLiteOpenHelper {
    /**
     * Shared by every instance; when external storage is not ready it stays the bare file name,
     * which SQLiteOpenHelper places in the app's private databases directory.
     */
    private static String dbPath;

    // Place the database in the app's external files directory when storage is available
    static {
        dbPath = "webvideoinfo.db";
        if(StorageUtils.isExternalStorageReady()){
            dbPath = "webvideoinfo.db";
            dbPath = BrowserApplication.appContext.getExternalFilesDir("") + File.separator + dbPath;
        }
    }
    public VideoDbHelper(Context context) {
        // Raising this version number makes onUpgrade run on devices that already have an older
        // file.
        super(context, dbPath, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = "CREATE TABLE IF NOT EXISTS webvideo(title varchar(500),pageurl varchar(3000),"+
                "videourl varchar(3000),playtime long,currtime long" +")";
        sqLiteDatabase.execSQL(sql);
        sql = "CREATE TABLE IF NOT EXISTS blockurl(dbid int PRIMARY KEY, url varchar(3000))";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldv, int newv) {
        // Creates blockurl for databases made before that table existed, then adds the title and
        // currtime columns to webvideo with defaults so existing rows get '' and 0.
        String sql = "CREATE TABLE IF NOT EXISTS blockurl(dbid int PRIMARY KEY, url varchar(3000))";
        sqLiteDatabase.execSQL(sql);
        try {
            String sql1 = "ALTER TABLE webvideo ADD title varchar(500) default ''";
            sqLiteDatabase.execSQL(sql1);

            String sql2 = "ALTER TABLE webvideo ADD currtime long default 0";
            sqLiteDatabase.execSQL(sql2);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
