// Stand-in for org.adblockplus.libadblockplus.HttpClient of the app's modified ad-block engine.
// Only its static soUrl is used: the path of the engine's native library, set by the app before init.
package org.adblockplus.libadblockplus;

public abstract class HttpClient {

    public static String soUrl;
}
