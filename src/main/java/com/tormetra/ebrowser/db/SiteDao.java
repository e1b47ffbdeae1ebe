/*
 * Keeps the home page's site grid and the visited-page records in the given database. getAll hands
 * the reading of position 2 to BlockUrlRules, and delete removes grid rows at that same position
 * from the lable table. insert and clear write the record table, which BookmarkDao reads back. All
 * methods synchronize on the instance.
 */
package com.tormetra.ebrowser.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.ebrowser.database.BlockUrlRules;
import com.tormetra.ebrowser.entity.ReadSetting;
import com.tormetra.publiccode.entity.UrlEntity;

import java.util.ArrayList;

/**
 * The home page's data in the app database: its site grid (table lable, position 2, mapped as
 * in BlockUrlRules) and the visited pages (table record).
 */
public class SiteDao {

    // 首页网址导航所在位置（服务端的 position2data，见 ServerConfigLoader 与 position2version）
    private static final int HOME_POSITION = 2;

    private final SQLiteDatabase database;
    private final Context context;

    public SiteDao(SQLiteDatabase database, Context context) {
        this.database = database;
        this.context = context;
    }

    public synchronized ArrayList<ReadSetting> getAll() {
        // Builds a fresh BlockUrlRules on each call, using this DAO's database and context.
        return new BlockUrlRules(database, context).querySiteSettings(HOME_POSITION);
    }

    /**
     * Takes a site off the home grid.
     */
    public synchronized void delete(String href) {
        // Rows with the same href at other positions stay.
        database.delete("lable", "href=? AND positionid=?", new String[]{href, String.valueOf(HOME_POSITION)});
    }

    /**
     * Stores a visited page. Unless allowDuplicate is set, a row with the same url and type is
     * refreshed (title, time, weight) instead of adding a second one.
     */
    public synchronized void insert(UrlEntity entity, boolean allowDuplicate) {
        ContentValues values = new ContentValues();
        values.put("url", entity.getUrl());
        values.put("title", entity.getTitle());
        values.put("timestamp", entity.getTimestamp());
        values.put("type", entity.getType());
        values.put("weight", entity.getWeight());
        values.put("orderby", entity.getOrderby());
        values.put("filetype", entity.getFiletype());
        values.put("parentfileid", entity.getParentfileid());
        // The update runs first. With no row matching url and type it changes 0 rows and the
        // insert below runs; with, say, two matching rows, both are rewritten and nothing is
        // added.
        if (!allowDuplicate) {
            int updated = database.update("record", values, "url=? AND type=?",
                    new String[]{entity.getUrl(), String.valueOf(entity.getType())});
            if (updated > 0) {
                return;
            }
        }
        // insertOrThrow: a full disk (SQLiteFullException) reaches the caller, which tells the user
        database.insertOrThrow("record", null, values);
    }

    // 删除该类型的全部记录（1 = 浏览历史）
    public synchronized void clear(int type) {
        // Removes every row of the given type; for example, 2 empties all bookmarks.
        database.delete("record", "type=?", new String[]{String.valueOf(type)});
    }
}
