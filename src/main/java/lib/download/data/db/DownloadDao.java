/*
 * Reads and writes the three tables of the download database over a connection that is handed in
 * and never opened or closed here. A file download sits in filedownlog while unfinished and moves
 * to filedownloaded when finishDownload runs. The URL is the primary key of every table, so a URL
 * has at most one row in each. Most methods synchronize on the DAO, so calls on one instance run
 * one at a time. Multi-row writes are grouped in one transaction.
 */
package lib.download.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.media.cache.model.VideoTaskItem;
import com.tc.lib.entity.DownloadEntity;
import com.tc.lib.entity.FileDownLogEntity;
import com.tc.lib.entity.FileDownloadedEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The one DAO of the download database (see download.core.data.db.DownloadDbHelper for the tables):
 * file downloads (the log of unfinished ones and the finished ones) and video caching tasks.
 * download.task.data.db.DownloadTaskDao and downloader.base.core.db.DownloadDao are this class under
 * the names their callers use.
 */
public class DownloadDao {

    /** getDownloads filter: only downloads not finished yet. Any other value gives all of them. */
    public static final int FILTER_UNFINISHED = 3;
    /** getTaskState answer when no task is stored for the URL. */
    public static final int NO_TASK = -2;

    protected final SQLiteDatabase db;
    protected final Context context;

    public DownloadDao(SQLiteDatabase db, Context context) {
        this.db = db;
        this.context = context;
    }

    // ---- file downloads ----

    /**
     * Adds the download to the log, or updates its name and state when it is there already; what was
     * downloaded so far is kept. A download that has finished already is left as it is.
     */
    public synchronized void save(DownloadEntity entity) {
        // Only the url column is fetched, since the query just tests whether a finished row
        // exists.
        try (Cursor cursor = db.query("filedownloaded", new String[]{"url"}, "url=?", new String[]{entity.Url}, null, null, null)) {
            if (cursor.moveToFirst()) {
                // Returning here keeps a finished download out of the log: save after
                // finishDownload for the same URL does nothing.
                return;
            }
        }
        saveLog(entity);
    }

    /**
     * Like save, for a download that starts: a file that had finished before is taken off the
     * finished list, since it is downloaded again.
     */
    public synchronized void saveForStart(DownloadEntity entity) {
        db.beginTransaction();
        try {
            // The delete and the log write share one transaction, so if saveLog throws, the
            // finished row stays.
            db.delete("filedownloaded", "url=?", new String[]{entity.Url});
            saveLog(entity);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void saveLog(DownloadEntity entity) {
        ContentValues values = new ContentValues();
        values.put("filename", entity.FileName);
        values.put("ifpause", entity.ifPause);
        values.put("connecttype", entity.connectType);
        values.put("downloadtype", entity.downloadType);
        // The method updates first and inserts only when no row matched. downlength and filesize
        // are not in the values, so a restarted download keeps its progress, while a new row gets
        // the defaults 0 and -1.
        if (db.update("filedownlog", values, "url=?", new String[]{entity.Url}) == 0) {
            values.put("url", entity.Url);
            db.insert("filedownlog", null, values);
        }
    }

    /**
     * @param filter FILTER_UNFINISHED for the downloads still in the log; any other value also lists
     *               the finished ones, after them
     */
    public synchronized ArrayList<DownloadEntity> getDownloads(int filter) {
        ArrayList<DownloadEntity> list = new ArrayList<>(queryDownloadLogs());
        // Log rows come first, in rowid order, then the finished ones by finish time. Finished
        // entries carry only their URL and file name, with no size or progress.
        if (filter != FILTER_UNFINISHED) {
            for (FileDownloadedEntity done : queryDownloaded()) {
                DownloadEntity entity = new DownloadEntity(done.url);
                entity.FileName = done.filename;
                list.add(entity);
            }
        }
        return list;
    }

    /** @return the log row of an unfinished download, or null */
    public synchronized FileDownLogEntity getDownloadLog(String url) {
        try (Cursor cursor = db.query("filedownlog", null, "url=?", new String[]{url}, null, null, null)) {
            // The URL is the primary key, so at most one row can match.
            return cursor.moveToFirst() ? readDownloadLog(cursor) : null;
        }
    }

    /**
     * @param isWifi when not null, also records the connection the download runs on
     */
    public synchronized void updateDownload(int ifPause, String url, Boolean isWifi) {
        ContentValues values = new ContentValues();
        values.put("ifpause", ifPause);
        if (isWifi != null) {
            // Wi-Fi is stored as 0 and any other connection as 1. Null leaves the stored value
            // untouched.
            values.put("connecttype", isWifi ? 0 : 1);
        }
        // An unknown URL matches no row, and nothing is inserted.
        db.update("filedownlog", values, "url=?", new String[]{url});
    }

    /**
     * Writes only to the log, so once finishDownload has moved the URL this call changes nothing.
     */
    public synchronized void updateProgress(String url, long downLength, long fileSize) {
        ContentValues values = new ContentValues();
        values.put("downlength", downLength);
        values.put("filesize", fileSize);
        db.update("filedownlog", values, "url=?", new String[]{url});
    }

    /** Moves a download from the log to the finished list. */
    public synchronized void finishDownload(String url, String filename, long fileSize) {
        db.beginTransaction();
        try {
            // The log delete and the finished insert share one transaction, so a thrown error
            // rolls back both, and the download is not left half moved.
            db.delete("filedownlog", "url=?", new String[]{url});
            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("filename", filename);
            values.put("filesize", fileSize);
            // The finish time is the current wall-clock time in milliseconds; queryDownloaded
            // sorts by it.
            values.put("finishtime", System.currentTimeMillis());
            // Replace keeps one finished row per URL: finishing the same URL again overwrites its
            // name, size and time.
            db.insertWithOnConflict("filedownloaded", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void insertDownloadLogs(List<FileDownLogEntity> logs) {
        db.beginTransaction();
        try {
            for (FileDownLogEntity log : logs) {
                ContentValues values = new ContentValues();
                values.put("url", log.Url);
                values.put("filename", log.FileName);
                values.put("ifpause", log.ifPause);
                values.put("connecttype", log.connectType);
                values.put("downloadtype", log.downloadType);
                values.put("downlength", log.downLength);
                values.put("filesize", log.fileSize);
                // Replace lets imported rows overwrite log rows with the same URL, progress
                // included. The whole list is committed as one transaction.
                db.insertWithOnConflict("filedownlog", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<FileDownLogEntity> queryDownloadLogs() {
        List<FileDownLogEntity> list = new ArrayList<>();
        // With no selection every log row is read, ordered by rowid.
        try (Cursor cursor = db.query("filedownlog", null, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                list.add(readDownloadLog(cursor));
            }
        }
        return list;
    }

    public synchronized void insertDownloaded(ArrayList<FileDownloadedEntity> downloaded) {
        db.beginTransaction();
        try {
            for (FileDownloadedEntity done : downloaded) {
                ContentValues values = new ContentValues();
                values.put("url", done.url);
                values.put("filename", done.filename);
                values.put("filesize", done.fileSize);
                values.put("finishtime", done.finishTime);
                // As with the log import, an imported finished row replaces any row already stored
                // for its URL.
                db.insertWithOnConflict("filedownloaded", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized ArrayList<FileDownloadedEntity> queryDownloaded() {
        ArrayList<FileDownloadedEntity> list = new ArrayList<>();
        // Sorted by finish time, oldest first. SQLite sorts null values first, so rows without a
        // finish time lead the list.
        try (Cursor cursor = db.query("filedownloaded", null, null, null, null, null, "finishtime")) {
            while (cursor.moveToNext()) {
                FileDownloadedEntity done = new FileDownloadedEntity();
                done.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                done.filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                done.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));
                done.finishTime = cursor.getLong(cursor.getColumnIndexOrThrow("finishtime"));
                list.add(done);
            }
        }
        return list;
    }

    private static FileDownLogEntity readDownloadLog(Cursor cursor) {
        // Columns are looked up by name, and getColumnIndexOrThrow throws when a column is missing
        // instead of reading the wrong one.
        FileDownLogEntity log = new FileDownLogEntity(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        log.FileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        log.ifPause = cursor.getInt(cursor.getColumnIndexOrThrow("ifpause"));
        log.connectType = cursor.getInt(cursor.getColumnIndexOrThrow("connecttype"));
        log.downloadType = cursor.getInt(cursor.getColumnIndexOrThrow("downloadtype"));
        log.downLength = cursor.getLong(cursor.getColumnIndexOrThrow("downlength"));
        log.fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));
        return log;
    }

    // ---- video caching tasks ----

    /** Stores the task, replacing a stored one for the same URL. */
    public synchronized void insert(VideoTaskItem item) {
        // With replace, inserting an existing URL overwrites every column of its row, progress
        // included.
        db.insertWithOnConflict("videotask", null, videoValues(item), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertVideoTasks(ArrayList<VideoTaskItem> items) {
        // The items are written in one transaction, so the batch is committed at once rather than
        // one commit per row.
        db.beginTransaction();
        try {
            for (VideoTaskItem item : items) {
                insert(item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Writes the task's current name and states to its stored row. */
    public synchronized void update(VideoTaskItem item) {
        ContentValues values = videoValues(item);
        // url is the WHERE key, so it is dropped from the values. Unlike insert, an unknown URL
        // updates nothing.
        values.remove("url");
        db.update("videotask", values, "url=?", new String[]{item.getUrl()});
    }

    public void updateVideoTask(VideoTaskItem item) {
        // Another name for update, with the same behavior.
        update(item);
    }

    /**
     * @param isWifi when not null, also records the connection the task runs on
     */
    public synchronized void updateVideoState(int ifPause, String url, Boolean isWifi) {
        ContentValues values = new ContentValues();
        values.put("ifpause", ifPause);
        if (isWifi != null) {
            values.put("connecttype", isWifi ? 0 : 1);
        }
        // Same rule as updateDownload: Wi-Fi is stored as 0, any other connection as 1, and an
        // unknown URL changes nothing.
        db.update("videotask", values, "url=?", new String[]{url});
    }

    public void updatePauseState(int ifPause, String url, boolean isWifi) {
        // The boolean is boxed and can never be null, so this name always records the connection
        // as well.
        updateVideoState(ifPause, url, isWifi);
    }

    /** @return the stored task state for the URL, or NO_TASK (-2) when no task is stored */
    public synchronized int getTaskState(String url) {
        try (Cursor cursor = db.query("videotask", new String[]{"taskstate"}, "url=?", new String[]{url}, null, null, null)) {
            // Column 0 is taskstate, the only column requested.
            return cursor.moveToFirst() ? cursor.getInt(0) : NO_TASK;
        }
    }

    /** @return the tasks not finished yet */
    public ArrayList<VideoTaskItem> getVideoTasks() {
        // Every task whose stored state is not VideoTaskItem.STATE_SUCCESS is returned, in rowid
        // order.
        return queryVideoTasks("taskstate<>?", new String[]{String.valueOf(VideoTaskItem.STATE_SUCCESS)});
    }

    public List<VideoTaskItem> queryVideoTasks() {
        // Another name for getVideoTasks, so finished tasks are left out here too.
        return getVideoTasks();
    }

    public ArrayList<VideoTaskItem> queryAllVideoTasks() {
        // A null selection returns every task, finished ones included.
        return queryVideoTasks(null, null);
    }

    private synchronized ArrayList<VideoTaskItem> queryVideoTasks(String selection, String[] args) {
        ArrayList<VideoTaskItem> list = new ArrayList<>();
        // Ordered by rowid, so each list call returns tasks in a stable order.
        try (Cursor cursor = db.query("videotask", null, selection, args, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                VideoTaskItem item = new VideoTaskItem(cursor.getString(cursor.getColumnIndexOrThrow("url")), 1);
                item.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("filename")));
                item.setTaskState(cursor.getInt(cursor.getColumnIndexOrThrow("taskstate")));
                item.setIfPause(cursor.getInt(cursor.getColumnIndexOrThrow("ifpause")));
                item.setConnectType(cursor.getInt(cursor.getColumnIndexOrThrow("connecttype")));
                // Progress is restored in one setProgress call from the stored downloaded size,
                // total size and percent.
                item.setProgress(cursor.getLong(cursor.getColumnIndexOrThrow("downloadsize")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("totalsize")),
                        cursor.getFloat(cursor.getColumnIndexOrThrow("percent")));
                list.add(item);
            }
        }
        return list;
    }

    /**
     * All eight columns are filled, so insert writes a whole row; update reuses these values
     * without url.
     */
    private static ContentValues videoValues(VideoTaskItem item) {
        ContentValues values = new ContentValues();
        values.put("url", item.getUrl());
        values.put("filename", item.getFileName());
        values.put("taskstate", item.getTaskState());
        values.put("ifpause", item.getIfPause());
        values.put("connecttype", item.getConnectType());
        values.put("downloadsize", item.getDownloadSize());
        values.put("totalsize", item.getTotalSize());
        values.put("percent", item.getPercent());
        return values;
    }
}
