package com.tormetra.publiccode.bean;

/**
 * Reading progress of one novel: a row of the novel database's "novelinfo" table, keyed by the
 * catalogue URL.
 */
public class NovelInfoEntity {
    private String catalogUrl;
    private String title;
    private String chapterUrl;
    private long timestamp;

    public String getCatalogUrl() {
        return catalogUrl;
    }

    public void setCatalogUrl(String catalogUrl) {
        this.catalogUrl = catalogUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChapterUrl() {
        return chapterUrl;
    }

    public void setChapterUrl(String chapterUrl) {
        this.chapterUrl = chapterUrl;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
