/*
 * Keeps a database connection and a context passed in by the caller; it opens or closes neither
 * and adds no queries.
 */
package browser.data.local.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** DAO over the bookmark database (see BookmarkDao); holds the connection it is given. */
public class ReadModeUtil {

    private final SQLiteDatabase db;
    private final Context context;

    public ReadModeUtil(SQLiteDatabase db, Context context) {
        this.db = db;
        this.context = context;
    }
}
