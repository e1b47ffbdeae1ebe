package com.tormetra.ebrowser.export;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.tormetra.ebrowser.BrowserApplication;

/**
 * Shows short tips: a tip layout for a given time, or a plain message.
 */
public class TipToaster {

    private static TipToaster instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Toast current;

    public static synchronized TipToaster getInstance() {
        if (instance == null) {
            instance = new TipToaster();
        }
        return instance;
    }

    public void show(int layoutId, int durationMs) {
        showTip(layoutId, durationMs);
    }

    /**
     * Shows the tip layout at the centre of the screen for durationMs milliseconds; a tip still
     * showing is replaced.
     */
    public void showTip(final int layoutId, final long durationMs) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Context context = BrowserApplication.appContext;
                View view;
                try {
                    view = LayoutInflater.from(context).inflate(layoutId, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                cancelCurrent();
                final Toast toast = new Toast(context);
                toast.setView(view);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                toast.show();
                current = toast;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                    }
                }, durationMs);
            }
        });
    }

    public void showMessage(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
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
