/*
 * Reads and deletes rows of the record table through the given database handle, telling history
 * from bookmarks by the type column. Every query builds its SQL with the same nine columns in the
 * same order and passes it to query, which turns each row into a UrlEntity through readRecord. The
 * public methods are synchronized on the DAO instance, so calls on one instance never overlap.
 */
package com.tormetra.ebrowser.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.publiccode.entity.UrlEntity;

import java.util.ArrayList;

/**
 * Bookmarks and history in the app database's record table: type 1 rows are history, type 2
 * rows bookmarks (filed under parentfileid, ordered by orderby).
 */
public class BookmarkDao {
    private static final int TYPE_HISTORY = 1;
    private static final int TYPE_BOOKMARK = 2;

    /**
     * Supplied by the caller; this class never opens or closes it.
     */
    private final SQLiteDatabase database;

    public BookmarkDao(SQLiteDatabase database, Context context) {
        this.database = database;
    }

    /**
     * Reads one folder level only: rows whose parentfileid equals parentId, highest orderby first.
     */
    public synchronized ArrayList<UrlEntity> queryBookmarks(long parentId) {
        return query("SELECT id, url, title, timestamp, type, weight, orderby, filetype, parentfileid FROM record WHERE type = ? AND parentfileid = ? ORDER BY orderby DESC",
                new String[]{String.valueOf(TYPE_BOOKMARK), String.valueOf(parentId)});
    }

    public synchronized ArrayList<UrlEntity> queryHistory() {
        return query("SELECT id, url, title, timestamp, type, weight, orderby, filetype, parentfileid FROM record WHERE type = ? ORDER BY timestamp DESC",
                new String[]{String.valueOf(TYPE_HISTORY)});
    }

    /**
     * Bookmarks and history whose title or URL contains the text, newest first, one per URL.
     */
    public synchronized ArrayList<UrlEntity> querySuggestions(String text, int limit) {
        String like = "%" + text + "%";
        // GROUP BY url folds a history row and a bookmark row with the same address into one
        // result, and in SQLite the bare columns then come from the row with the largest
        // timestamp. The limit is bound as a string, so a limit of 8 is passed as "8".
        return query("SELECT id, url, title, MAX(timestamp), type, weight, orderby, filetype, parentfileid FROM record WHERE (type = ? OR type = ?) AND (title LIKE ? OR url LIKE ?) GROUP BY url ORDER BY MAX(timestamp) DESC LIMIT ?",
                new String[]{String.valueOf(TYPE_HISTORY), String.valueOf(TYPE_BOOKMARK), like, like, String.valueOf(limit)});
    }

    public synchronized void deleteBookmark(UrlEntity entity) {
        // Only the id is read from the entity, and a row of another type with that id is left
        // alone.
        database.execSQL("DELETE FROM record WHERE id = ? AND type = ?", new Object[]{entity.getId(), TYPE_BOOKMARK});
    }

    public synchronized void deleteHistory(UrlEntity entity) {
        database.execSQL("DELETE FROM record WHERE id = ? AND type = ?", new Object[]{entity.getId(), TYPE_HISTORY});
    }

    private ArrayList<UrlEntity> query(String sql, String[] args) {
        ArrayList<UrlEntity> list = new ArrayList<>();
        // The cursor is closed in finally, so it is released even when readRecord throws. An empty
        // result gives an empty list, never null.
        Cursor cursor = database.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                list.add(readRecord(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    // 一行 record：id, url, title, timestamp, type, weight, orderby, filetype, parentfileid
    static UrlEntity readRecord(Cursor cursor) {
        // Columns are read by index, so every SELECT fed here must list them in this order. That
        // is why querySuggestions puts MAX(timestamp) in slot 3.
        UrlEntity entity = new UrlEntity();
        entity.setId(cursor.getLong(0));
        entity.setUrl(cursor.getString(1));
        entity.setTitle(cursor.getString(2));
        entity.setTimestamp(cursor.getLong(3));
        entity.setType(cursor.getInt(4));
        entity.setWeight(cursor.getInt(5));
        entity.setOrderby(cursor.getLong(6));
        entity.setFiletype(cursor.getInt(7));
        entity.setParentfileid(cursor.getLong(8));
        return entity;
    }
}
