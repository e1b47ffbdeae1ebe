package com.tormetra.ebrowser.page;

/**
 * What the browser controller hands out as its page state (Controller.getPageState()).
 */
public interface PageLoadInfo {
}
