/*
 * Shows one custom bottom toast at a time, using static fields for the toast, its two text views
 * and a main-thread Handler. A label containing "加载" gets an animated dot line driven by
 * dotsRunnable every 500 ms. Other labels post the same runnable once, only to clear the toast
 * reference. While that reference is set, a new call cancels the old toast and starts over.
 */
package com.tormetra.publiccode.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetra.publiccode.R;

public class MessageToast {
    private static TextView hintText;
    private static TextView loadingText;

    private static Handler handler = new Handler(Looper.getMainLooper());
    private static Toast toast;

    /**
     * Each run increments dotCount and cycles the trimmed text ". " → ". ." → ". . ." → ". ". Runs
     * 1 to 7 update the text and repost. Run 8, about 4 s after showing, resets the count and
     * nulls toast, so the next showToast builds a fresh one.
     */
    private static Runnable dotsRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            dotCount++;
            if (dotCount>7) {
                dotCount = 0;
                handler.removeCallbacks(dotsRunnable);

                toast = null;
            } else {
                String sDots = loadingText.getText().toString().trim();
                if (sDots.equals(".")) {
                    sDots = ". .";
                } else if (sDots.equals(". .")) {
                    sDots = ". . .";
                } else {
                    sDots = ". ";
                }
                loadingText.setText(sDots);
                handler.postDelayed(this, 500);
            }
        }
    };

    private static int dotCount = 0;

    public static void showToast(Context context, String label, int time) {
        if (toast == null) {
            View layout = ViewUtils.inflate(context, R.layout.toast_novel_hide);
            hintText = (TextView) layout.findViewById(R.id.tv_novel_hide);
            loadingText = (TextView) layout.findViewById(R.id.tv_novel_loading);
            loadingText.setText(". ");
            hintText.setText(label);

            toast = new Toast(context);
            toast.setGravity(Gravity.BOTTOM|Gravity.FILL_HORIZONTAL, 0, WebUtils.dpToPx(context, 30));
            toast.setDuration(time);
            toast.setView(layout);

            ViewUtils.setVisibility(loadingText, View.GONE);
            if (label.contains("加载")) {  //加载提示时显示跳动的省略号
                handler.postDelayed(dotsRunnable, 500);
                ViewUtils.setVisibility(loadingText, View.VISIBLE);
            } else {
                // A count of 100 makes the first run take the stop branch at once, so this post
                // only nulls toast after time milliseconds.
                dotCount = 100;
                handler.postDelayed(dotsRunnable, time);
            }

            toast.show();

        } else {
            // A call made while a toast is active replaces it: the old toast and its pending run
            // stop, and the new message shows.
            handler.removeCallbacks(dotsRunnable);
            dotCount = 0;
            toast.cancel();
            toast = null;
            // With toast now null, this recursive call takes the build branch, so the recursion is
            // one level deep.
            showToast(context, label, time);
        }
    }
}
