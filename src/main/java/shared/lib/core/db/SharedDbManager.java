/*
 * Forwards a SQLiteOpenHelper to DownloadDbManager.setController, so code in this package can
 * install the database store without importing the download package.
 */
package shared.lib.core.db;

import android.database.sqlite.SQLiteOpenHelper;

import download.core.data.db.DownloadDbManager;

/**
 * The download database's manager under its other name (see download.core.data.db.DownloadDbManager).
 */
public class SharedDbManager {

    public static void setStore(SQLiteOpenHelper helper) {
        DownloadDbManager.setController(helper);
    }
}
