/*
 * Holds a page's URL and title as plain strings, both null until set.
 */
package com.tormetra.ebrowser.entity;

public class PageInfo {

    private String url;
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
