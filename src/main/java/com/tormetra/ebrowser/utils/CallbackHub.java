/*
 * Keeps one process-wide instance with three single slots: the day/night listener, the share
 * callback and the WeChat user callback. Registering replaces the previous value. The getters
 * return null until something registers, and clear empties all three.
 */
package com.tormetra.ebrowser.utils;

import com.tormetra.ebrowser.callback.ReadModeUtil;
import com.tormetra.ebrowser.callback.ShareCallback;
import com.tormetra.ebrowser.callback.WechatUserCallback;

/**
 * App-wide holder of the callbacks that screens register and that other screens (WeChat entry,
 * menu) call back.
 */
public class CallbackHub {

    private static CallbackHub instance;

    // 日/夜模式切换后通知浏览器界面
    private ReadModeUtil listener;
    private ShareCallback shareCallback;
    private WechatUserCallback wechatUserCallback;

    /**
     * Created lazily under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized CallbackHub getInstance() {
        if (instance == null) {
            instance = new CallbackHub();
        }
        return instance;
    }

    public void register(ReadModeUtil listener) {
        this.listener = listener;
    }

    public ReadModeUtil getListener() {
        return listener;
    }

    public void setShareCallback(ShareCallback shareCallback) {
        this.shareCallback = shareCallback;
    }

    public ShareCallback getShareCallback() {
        return shareCallback;
    }

    public void setWechatUserCallback(WechatUserCallback wechatUserCallback) {
        this.wechatUserCallback = wechatUserCallback;
    }

    public WechatUserCallback getWechatUserCallback() {
        return wechatUserCallback;
    }

    // 浏览器界面销毁时释放
    void clear() {
        listener = null;
        shareCallback = null;
        wechatUserCallback = null;
    }
}
