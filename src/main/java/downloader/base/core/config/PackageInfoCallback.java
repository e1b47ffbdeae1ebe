/*
 * Lets the app supply its package name, its data directory and a source string when asked.
 */
package downloader.base.core.config;

/** What the app tells the download module about itself (see PackageInfoHelper). */
public interface PackageInfoCallback {

    String getPackageName();

    /** The app's data directory. */
    String getAlias();

    String getSource();
}
