/*
 * Mutable holder for one parsed chapter. NovelTranscoder.transcode fills every field except that
 * it sets "" for links it cannot find, and NovelInfoEntity reuses the current URL as its chapter
 * URL.
 */
package com.tormetra.publiccode.noveltranscode;

/**
 * One chapter parsed by the novel reader: the chapter page's URL, the URL of the catalogue it
 * belongs to, the next chapter's URL and its title.
 */
public class FictionBean {
    private String currentUrl;
    /**
     * Stored in the novelinfo table's catalogurl column by DbBookmarkManager; from NovelTranscoder
     * it is the first link whose text names a catalogue.
     */
    private String catalogUrl;
    /**
     * When NovelTranscoder sets it and finds no next-chapter link, it is "" rather than null, so
     * test it with isEmpty.
     */
    private String nextUrl;
    private String title;

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getCatalogUrl() {
        return catalogUrl;
    }

    public void setCatalogUrl(String catalogUrl) {
        this.catalogUrl = catalogUrl;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The chapter's text, paragraphs separated by line breaks; the reader (yuedu.page.PageController)
     * paginates it.
     */
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
