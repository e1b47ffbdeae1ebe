/*
 * Only reuses DownloadDbManager under another name. The private constructor is never called, so
 * the inherited getInstance is the only way in.
 */
package downloader.base.core.db;

import android.database.sqlite.SQLiteOpenHelper;

import download.core.data.db.DownloadDbManager;

/**
 * Access to the download database under this package's name: getInstance(ctx).getDatabase() is
 * DownloadDbManager's.
 */
public class DownloadDaoHelper extends DownloadDbManager {

    private DownloadDaoHelper(SQLiteOpenHelper helper) {
        super(helper);
    }
}
