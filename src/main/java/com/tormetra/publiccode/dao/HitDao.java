/*
 * Wraps an already open database holding the hit and config tables that HitDbHelper creates.
 * Configuration is a name/value store in which setConfig overwrites an existing name, and
 * getSplashSize parses one such value. Hits are appended with insertHit, read in id order by
 * queryHits and trimmed with deleteHits. Passing the highest id that was read keeps any rows added
 * between the two calls.
 */
package com.tormetra.publiccode.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the ad database: recorded ad actions and configuration values.
 */
public class HitDao {
    private final SQLiteDatabase db;

    public HitDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Width, height and x offset of the splash ad from the "splashsize" setting ("w,h,x"), or null
     * when no valid size is set.
     */
    public int[] getSplashSize() {
        String value = getConfig("splashsize");
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        // Exactly three parts are required: "320,480" yields null, while "320,480,0" yields {320,
        // 480, 0}.
        if (parts.length != 3) {
            return null;
        }
        try {
            // trim allows spaces after the commas; a part that is not a number or does not fit in
            // an int lands in the catch and yields null.
            return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getConfig(String name) {
        try (Cursor cursor = db.rawQuery("SELECT value FROM config WHERE name = ?", new String[]{name})) {
            // Null when the name has no row; name is the primary key, so there is at most one row.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public void setConfig(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // CONFLICT_REPLACE on the primary key turns an insert of an existing name into an
        // overwrite.
        db.insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertHit(int action, long time) {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("time", time);
        db.insert("hit", null, values);
    }

    /** Recorded actions, oldest first, as {id, action, time}. */
    public List<long[]> queryHits() {
        List<long[]> hits = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT id, action, time FROM hit ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                hits.add(new long[]{cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)});
            }
        }
        return hits;
    }

    /** Removes the recorded actions up to and including the given id. */
    public void deleteHits(long maxId) {
        db.delete("hit", "id <= ?", new String[]{String.valueOf(maxId)});
    }
}
