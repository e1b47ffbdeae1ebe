/*
 * Plain mutable row holder with one getter and setter per column. No field is validated, and all
 * fields default to 0 or null.
 */
package com.tormetra.publiccode.entity;

/**
 * One saved page: a row of the main database's "record" table (bookmark, history, folder) or of
 * the novel bookmark table, where urlKey holds the catalogue URL the bookmark belongs to.
 */
public class UrlEntity {
    /**
     * DbBookmarkManager.delete matches rows on this id, and queryNovelUrls fills it; it stays 0
     * until set.
     */
    private long id;
    private String url;
    private String title;
    /**
     * A value of 0 counts as unset when DbBookmarkManager stores a bookmark, and the current time
     * in milliseconds is written instead.
     */
    private long timestamp;
    private int type;
    private int weight;
    private long orderby;
    private int filetype;
    private long parentfileid;
    /**
     * Used only by the novel bookmark table. DbBookmarkManager.insert removes every row with the
     * same urlKey before inserting, so the value acts as the bookmark's unique key for single
     * inserts.
     */
    private String urlKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getOrderby() {
        return orderby;
    }

    public void setOrderby(long orderby) {
        this.orderby = orderby;
    }

    public int getFiletype() {
        return filetype;
    }

    public void setFiletype(int filetype) {
        this.filetype = filetype;
    }

    public long getParentfileid() {
        return parentfileid;
    }

    public void setParentfileid(long parentfileid) {
        this.parentfileid = parentfileid;
    }

    public String getUrlKey() {
        return urlKey;
    }

    public void setUrlKey(String urlKey) {
        this.urlKey = urlKey;
    }
}
