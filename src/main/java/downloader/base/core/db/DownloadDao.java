/*
 * Adds no behavior; it builds the DAO over the given open database and context by passing both
 * straight to the parent.
 */
package downloader.base.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The download database's DAO (lib.download.data.db.DownloadDao) under the name the data migration uses.
 */
public class DownloadDao extends lib.download.data.db.DownloadDao {

    public DownloadDao(SQLiteDatabase db, Context context) {
        super(db, context);
    }
}
