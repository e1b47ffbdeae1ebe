/*
 * Plain holder of one finished download, read by field or through getFilename and never changed
 * here.
 */
package com.tc.lib.entity;

/**
 * A row of the finished downloads: the URL, the name of the saved file, its size and when it finished.
 */
public class FileDownloadedEntity {

    public String url;
    public String filename;
    public long fileSize;
    public long finishTime;

    public String getFilename() {
        return filename;
    }
}
