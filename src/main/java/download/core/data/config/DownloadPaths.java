/*
 * Holds the download module's root path in one static field, which stays null until the app
 * assigns it.
 */
package download.core.data.config;

/**
 * Where the download module keeps its database and files. The app sets rootDir (ending with a
 * separator) before it prepares the download database; shared.lib.core.config.PathConfig.rootPath is
 * the same setting under its other name.
 */
public class DownloadPaths {

    public static String rootDir;
}
