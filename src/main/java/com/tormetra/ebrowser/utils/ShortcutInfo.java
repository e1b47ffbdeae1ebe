/*
 * Immutable pair of title and icon string for one home-page shortcut, set once in the constructor.
 */
package com.tormetra.ebrowser.utils;

/**
 * One cell of the home-page shortcut grid.
 */
public class ShortcutInfo {

    private String title;
    private String icon;

    public ShortcutInfo(String title, String icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }
}
