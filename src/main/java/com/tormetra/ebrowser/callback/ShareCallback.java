/*
 * Single no-argument hook, called with no data, for a share action.
 */
package com.tormetra.ebrowser.callback;

public interface ShareCallback {

    void onShare();

}
