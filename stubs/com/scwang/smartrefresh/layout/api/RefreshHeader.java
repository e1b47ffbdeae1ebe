// Stand-in for com.scwang.smartrefresh.layout.api.RefreshHeader (SmartRefreshLayout 1.x): the view shown
// above the content while it is pulled down.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * Only two methods here. The real interface also declares getSpinnerStyle, onInitialized,
 * onMoving, onReleased, onStartAnimator and onFinish, among others.
 */
public interface RefreshHeader {

    /** The header's view; the layout adds it above its content. */
    View getView();

    /** Told on every state change, so the header can show "pull", "release", "refreshing" and so on. */
    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);
}
