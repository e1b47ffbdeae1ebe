/*
 * Opens version 1 of the hit database and picks its file once, at creation. With storage granted,
 * it uses a file under DensityUtils.dataDir, provided the folder exists or can be made. Otherwise
 * it uses the bare name, which SQLiteOpenHelper resolves inside the app's database folder.
 */
package com.tormetra.publiccode.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormetra.publiccode.util.DensityUtils;

import java.io.File;

/**
 * The ad module's database: recorded ad actions ("hit") and the ad configuration ("config").
 */
public class HitDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "hit.db";

    private HitDbHelper(Context context, String path) {
        super(context, path, null, 1);
    }

    /**
     * With storage permission the database lives in the app's data folder on shared storage,
     * otherwise in the app's private database folder.
     */
    public static SQLiteOpenHelper create(Context context, boolean storageGranted) {
        String path = DB_NAME;
        if (storageGranted && DensityUtils.dataDir != null) {
            // The folder name is joined to dataDir as plain text, so dataDir needs a trailing
            // separator for .Db to be a subfolder of it.
            File dir = new File(DensityUtils.dataDir + ".Db");
            if (dir.exists() || dir.mkdirs()) {
                path = new File(dir, DB_NAME).getPath();
            }
        }
        return new HitDbHelper(context, path);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS hit (id INTEGER PRIMARY KEY AUTOINCREMENT, action int, time long)");
        db.execSQL("CREATE TABLE IF NOT EXISTS config (name varchar(100) PRIMARY KEY, value text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both statements use IF NOT EXISTS, so running them again on upgrade keeps the existing
        // rows and only adds missing tables.
        onCreate(db);
    }
}
