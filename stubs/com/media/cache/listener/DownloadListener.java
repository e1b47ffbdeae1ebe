// Stand-in for com.media.cache.listener.DownloadListener, the download listener of the app's video download library.
// VideoDownloadManager calls it on the main thread with the task whose state or progress changed.
package com.media.cache.listener;

import com.media.cache.model.VideoTaskItem;

public interface DownloadListener {
    /** Download started: the server answered and data is being written (state 2). */
    void onDownloadStart(VideoTaskItem item);

    /** Download paused (state 7). */
    void onDownloadPause(VideoTaskItem item);

    /** Progress: downloaded size and percent changed (state 3). */
    void onDownloadProgress(VideoTaskItem item);

    /** Task back to its default state, no longer downloading (state 0). */
    void onDownloadDefault(VideoTaskItem item);

    /** Preparing: connecting to the url (state 1). */
    void onDownloadPrepare(VideoTaskItem item);

    /** Task added to the download list. */
    void onDownloadAdded(VideoTaskItem item);

    /** Not enough free space for the download (state 8). */
    void onDownloadNoSpace(VideoTaskItem item);

    /** Download finished (state 5). */
    void onDownloadSuccess(VideoTaskItem item);

    /** Waiting for a free download slot (state -1). */
    void onDownloadPending(VideoTaskItem item);

    /** Download speed changed. */
    void onDownloadSpeed(VideoTaskItem item);

    /** Total size of the download became known. */
    void onDownloadTotalSize(VideoTaskItem item);

    /** Download failed (state 6). */
    void onDownloadError(VideoTaskItem item);
}
