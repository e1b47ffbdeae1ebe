/*
 * Extends FictionBean with a timestamp and maps the chapter URL onto the inherited current URL, so
 * chapter URL and current URL are always the same field.
 */
package com.tormetra.publiccode.bean;

import com.tormetra.publiccode.noveltranscode.FictionBean;

/**
 * Reading progress of one novel: a row of the novel database's "novelinfo" table, keyed by the
 * catalogue URL. The chapter read last is the FictionBean's current URL.
 */
public class NovelInfoEntity extends FictionBean {
    /**
     * Written to and read from the novelinfo table's timestamp column by DbBookmarkManager;
     * nothing here sets a unit.
     */
    private long timestamp;

    public String getChapterUrl() {
        return getCurrentUrl();
    }

    public void setChapterUrl(String chapterUrl) {
        setCurrentUrl(chapterUrl);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
