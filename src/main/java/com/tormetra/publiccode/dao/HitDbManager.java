/*
 * Process-wide holder of a single SQLiteOpenHelper. Both methods synchronize on the class, so a
 * swap through setHelper never interleaves with getDatabase.
 */
package com.tormetra.publiccode.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the open helper of the ad database currently in use.
 */
public class HitDbManager {
    private static SQLiteOpenHelper helper;

    /** Switches to another database (for example after the storage location changed). */
    public static synchronized void setHelper(SQLiteOpenHelper openHelper) {
        helper = openHelper;
    }

    /** The writable database, or null when none is set or it cannot be opened. */
    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            return null;
        }
        try {
            // Errors while opening are logged and turned into null, so every caller has to handle
            // a null database.
            return helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
