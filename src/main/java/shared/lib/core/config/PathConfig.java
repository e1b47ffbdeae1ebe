/*
 * rootPath is null until a caller assigns it; SharedDbHelper.init copies the current value, so
 * later assignments never reach DownloadPaths.
 */
package shared.lib.core.config;

/**
 * The download module's root directory under its other name (see download.core.data.config.DownloadPaths).
 * SharedDbHelper.init hands the value on to DownloadPaths.rootDir, so both names lead to one setting.
 */
public class PathConfig {

    public static String rootPath;
}
