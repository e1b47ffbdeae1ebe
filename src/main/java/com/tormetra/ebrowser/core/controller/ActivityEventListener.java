/*
 * Declares callbacks that mirror an Android Activity's lifecycle, input and result hooks, plus
 * browser actions such as opening a URL in the current tab or saving tab URLs, so an activity can
 * hand these events to one implementing object. Only the touch and key methods return a value.
 */
package com.tormetra.ebrowser.core.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.tormetra.ebrowser.event.WebPageInfo;

public interface ActivityEventListener {
    void onCreate();
    void onStart();
    void onStopped();
    void onPause();
    void onDestroy();
    void onNewIntent(Intent intent);
    void onResume();
    void onSaveInstanceState(Bundle outState);
    void onConfigChanged(Configuration newConfig);
    void attachHomeFragment();
    void startVideoDownload();
    void refreshBottomBarIcons();
    void onLowMemory();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void openInCurrentTab(String url);
    void setTabTitle(String title);
    void saveTabUrls();
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    void onPageInfo(WebPageInfo info);
    void onShareIntent(Intent intent);
    void onPostCreate();
    /**
     * Both boolean results follow the Activity convention, which lets the caller learn whether the
     * event was handled.
     */
    boolean dispatchTouchEvent(MotionEvent ev);
    boolean onKeyDown(int keyCode, KeyEvent event);
}
