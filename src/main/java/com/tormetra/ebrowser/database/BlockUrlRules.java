/*
 * Reads and writes rows on one SQLiteDatabase given by the caller. Reads turn each cursor row into
 * an entity through the shared query helper. Multi-row writes are grouped in inTransaction, so an
 * exception rolls back the whole batch. Site methods without an explicit position use the position
 * field, which starts at 2 until setPosition changes it. Every public method is synchronized on
 * this object, which orders calls made through it but not other users of the same database;
 * whole-table reads come paired with bulk inserts so data can be copied out and written back.
 */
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

    /**
     * Affects only getAll, insert and update; saveSites and querySiteSettings(int) take their
     * position as an argument.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    private interface Row<T> {
        T read(Cursor c);
    }

    // 每行读出一项，读完关闭游标
    private <T> ArrayList<T> query(String sql, String[] args, Row<T> row) {
        // Returns an empty list, never null, when no row matches. The finally closes the cursor
        // even when a reader throws, for example getColumnIndexOrThrow on a missing column.
        ArrayList<T> list = new ArrayList<>();
        Cursor c = database.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(row.read(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private void inTransaction(Runnable work) {
        // If the work throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // everything done inside, such as the delete in saveSites.
        database.beginTransaction();
        try {
            work.run();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // ---- 广告拦截规则（script） ----

    private static ScriptEntity readScript(Cursor c) {
        ScriptEntity e = new ScriptEntity();
        // getColumnIndexOrThrow needs every one of these columns in the result, which is why the
        // callers select * from script.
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
        // Columns are read by position, so the select order must stay domain, title, switchtype,
        // rulecount. MAX(switchtype) reports a domain as 1 (enabled) if any of its rules is, and
        // MAX(id) DESC puts the domain with the newest rule first. For example, a domain whose
        // rules are switched 0, 1, 1 comes back with switchtype 1 and rulecount 3.
        return query("SELECT domain, MAX(title) AS title, MAX(switchtype) AS switchtype, COUNT(*) AS rulecount"
                + " FROM script GROUP BY domain ORDER BY MAX(id) DESC", null, c -> {
            ScriptEntity e = new ScriptEntity();
            e.setDomain(c.getString(0));
            e.setTitle(c.getString(1));
            e.setSwitchtype(c.getInt(2));
            e.setRulecount(c.getInt(3));
            return e;
        });
    }

    /**
     * The rules of one domain, newest first; with onlyEnabled only those switched on.
     */
    public synchronized List<ScriptEntity> getRulesByDomain(String domain, boolean onlyEnabled) {
        // The domain is bound as an argument; only the fixed switchtype clause is joined into the
        // SQL text.
        String sql = "SELECT * FROM script WHERE domain=?" + (onlyEnabled ? " AND switchtype=1" : "") + " ORDER BY id DESC";
        return query(sql, new String[]{domain}, BlockUrlRules::readScript);
    }

    public synchronized boolean removeRule(int id) {
        // delete returns the number of rows removed, so an id that is not stored gives false.
        return database.delete("script", "id=?", new String[]{String.valueOf(id)}) > 0;
    }

    public synchronized void setDomainSwitch(String domain, int switchType) {
        ContentValues values = new ContentValues();
        values.put("switchtype", switchType);
        // Updates every rule of the domain at once, so the whole group reads the same switch value
        // afterwards.
        database.update("script", values, "domain=?", new String[]{domain});
    }

    public synchronized List<ScriptEntity> queryScripts() {
        return query("SELECT * FROM script", null, BlockUrlRules::readScript);
    }

    public synchronized void insertScripts(List<ScriptEntity> scripts) {
        inTransaction(() -> {
            for (ScriptEntity e : scripts) {
                ContentValues values = new ContentValues();
                values.put("downloadid", e.getDownloadid());
                values.put("title", e.getTitle());
                values.put("domain", e.getDomain());
                values.put("switchtype", e.getSwitchtype());
                values.put("jshtml", e.getJshtml());
                values.put("addfrom", e.getAddfrom());
                // Unlike insertUrlEntities, id is not written, so source ids are not kept. insert
                // reports a failed row by returning -1, which is ignored, so the rest of the batch
                // is still committed.
                database.insert("script", null, values);
            }
        });
    }

    // ---- 服务端站点（lable） ----

    private static <T extends PageController> T readSite(Cursor c, T p) {
        // Shared by PageController and ReadSetting rows so both read the same lable columns; it
        // fills in and returns the object passed to it.
        p.setLabel(c.getString(c.getColumnIndexOrThrow("title")));
        p.setHint(c.getString(c.getColumnIndexOrThrow("href")));
        p.setKey(c.getString(c.getColumnIndexOrThrow("img")));
        p.setValue(c.getString(c.getColumnIndexOrThrow("key")));
        p.setMin(c.getInt(c.getColumnIndexOrThrow("siteid")));
        p.setMax(c.getInt(c.getColumnIndexOrThrow("positionid")));
        p.setStep(c.getInt(c.getColumnIndexOrThrow("statisticid")));
        p.setSummary(c.getString(c.getColumnIndexOrThrow("color")));
        return p;
    }

    private static ContentValues siteValues(PageController p, int positionId) {
        ContentValues values = new ContentValues();
        values.put("title", p.getLabel());
        values.put("href", p.getHint());
        values.put("img", p.getKey());
        values.put("key", p.getValue());
        values.put("siteid", p.getMin());
        // The position comes from the argument, not p.getMax(): insert passes the position field
        // and insertSiteSettings passes each row's own max.
        values.put("positionid", positionId);
        values.put("statisticid", p.getStep());
        values.put("color", p.getSummary());
        return values;
    }

    // 当前位置的站点
    public synchronized ArrayList<PageController> getAll() {
        return query("SELECT * FROM lable WHERE positionid=? ORDER BY id", new String[]{String.valueOf(position)},
                c -> readSite(c, new PageController()));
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
        // Only rows with both this siteId and the current position change. siteid, color and
        // statisticid keep their values, and no row is added when none matches.
        database.update("lable", values, "siteid=? AND positionid=?",
                new String[]{String.valueOf(siteId), String.valueOf(position)});
    }

    /**
     * Replaces the sites of one position with the lists the server sent (img and siteId may be
     * missing or shorter).
     */
    public synchronized void saveSites(JSONArray titles, JSONArray urls, JSONArray imgs, int positionId, JSONArray siteIds) {
        inTransaction(() -> {
            // The delete and the inserts share one transaction, so a failure part way through
            // keeps this position's old sites.
            database.delete("lable", "positionid=?", new String[]{String.valueOf(positionId)});
            String[] colors = BrowserApplication.tagColors;
            // titles sets the row count. Past the end of a shorter array, optString gives "" and
            // optInt gives 0, so with three titles and one img, the second and third rows get img
            // "".
            for (int i = 0; i < titles.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("title", titles.optString(i));
                values.put("href", urls == null ? "" : urls.optString(i));
                values.put("img", imgs == null ? "" : imgs.optString(i));
                int siteId = siteIds == null ? 0 : siteIds.optInt(i);
                values.put("siteid", siteId);
                values.put("positionid", positionId);
                // statisticid is set to the same value as siteid.
                values.put("statisticid", siteId);
                // Colors repeat in turn: with four colors, the rows at i = 0 and i = 4 both get
                // colors[0].
                values.put("color", colors[i % colors.length]);
                database.insert("lable", null, values);
            }
        });
    }

    public synchronized ArrayList<ReadSetting> querySiteSettings() {
        // Returns rows of every position for copying the table. insertSiteSettings writes each
        // back under its own max, so positions survive the copy while ids do not.
        return query("SELECT * FROM lable ORDER BY id", null, c -> readSite(c, new ReadSetting()));
    }

    // 某一位置的站点（首页网址导航见 SiteDao）
    public synchronized ArrayList<ReadSetting> querySiteSettings(int positionId) {
        return query("SELECT * FROM lable WHERE positionid=? ORDER BY id", new String[]{String.valueOf(positionId)},
                c -> readSite(c, new ReadSetting()));
    }

    public synchronized void insertSiteSettings(ArrayList<ReadSetting> settings) {
        inTransaction(() -> {
            for (ReadSetting r : settings) {
                database.insert("lable", null, siteValues(r, r.getMax()));
            }
        });
    }

    // ---- 搜索联想（sug） ----

    // 清空搜索联想，随后由 insertSearchPairs 写入新的一组
    public synchronized void clearAll() {
        // insertSearchPairs does not call this, so a caller that wants to replace the suggestions
        // must clear first; if titles is then null, the insert returns and the table stays empty.
        database.delete("sug", null, null);
    }

    public synchronized void insertSearchPairs(JSONArray titles, JSONArray urls) {
        if (titles == null) {
            return;
        }
        inTransaction(() -> {
            for (int i = 0; i < titles.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("title", titles.optString(i));
                // A null or shorter urls array gives an empty url for those rows.
                values.put("url", urls == null ? "" : urls.optString(i));
                database.insert("sug", null, values);
            }
        });
    }

    // 搜索联想：name = title, label = url
    public synchronized List<LabeledItem> queryLabeledItems() {
        return query("SELECT title, url FROM sug ORDER BY id", null, c -> {
            LabeledItem item = new LabeledItem();
            item.setName(c.getString(0));
            item.setLabel(c.getString(1));
            return item;
        });
    }

    public synchronized void insertLabeledItems(List<LabeledItem> items) {
        inTransaction(() -> {
            for (LabeledItem item : items) {
                ContentValues values = new ContentValues();
                values.put("title", item.getName());
                values.put("url", item.getLabel());
                database.insert("sug", null, values);
            }
        });
    }

    // ---- 书签与历史（record），修改队列（modifyqueue） ----

    public synchronized ArrayList<UrlEntity> queryUrlEntities() {
        // The column list fixes what the record reader sees and matches the columns that
        // insertUrlEntities writes back.
        return query("SELECT id, url, title, timestamp, type, weight, orderby, filetype, parentfileid FROM record ORDER BY id",
                null, BookmarkDao::readRecord);
    }

    public synchronized void insertUrlEntities(ArrayList<UrlEntity> entities) {
        inTransaction(() -> {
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
                // The source id is written. With CONFLICT_REPLACE, a row that breaks a uniqueness
                // constraint replaces the stored row instead of failing the insert.
                database.insertWithOnConflict("record", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        });
    }

    public synchronized ArrayList<ModifyQueueArrEntity> queryModifyQueue() {
        // There is no ORDER BY, so rows come in whatever order SQLite returns them.
        return query("SELECT timestamp, isdel FROM modifyqueue", null, c -> {
            ModifyQueueArrEntity e = new ModifyQueueArrEntity();
            e.setTimestamp(c.getLong(0));
            e.setIsdel(c.getInt(1));
            return e;
        });
    }

    public synchronized void insertModifyQueue(ArrayList<ModifyQueueArrEntity> queue) {
        inTransaction(() -> {
            for (ModifyQueueArrEntity e : queue) {
                ContentValues values = new ContentValues();
                values.put("timestamp", e.getTimestamp());
                values.put("isdel", e.getIsdel());
                // Same replace-on-conflict rule as insertUrlEntities, but no id is written here.
                database.insertWithOnConflict("modifyqueue", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        });
    }
}
