/*
 * Keeps one process-wide manager whose single writable connection is shared by all callers and
 * counted. The connection opens on the first getDatabase and closes when the count drops back to
 * zero. Instance methods synchronize on the manager and static ones on the class, so counting and
 * opening happen one caller at a time.
 */
package download.core.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reference-counted handle on the download database. setController installs the helper for the
 * current storage location; getInstance(ctx).getDatabase() hands out the shared connection, and
 * every getDatabase() should be matched by one closeDatabase(). The access names
 * lib.download.data.db.DownloadDbHelper, download.task.data.db.DownloadDbHelper and
 * downloader.base.core.db.DownloadDaoHelper are this class.
 */
public class DownloadDbManager {

    private static DownloadDbManager instance;

    private final AtomicInteger openCount = new AtomicInteger();
    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    protected DownloadDbManager(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /**
     * Replaces the current instance, so later callers reach the database at the new location; the
     * old connection is left to its holders.
     */
    public static synchronized void setController(SQLiteOpenHelper helper) {
        instance = new DownloadDbManager(helper);
    }

    public static synchronized DownloadDbManager getInstance(Context context) {
        if (instance == null) {
            // Without setController, the first caller's application context builds the default
            // helper, using the path prepared at that moment.
            instance = new DownloadDbManager(new DownloadDbHelper(context.getApplicationContext()));
        }
        return instance;
    }

    private synchronized SQLiteDatabase openDatabase() {
        // The connection is also reopened when it was never opened or a holder closed it directly,
        // even when the count is above one.
        if (openCount.incrementAndGet() == 1 || database == null || !database.isOpen()) {
            database = helper.getWritableDatabase();
        }
        return database;
    }

    /** @return the shared connection, or null when the database cannot be opened */
    public synchronized SQLiteDatabase getDatabase() {
        try {
            return openDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
            // A failed open gives its count back, so a caller that got null must not call
            // closeDatabase.
            openCount.decrementAndGet();
            return null;
        }
    }

    public synchronized void closeDatabase() {
        if (database != null && openCount.decrementAndGet() == 0) {
            database.close();
        }
    }
}
