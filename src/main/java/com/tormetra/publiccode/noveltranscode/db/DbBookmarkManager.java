/*
 * Reads and writes two tables of the novel database passed to the constructor: novelbookmark, with
 * one bookmark per catalogue URL, and novelinfo, with reading progress per novel. A single
 * bookmark goes through insert, which removes rows with the same catalogue first. insertNovelUrls
 * adds a batch inside one transaction without removing matching rows. The Context argument is not
 * used.
 */
package com.tormetra.publiccode.noveltranscode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.publiccode.bean.NovelInfoEntity;
import com.tormetra.publiccode.entity.UrlEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Novel bookmarks and reading progress in the novel database. A bookmark's urlKey is the URL of
 * the novel's catalogue.
 */
public class DbBookmarkManager {
    private final SQLiteDatabase db;

    public DbBookmarkManager(SQLiteDatabase db, Context context) {
        this.db = db;
    }

    /** Saves a bookmark; one bookmark per catalogue, so an older one of the same novel is replaced. */
    public void insert(UrlEntity entity) {
        // Delete and insert are two separate statements outside a transaction, and the delete
        // always runs first.
        db.delete("novelbookmark", "urlkey = ?", new String[]{entity.getUrlKey()});
        db.insert("novelbookmark", null, toValues(entity));
    }

    public boolean isBookmarked(String catalogUrl) {
        try (Cursor cursor = db.rawQuery("SELECT id FROM novelbookmark WHERE urlkey = ?", new String[]{catalogUrl})) {
            // True when at least one row has this catalogue URL.
            return cursor.moveToFirst();
        }
    }

    public void delete(UrlEntity entity) {
        // Matches on the row id alone, so the entity must carry the id set by queryNovelUrls.
        db.delete("novelbookmark", "id = ?", new String[]{String.valueOf(entity.getId())});
    }

    /** All bookmarks, newest first. */
    public ArrayList<UrlEntity> queryNovelUrls() {
        ArrayList<UrlEntity> list = new ArrayList<>();
        // The column order here fixes the indexes 0 to 4 read below, so keep the two in step when
        // changing the query.
        try (Cursor cursor = db.rawQuery("SELECT id, urlkey, url, title, timestamp FROM novelbookmark ORDER BY timestamp DESC", null)) {
            while (cursor.moveToNext()) {
                UrlEntity entity = new UrlEntity();
                entity.setId(cursor.getLong(0));
                entity.setUrlKey(cursor.getString(1));
                entity.setUrl(cursor.getString(2));
                entity.setTitle(cursor.getString(3));
                entity.setTimestamp(cursor.getLong(4));
                list.add(entity);
            }
        }
        return list;
    }

    public void insertNovelUrls(ArrayList<UrlEntity> entities) {
        // One transaction covers the whole batch. An exception before setTransactionSuccessful
        // rolls back every row, and endTransaction in finally always closes the transaction.
        // db.insert reports a failed row as -1 instead of throwing, so such a row is skipped and
        // the rest still commit.
        db.beginTransaction();
        try {
            for (UrlEntity entity : entities) {
                db.insert("novelbookmark", null, toValues(entity));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<NovelInfoEntity> queryNovelInfos() {
        List<NovelInfoEntity> list = new ArrayList<>();
        // There is no ORDER BY, so the rows come back in whatever order SQLite returns them.
        try (Cursor cursor = db.rawQuery("SELECT catalogurl, title, chapterurl, timestamp FROM novelinfo", null)) {
            while (cursor.moveToNext()) {
                NovelInfoEntity info = new NovelInfoEntity();
                info.setCatalogUrl(cursor.getString(0));
                info.setTitle(cursor.getString(1));
                info.setChapterUrl(cursor.getString(2));
                info.setTimestamp(cursor.getLong(3));
                list.add(info);
            }
        }
        return list;
    }

    public void insertNovelInfos(List<NovelInfoEntity> infos) {
        db.beginTransaction();
        try {
            for (NovelInfoEntity info : infos) {
                ContentValues values = new ContentValues();
                values.put("catalogurl", info.getCatalogUrl());
                values.put("title", info.getTitle());
                values.put("chapterurl", info.getChapterUrl());
                values.put("timestamp", info.getTimestamp());
                // CONFLICT_REPLACE overwrites a row that collides on a unique or primary key, so a
                // colliding row is updated instead of the insert failing.
                db.insertWithOnConflict("novelinfo", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static ContentValues toValues(UrlEntity entity) {
        ContentValues values = new ContentValues();
        values.put("urlkey", entity.getUrlKey());
        values.put("url", entity.getUrl());
        values.put("title", entity.getTitle());
        // For example, an entity built without setTimestamp is stored with the time of insertion,
        // in milliseconds.
        values.put("timestamp", entity.getTimestamp() != 0 ? entity.getTimestamp() : System.currentTimeMillis());
        return values;
    }
}
