/*
 * Plain holder for a title and a link; the class neither decodes the title nor checks the link.
 */
package com.tormetra.publiccode.bean.chapter;

/**
 * One catalogue entry as the page script reports it: {"title": URL-encoded text, "link": absolute
 * URL}.
 */
public class ChapterEntity {
    private String title;
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
