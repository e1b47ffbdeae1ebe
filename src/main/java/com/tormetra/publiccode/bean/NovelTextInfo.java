/*
 * Mutable holder of a tab's reader state. The constructor sets only the chapter index and
 * visibility, so the page index starts at 0 and the chapter list stays null until
 * setFictionBeanList is called.
 */
package com.tormetra.publiccode.bean;

import com.tormetra.publiccode.noveltranscode.FictionBean;

import java.util.List;

/**
 * Reading state of the novel reader for one tab: whether the reader is shown, the parsed
 * chapters and the current chapter and page.
 */
public class NovelTextInfo {
    /**
     * Index into fictionBeanList; nothing here checks it against the list's size.
     */
    private int curChapterPos;
    /**
     * Defaults to 0, the first page of the current chapter.
     */
    private int curPagePos;
    private boolean showNovel;
    /**
     * Stored by reference, so later changes to the caller's list show up here.
     */
    private List<FictionBean> fictionBeanList;

    public NovelTextInfo(int curChapterPos, boolean showNovel) {
        this.curChapterPos = curChapterPos;
        this.showNovel = showNovel;
    }

    public boolean isShowNovel() {
        return showNovel;
    }

    public void setShowNovel(boolean showNovel) {
        this.showNovel = showNovel;
    }

    public List<FictionBean> getFictionBeanList() {
        return fictionBeanList;
    }

    public void setFictionBeanList(List<FictionBean> fictionBeanList) {
        this.fictionBeanList = fictionBeanList;
    }

    public int getCurChapterPos() {
        return curChapterPos;
    }

    public void setCurChapterPos(int curChapterPos) {
        this.curChapterPos = curChapterPos;
    }

    public int getCurPagePos() {
        return curPagePos;
    }

    public void setCurPagePos(int curPagePos) {
        this.curPagePos = curPagePos;
    }
}
