/*
 * Returns the shared DatabaseManager singleton under the bookmark name; the context argument plays
 * no part in which instance comes back.
 */
package browser.data.local.db;

import android.content.Context;

import com.tormetra.ebrowser.database.DatabaseManager;

/**
 * The bookmark database under this package's name: bookmarks and history are the "record" table of
 * the app's main database, so getInstance(ctx).getDatabase() is DatabaseManager's.
 */
public class BookmarkDao {

    public static DatabaseManager getInstance(Context context) {
        return DatabaseManager.getInstance();
    }
}
