// Stand-in for com.google.android.exoplayer2.util.u34ee, a shrunk interface of the app's video cache library:
// it tells the cache (u10c3) the folder to keep videos in.
package com.google.android.exoplayer2.util;

public interface u34ee {
    String getPath();
}
