/*
 * SQLite access to two tables: webvideo, which keeps a video URL and play position per page along
 * with a currtime write timestamp, and blockurl, a list of URLs keyed by dbid. Every method is
 * synchronized on the instance, so calls through one WebVideoDao run one at a time. Errors are
 * caught inside each method, and the caller gets -1, "", false or the list built so far in place
 * of an exception.
 */
package com.tormetra.ebrowser.webViewVideo;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.tormetra.publiccode.dao.HitDbManager;

import java.util.ArrayList;

import org.json.JSONArray;

public class WebVideoDao {

    private final SQLiteDatabase database;
    /**
     * The log tag comes from HitDbManager's class name, not this class.
     */
    private final String tag = HitDbManager.class.getSimpleName();

    public WebVideoDao(SQLiteDatabase database, Context context) {
        this.database = database;
    }

    /**
     * Removes every row stored for that page.
     */
    public synchronized void deleteWebVideo(String pageUrl) {
        try {
            database.execSQL("DELETE FROM webvideo WHERE pageurl=?", new Object[]{pageUrl});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * ids is placed as written inside the IN list, so callers pass the comma-separated form, e.g.
     * "3,7,9" deletes those three dbids.
     */
    public synchronized void deleteBlockUrls(String ids) {
        try {
            database.execSQL("DELETE FROM blockurl where dbid IN (" + ids + ")");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized boolean hasBlockedUrl(String url) {
        try {
            // Both sides are lowercased, so the match ignores case; a null url throws inside the
            // try and gives false.
            String sqls = "select dbid from blockurl where LOWER(url)=?";
            try (Cursor cc = database.rawQuery(sqls, new String[]{url.toLowerCase()})) {
                return cc.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public synchronized void saveBlockUrls(JSONArray urls) {
        try {
            // The whole batch runs in one transaction, so a JSON error partway through skips
            // setTransactionSuccessful, endTransaction rolls back, and nothing from the batch is
            // kept.
            database.beginTransaction();
            try {
                String sql = "replace into blockurl (dbid,url) values(?,?)";
                // Compiled once and rebound for each entry; REPLACE overwrites a row that
                // conflicts on a unique key instead of failing.
                SQLiteStatement stmt = database.compileStatement(sql);
                for (int i = 0; i < urls.length(); i++) {
                    stmt.bindString(1, urls.getJSONObject(i).getString("id"));
                    stmt.bindString(2, urls.getJSONObject(i).getString("url"));
                    stmt.executeInsert();
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A stored row for the page is updated; a page not stored yet gets a new row, even when its
     * video URL is stored under another page.
     */
    public synchronized void saveWebVideo(WebVideBean webVideBean) {
        try {
            String log = "insert: " + webVideBean.getPageUrl();
            // getPlayTime returns -1 only when no row exists, so a stored row with playtime 0 is
            // still updated; the update leaves the title unchanged.
            if (getPlayTime(webVideBean.getPageUrl()) > -1) {
                database.execSQL("UPDATE webvideo set playtime=?,currtime=?,videourl=? where pageurl=?", new Object[]{
                        webVideBean.getPlayTime(),
                        System.currentTimeMillis(),
                        webVideBean.getVideoUrl(),
                        webVideBean.getPageUrl()
                });
            } else {
                database.execSQL("INSERT INTO webvideo(title, pageurl, videourl, playtime, currtime) VALUES (?, ?, ?, ?, ?)", new Object[]{
                        webVideBean.getTitle(),
                        webVideBean.getPageUrl(),
                        webVideBean.getVideoUrl(),
                        webVideBean.getPlayTime(),
                        System.currentTimeMillis()
                });
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized long getPlayTimeByUrls(String pageurl, String videourl) {
        try {
            // A row matching either the page or the video counts, and with no ORDER BY, several
            // matches give whichever row SQLite returns first.
            String sqls = "select playtime from webvideo where pageurl = ? or videourl = ?";
            try (Cursor cursor = database.rawQuery(sqls, new String[]{pageurl, videourl})) {
                if (cursor.moveToNext()) {
                    return cursor.getLong(0);
                }
            }
        } catch (Exception ex) {
        }
        return -1;
    }

    public synchronized long getPlayTime(String pageurl) {
        try {
            // Ordered by currtime descending so that the newest row for the page wins.
            String sqls = "select playtime from webvideo where pageurl = ? order by currtime desc";
            try (Cursor cursor = database.rawQuery(sqls, new String[]{pageurl})) {
                if (cursor.moveToNext()) {
                    return cursor.getLong(0);
                }
            }
        } catch (Exception ex) {
        }

        return -1;
    }

    public synchronized String getVideoUrlByPage(String pageurl) {
        try {
            // Newest row first, as in getPlayTime; "" means no row or an error.
            String sqls = "select videourl from webvideo where pageurl = ? order by currtime desc";
            try (Cursor cursor = database.rawQuery(sqls, new String[]{pageurl})) {
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception ex) {
        }

        return "";
    }

    public synchronized String getPageUrlByVideo(String videourl) {
        try {
            // No ordering here, so a video stored under several pages gives any one of them.
            String sqls = "select pageurl from webvideo where videourl = ?";
            try (Cursor cursor = database.rawQuery(sqls, new String[]{videourl})) {
                if (cursor.moveToNext()) {
                    return cursor.getString(0);
                }
            }
        } catch (Exception ex) {
        }

        return "";
    }

    public synchronized ArrayList<WebVideBean> getAllWebVideos() {
        ArrayList<String> urlstr = new ArrayList<>();
        ArrayList<WebVideBean> videBeans = new ArrayList<>();
        try {
            // Newest first, so the duplicate check below keeps only the most recent row for each
            // page; rows with playtime 0 or below never appear.
            String sqls = "select * from webvideo where playtime>0 order by currtime desc";
            Cursor cc = database.rawQuery(sqls, null);
            while (cc.moveToNext()) {
                String pageurl = cc.getString(cc.getColumnIndex("pageurl"));
                if (urlstr.contains(pageurl)) {
                    continue;
                }
                urlstr.add(pageurl);
                String title = cc.getString(cc.getColumnIndex("title"));
                String videourl = cc.getString(cc.getColumnIndex("videourl"));
                WebVideBean videBean = new WebVideBean();
                long pt = cc.getLong(cc.getColumnIndex("playtime"));
                // An empty or null title falls back to the page URL, so the list always has some
                // label.
                videBean.setTitle(TextUtils.isEmpty(title) ? pageurl : title);
                videBean.setPageUrl(pageurl);
                videBean.setVideoUrl(videourl);
                videBean.setPlayTime(pt);
                videBeans.add(videBean);
            }
            cc.close();
        } catch (Exception ex) {
        }
        // If an error occurs partway through, the beans read before it are still returned.
        return videBeans;
    }
}
