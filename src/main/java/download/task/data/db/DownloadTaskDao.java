/*
 * Adds nothing to lib.download.data.db.DownloadDao; it takes the same open database and context
 * and passes both on.
 */
package download.task.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import lib.download.data.db.DownloadDao;

/**
 * The download database's DAO (lib.download.data.db.DownloadDao) under the name the video task
 * callers use.
 */
public class DownloadTaskDao extends DownloadDao {

    public DownloadTaskDao(SQLiteDatabase db, Context context) {
        super(db, context);
    }
}
