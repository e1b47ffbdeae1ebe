/*
 * Callback that hands its implementer a user's openid as a string.
 */
package com.tormetra.ebrowser.callback;

public interface WechatUserCallback {
    void onUserInfo(String openid);
}
