/*
 * Holds six text fields describing a book, each null until its setter is called. The class does no
 * validation and is not Serializable.
 */
package com.tormetra.ebrowser.entity;

public class BookItem {
    private String title;
    private String author;
    /**
     * cover is stored exactly as given; nothing here loads or checks it.
     */
    private String cover;
    private String lastChapter;
    private String summary;
    /**
     * status is free text; nothing here limits it to a fixed set of values.
     */
    private String status;

    public String getStatus() {
        return this.status;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getLastChapter() {
        return this.lastChapter;
    }

    public String getCover() {
        return this.cover;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return this.summary;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }
}
