/*
 * Keeps one process-wide instance that holds the last registered callback. getInstance creates the
 * instance on its first call, under the class lock.
 */
package downloader.base.core.config;

/** Holds the app's PackageInfoCallback for the download module. */
public class PackageInfoHelper {

    private static PackageInfoHelper instance;

    private PackageInfoCallback callback;

    public static synchronized PackageInfoHelper getInstance() {
        if (instance == null) {
            instance = new PackageInfoHelper();
        }
        return instance;
    }

    /** Replaces any callback registered before. */
    public void register(PackageInfoCallback callback) {
        this.callback = callback;
    }
}
