/*
 * Adds byte progress to a download entity, so progress broadcasts carry it and the download screen
 * can show how much of the total is written.
 */
package com.tc.lib.entity;

/**
 * A row of the download log: a download not finished yet, with how far it has got, so it can go on
 * from there.
 */
public class FileDownLogEntity extends DownloadEntity {

    /** Bytes already written to the file. */
    public long downLength;
    /** Full size in bytes, or -1 while unknown. */
    public long fileSize = -1;

    public FileDownLogEntity(String url) {
        super(url);
    }
}
