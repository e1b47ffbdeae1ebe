/*
 * Two no-argument hooks an implementer fills in to move backward or forward.
 */
package com.tormetra.ebrowser.callback;

/**
 * @description: 翻页
 */
public interface PageController {
    void previousPage();
    void nextPage();
}
