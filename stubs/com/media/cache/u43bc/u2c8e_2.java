// Stand-in for com.media.cache.u43bc.u2c8e_2, the shrunk download listener of the app's video download library.
// VideoDownloadManager calls it on the main thread with the task whose state or progress changed.
package com.media.cache.u43bc;

import com.media.cache.model.VideoTaskItem;

public interface u2c8e_2 {
    /** Download started: the server answered and data is being written (state 2). */
    void 䂆(VideoTaskItem item);

    /** Download paused (state 7). */
    void Ⲏ(VideoTaskItem item);

    /** Progress: downloaded size and percent changed (state 3). */
    void 㒄(VideoTaskItem item);

    /** Task back to its default state, no longer downloading (state 0). */
    void ᶪ(VideoTaskItem item);

    /** Preparing: connecting to the url (state 1). */
    void ᜇ(VideoTaskItem item);

    /** Task added to the download list. */
    void 㠗(VideoTaskItem item);

    /** Not enough free space for the download (state 8). */
    void 㧯(VideoTaskItem item);

    /** Download finished (state 5). */
    void Ꮂ(VideoTaskItem item);

    /** Waiting for a free download slot (state -1). */
    void 㛅(VideoTaskItem item);

    /** Download speed changed. */
    void 䎼(VideoTaskItem item);

    /** Total size of the download became known. */
    void 㣼(VideoTaskItem item);

    /** Download failed (state 6). */
    void 㥰(VideoTaskItem item);
}
