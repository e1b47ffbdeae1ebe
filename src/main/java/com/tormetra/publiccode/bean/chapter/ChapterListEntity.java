/*
 * Has getters but no setters, so its fields stay null unless something writes them directly.
 * pagetitle has no getter at all.
 */
package com.tormetra.publiccode.bean.chapter;

import java.util.List;

/**
 * A catalogue page as the page script reports it: {"chapter": [...], "next": next page URL,
 * "select": [...] pages of the catalogue, "pagetitle": title}.
 */
public class ChapterListEntity {
    private List<ChapterEntity> chapter;
    private String next;
    /**
     * Uses the same entry type as chapter, one entry per catalogue page.
     */
    private List<ChapterEntity> select;
    private String pagetitle;

    public List<ChapterEntity> getChapter() {
        return chapter;
    }

    public String getNext() {
        return next;
    }

    public List<ChapterEntity> getSelect() {
        return select;
    }
}
