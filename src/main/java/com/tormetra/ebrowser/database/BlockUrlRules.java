package com.tormetra.ebrowser.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.entity.LabeledItem;
import com.tormetra.ebrowser.entity.ModifyQueueArrEntity;
import com.tormetra.ebrowser.entity.PageController;
import com.tormetra.ebrowser.entity.ReadSetting;
import com.tormetra.ebrowser.entity.ScriptEntity;
import com.tormetra.publiccode.entity.UrlEntity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO over the app database that DatabaseHelper creates: the ad-block rules (table script), the
 * server-sent sites (table lable, rows per positionid), the search suggestions (table sug), and
 * whole-table reads and writes used when the data moves to another storage place.
 *
 * Site rows map to the setting bean as: hint = href, label = title, key = img, value = key,
 * summary = color, min = siteid, max = positionid, step = statisticid.
 */
public class BlockUrlRules {

    private final SQLiteDatabase database;
    private final Context context;
    // 当前操作的站点位置（lable.positionid）
    private int position = 2;

    public BlockUrlRules(SQLiteDatabase database, Context context) {
        this.database = database;
        this.context = context;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    // ---- 广告拦截规则（script） ----

    private static ScriptEntity readScript(Cursor c) {
        ScriptEntity e = new ScriptEntity();
        e.setId(c.getInt(c.getColumnIndexOrThrow("id")));
        e.setDownloadid(c.getInt(c.getColumnIndexOrThrow("downloadid")));
        e.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        e.setDomain(c.getString(c.getColumnIndexOrThrow("domain")));
        e.setSwitchtype(c.getInt(c.getColumnIndexOrThrow("switchtype")));
        e.setJshtml(c.getString(c.getColumnIndexOrThrow("jshtml")));
        e.setAddfrom(c.getInt(c.getColumnIndexOrThrow("addfrom")));
        return e;
    }

    /**
     * One entry per domain: its title and switch state, with rulecount the number of rules
     * stored for it.
     */
    public synchronized List<ScriptEntity> getAllDomains() {
        List<ScriptEntity> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT domain, MAX(title) AS title, MAX(switchtype) AS switchtype, COUNT(*) AS rulecount"
                + " FROM script GROUP BY domain ORDER BY MAX(id) DESC", null);
        try {
            while (c.moveToNext()) {
                ScriptEntity e = new ScriptEntity();
                e.setDomain(c.getString(0));
                e.setTitle(c.getString(1));
                e.setSwitchtype(c.getInt(2));
                e.setRulecount(c.getInt(3));
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * The rules of one domain, newest first; with onlyEnabled only those switched on.
     */
    public synchronized List<ScriptEntity> getRulesByDomain(String domain, boolean onlyEnabled) {
        List<ScriptEntity> list = new ArrayList<>();
        String sql = "SELECT * FROM script WHERE domain=?" + (onlyEnabled ? " AND switchtype=1" : "") + " ORDER BY id DESC";
        Cursor c = database.rawQuery(sql, new String[]{domain});
        try {
            while (c.moveToNext()) {
                list.add(readScript(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized boolean removeRule(int id) {
        return database.delete("script", "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    public synchronized void setDomainSwitch(String domain, int switchType) {
        ContentValues values = new ContentValues();
        values.put("switchtype", switchType);
        database.update("script", values, "domain=?", new String[]{domain});
    }

    public synchronized List<ScriptEntity> queryScripts() {
        List<ScriptEntity> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT * FROM script", null);
        try {
            while (c.moveToNext()) {
                list.add(readScript(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void insertScripts(List<ScriptEntity> scripts) {
        database.beginTransaction();
        try {
            for (ScriptEntity e : scripts) {
                ContentValues values = new ContentValues();
                values.put("downloadid", e.getDownloadid());
                values.put("title", e.getTitle());
                values.put("domain", e.getDomain());
                values.put("switchtype", e.getSwitchtype());
                values.put("jshtml", e.getJshtml());
                values.put("addfrom", e.getAddfrom());
                database.insert("script", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // ---- 服务端站点（lable） ----

    private static void readSite(Cursor c, PageController p) {
        p.setLabel(c.getString(c.getColumnIndexOrThrow("title")));
        p.setHint(c.getString(c.getColumnIndexOrThrow("href")));
        p.setKey(c.getString(c.getColumnIndexOrThrow("img")));
        p.setValue(c.getString(c.getColumnIndexOrThrow("key")));
        p.setMin(c.getInt(c.getColumnIndexOrThrow("siteid")));
        p.setMax(c.getInt(c.getColumnIndexOrThrow("positionid")));
        p.setStep(c.getInt(c.getColumnIndexOrThrow("statisticid")));
        p.setSummary(c.getString(c.getColumnIndexOrThrow("color")));
    }

    private static ContentValues siteValues(PageController p, int positionId) {
        ContentValues values = new ContentValues();
        values.put("title", p.getLabel());
        values.put("href", p.getHint());
        values.put("img", p.getKey());
        values.put("key", p.getValue());
        values.put("siteid", p.getMin());
        values.put("positionid", positionId);
        values.put("statisticid", p.getStep());
        values.put("color", p.getSummary());
        return values;
    }

    // 当前位置的站点
    public synchronized ArrayList<PageController> getAll() {
        ArrayList<PageController> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT * FROM lable WHERE positionid=? ORDER BY id", new String[]{String.valueOf(position)});
        try {
            while (c.moveToNext()) {
                PageController p = new PageController();
                readSite(c, p);
                list.add(p);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void insert(PageController site) {
        database.insert("lable", null, siteValues(site, position));
    }

    // 按 siteid 更新当前位置的站点
    public synchronized void update(String title, String url, String img, String key, int siteId) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("href", url);
        values.put("img", img);
        values.put("key", key);
        database.update("lable", values, "siteid=? AND positionid=?",
                new String[]{String.valueOf(siteId), String.valueOf(position)});
    }

    /**
     * Replaces the sites of one position with the lists the server sent (img and siteId may be
     * missing or shorter).
     */
    public synchronized void saveSites(JSONArray titles, JSONArray urls, JSONArray imgs, int positionId, JSONArray siteIds) {
        database.beginTransaction();
        try {
            database.delete("lable", "positionid=?", new String[]{String.valueOf(positionId)});
            String[] colors = BrowserApplication.tagColors;
            for (int i = 0; i < titles.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("title", titles.optString(i));
                values.put("href", urls == null ? "" : urls.optString(i));
                values.put("img", imgs == null ? "" : imgs.optString(i));
                int siteId = siteIds == null ? 0 : siteIds.optInt(i);
                values.put("siteid", siteId);
                values.put("positionid", positionId);
                values.put("statisticid", siteId);
                values.put("color", colors[i % colors.length]);
                database.insert("lable", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized ArrayList<ReadSetting> queryReadSettings() {
        ArrayList<ReadSetting> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT * FROM lable ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                ReadSetting r = new ReadSetting();
                readSite(c, r);
                list.add(r);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void insertReadSettings(ArrayList<ReadSetting> settings) {
        database.beginTransaction();
        try {
            for (ReadSetting r : settings) {
                database.insert("lable", null, siteValues(r, r.getMax()));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // ---- 搜索联想（sug） ----

    // 清空搜索联想，随后由 insertSearchPairs 写入新的一组
    public synchronized void clearAll() {
        database.delete("sug", null, null);
    }

    public synchronized void insertSearchPairs(JSONArray titles, JSONArray urls) {
        if (titles == null) {
            return;
        }
        database.beginTransaction();
        try {
            for (int i = 0; i < titles.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("title", titles.optString(i));
                values.put("url", urls == null ? "" : urls.optString(i));
                database.insert("sug", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // 搜索联想：name = title, label = url
    public synchronized List<LabeledItem> queryLabeledItems() {
        List<LabeledItem> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT title, url FROM sug ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                LabeledItem item = new LabeledItem();
                item.setName(c.getString(0));
                item.setLabel(c.getString(1));
                list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void insertLabeledItems(List<LabeledItem> items) {
        database.beginTransaction();
        try {
            for (LabeledItem item : items) {
                ContentValues values = new ContentValues();
                values.put("title", item.getName());
                values.put("url", item.getLabel());
                database.insert("sug", null, values);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // ---- 书签与历史（record），修改队列（modifyqueue） ----

    public synchronized ArrayList<UrlEntity> queryUrlEntities() {
        ArrayList<UrlEntity> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT * FROM record ORDER BY id", null);
        try {
            while (c.moveToNext()) {
                UrlEntity e = new UrlEntity();
                e.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                e.setUrl(c.getString(c.getColumnIndexOrThrow("url")));
                e.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
                e.setTimestamp(c.getLong(c.getColumnIndexOrThrow("timestamp")));
                e.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                e.setWeight(c.getInt(c.getColumnIndexOrThrow("weight")));
                e.setOrderby(c.getLong(c.getColumnIndexOrThrow("orderby")));
                e.setFiletype(c.getInt(c.getColumnIndexOrThrow("filetype")));
                e.setParentfileid(c.getLong(c.getColumnIndexOrThrow("parentfileid")));
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void insertUrlEntities(ArrayList<UrlEntity> entities) {
        database.beginTransaction();
        try {
            for (UrlEntity e : entities) {
                ContentValues values = new ContentValues();
                values.put("id", e.getId());
                values.put("url", e.getUrl());
                values.put("title", e.getTitle());
                values.put("timestamp", e.getTimestamp());
                values.put("type", e.getType());
                values.put("weight", e.getWeight());
                values.put("orderby", e.getOrderby());
                values.put("filetype", e.getFiletype());
                values.put("parentfileid", e.getParentfileid());
                database.insertWithOnConflict("record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized ArrayList<ModifyQueueArrEntity> queryModifyQueue() {
        ArrayList<ModifyQueueArrEntity> list = new ArrayList<>();
        Cursor c = database.rawQuery("SELECT timestamp, isdel FROM modifyqueue", null);
        try {
            while (c.moveToNext()) {
                ModifyQueueArrEntity e = new ModifyQueueArrEntity();
                e.setTimestamp(c.getLong(0));
                e.setIsdel(c.getInt(1));
                list.add(e);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public synchronized void insertModifyQueue(ArrayList<ModifyQueueArrEntity> queue) {
        database.beginTransaction();
        try {
            for (ModifyQueueArrEntity e : queue) {
                ContentValues values = new ContentValues();
                values.put("timestamp", e.getTimestamp());
                values.put("isdel", e.getIsdel());
                database.insertWithOnConflict("modifyqueue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }
}
