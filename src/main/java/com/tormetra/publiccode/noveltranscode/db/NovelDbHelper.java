/*
 * Picks where the novel database file lives and creates its bookmark and reading-progress tables.
 * The static init must run before a helper is constructed, since the constructor reads dbPath at
 * that moment and helpers built earlier keep the old path. init in turn depends on
 * DensityUtils.dataDir already being set for the external folder to be chosen.
 */
package com.tormetra.publiccode.noveltranscode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormetra.publiccode.util.DensityUtils;

import java.io.File;

/**
 * The novel reader's database: novel bookmarks ("novelbookmark") and reading progress
 * ("novelinfo").
 */
public class NovelDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "novel.db";
    /** The bare name resolves to the app's private database folder. */
    private static String dbPath = DB_NAME;

    /**
     * Chooses the database file before a helper is built: the ".Db" folder of the app's data
     * folder when that is set and can be created, else the private database folder.
     */
    public static void init(Context context) {
        // Resetting first means a call made when no data folder is usable falls back to the
        // private folder instead of keeping an older external path.
        dbPath = DB_NAME;
        if (DensityUtils.dataDir != null) {
            File dir = new File(DensityUtils.dataDir + ".Db");
            if (dir.exists() || dir.mkdirs()) {
                dbPath = new File(dir, DB_NAME).getPath();
            }
        }
    }

    public NovelDbHelper(Context context) {
        super(context, dbPath, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS novelbookmark (id INTEGER PRIMARY KEY, urlkey varchar(200), "
                + "url varchar(200), title varchar(100), timestamp long)");
        db.execSQL("CREATE TABLE IF NOT EXISTS novelinfo (catalogurl varchar(200) PRIMARY KEY, "
                + "title varchar(100), chapterurl varchar(200), timestamp long)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades only re-run the IF NOT EXISTS statements, so existing tables and rows are kept
        // and no column is ever altered.
        onCreate(db);
    }
}
