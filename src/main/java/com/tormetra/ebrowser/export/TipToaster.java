/*
 * A process-wide singleton that defers its work to a Handler on the main looper. showTip schedules
 * a tip action on the TabController set through setController, and showMessage shows a short Toast
 * after cancelling the one it showed before. The runnable reads the controller only when it fires,
 * so setController must have been called by then.
 */
package com.tormetra.ebrowser.export;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.core.controller.TabController;
import com.tormetra.publiccode.util.ErrorReporter;

/**
 * Runs timed tips: a tip code (an integer resource) does its action on the browser after the
 * time given; shows plain messages.
 */
public class TipToaster {

    private static TipToaster instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toast current;
    private TabController controller;

    /**
     * The instance is created lazily, under the class lock.
     */
    public static synchronized TipToaster getInstance() {
        if (instance == null) {
            instance = new TipToaster();
        }
        return instance;
    }

    /** The browser the tips act on. */
    public void setController(TabController controller) {
        this.controller = controller;
    }

    public void show(int code, int durationMs) {
        showTip(code, durationMs);
    }

    /**
     * After durationMs milliseconds: the back key's first press is disarmed, the second press
     * exits as the menu's exit does, the video guide hides.
     */
    public void showTip(final int code, final long durationMs) {
        // The code is compared only when the runnable runs; a code matching none of the three
        // resources does nothing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (code == R.integer.tip_back_exit_first) {
                    controller.getFragment().resetBackPress();
                } else if (code == R.integer.tip_back_exit_second) {
                    // The session is saved first, then the browser exits.
                    ErrorReporter.saveSession(BrowserApplication.appContext);
                    controller.exitBrowser();
                } else if (code == R.integer.tip_video_guide) {
                    controller.getFragment().hideAdTip();
                }
            }
        }, durationMs);
    }

    public void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, so current is only touched there, and a new message
                // replaces the one still showing.
                cancelCurrent();
                current = Toast.makeText(BrowserApplication.appContext, message, Toast.LENGTH_SHORT);
                current.show();
            }
        });
    }

    private void cancelCurrent() {
        if (current != null) {
            current.cancel();
            current = null;
        }
    }
}
