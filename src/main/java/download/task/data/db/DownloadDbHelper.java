/*
 * Only reuses DownloadDbManager. Its private constructor is never called, so callers reach the
 * inherited static getInstance through this name.
 */
package download.task.data.db;

import android.database.sqlite.SQLiteOpenHelper;

import download.core.data.db.DownloadDbManager;

/**
 * Access to the download database under this package's name: getInstance(ctx).getDatabase() is
 * DownloadDbManager's.
 */
public class DownloadDbHelper extends DownloadDbManager {

    private DownloadDbHelper(SQLiteOpenHelper helper) {
        super(helper);
    }
}
