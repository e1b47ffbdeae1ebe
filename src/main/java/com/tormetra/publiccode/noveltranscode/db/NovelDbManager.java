/*
 * Keeps one process-wide manager around a SQLite helper and hands out its writable database.
 * getInstance lazily builds a NovelDbHelper at whatever path NovelDbHelper.init last chose, while
 * setHelper replaces the manager outright; all three entry points are synchronized.
 */
package com.tormetra.publiccode.noveltranscode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shared access to the novel database.
 */
public class NovelDbManager {
    private static NovelDbManager instance;
    private final SQLiteOpenHelper helper;

    private NovelDbManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Switches to another database (for example after the storage location changed). */
    public static synchronized void setHelper(SQLiteOpenHelper helper) {
        instance = new NovelDbManager(helper);
    }

    /** The current manager; without one set, a database at the default location is used. */
    public static synchronized NovelDbManager getInstance(Context context) {
        if (instance == null) {
            instance = new NovelDbManager(new NovelDbHelper(context.getApplicationContext()));
        }
        return instance;
    }

    /** The writable database, or null when it cannot be opened. */
    public synchronized SQLiteDatabase getDatabase() {
        try {
            // The first call may create or upgrade the file through the helper's onCreate or
            // onUpgrade; any failure becomes null, so every caller must check for null.
            return helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
