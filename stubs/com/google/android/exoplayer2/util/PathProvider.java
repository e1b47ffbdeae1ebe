// Stand-in for com.google.android.exoplayer2.util.PathProvider, an interface of the app's video cache library:
// it tells the cache (VideoCacheRoot) the folder to keep videos in.
package com.google.android.exoplayer2.util;

public interface PathProvider {
    String getPath();
}
