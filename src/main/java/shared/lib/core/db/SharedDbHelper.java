/*
 * Subclasses the download database helper without adding state. Its static init copies the
 * configured root into DownloadPaths and then runs the inherited path preparation.
 */
package shared.lib.core.db;

import android.content.Context;

import download.core.data.config.DownloadPaths;
import download.core.data.db.DownloadDbHelper;
import shared.lib.core.config.PathConfig;

/**
 * The download database's helper under its other name (see download.core.data.db.DownloadDbHelper).
 */
public class SharedDbHelper extends DownloadDbHelper {

    public SharedDbHelper(Context context) {
        super(context);
    }

    /** Takes PathConfig.rootPath as the download root and prepares the database path under it. */
    public static void init(Context context) {
        // The root is assigned before prepareDbPath runs so the path is prepared under it; if
        // rootPath was never set, null is copied.
        DownloadPaths.rootDir = PathConfig.rootPath;
        prepareDbPath(context);
    }
}
