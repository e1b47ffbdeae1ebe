/*
 * Builds a report-a-problem card in code and shows it in a BaseDialog, with a title chosen by page
 * kind, the page URL when there is one, and cancel and submit buttons. Submitting closes the
 * dialog and logs an event named after the type. Only after that does it run the optional
 * callback. The other entry point passes type 0 and no callback.
 */
package com.tormetra.publiccode.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.WebUtils;

/**
 * "Report a problem with this page" dialog. Submitting records the report (type and page URL) in
 * the event log, then hands over to the callback, which opens the feedback form.
 */
public class FeedbackDialog {

    public interface FeedbackCallback {
        void onSubmit();
    }

    /** Kind of page reported: 1 = video, 4 = novel reader, anything else = web page. */
    public static void showDialog(Activity activity, String url, int type, FeedbackCallback callback) {
        final BaseDialog dialog = new BaseDialog(activity, R.style.MyDialogStyle);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = WebUtils.dpToPx(activity, 16);
        // Bottom padding is half the rest because the button row adds its own top padding.
        card.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(WebUtils.dpToPx(activity, 8));
        card.setBackground(bg);

        TextView title = new TextView(activity);
        // Types 1 and 4 get their own wording; 0, 2, 3 and any other value get the web-page title.
        title.setText(type == 1 ? "视频播放遇到问题？" : type == 4 ? "阅读遇到问题？" : "网页遇到问题？");
        title.setTextSize(17);
        title.setTextColor(Color.parseColor("#333333"));
        card.addView(title);
        // A null or empty URL leaves out the URL line, but the report below still passes the URL
        // exactly as given.
        if (!TextUtils.isEmpty(url)) {
            TextView urlView = new TextView(activity);
            urlView.setText(url);
            urlView.setTextSize(13);
            urlView.setTextColor(Color.parseColor("#999999"));
            // Selectable so the user can copy the address from the dialog.
            urlView.setTextIsSelectable(true);
            urlView.setPadding(0, pad / 2, 0, 0);
            card.addView(urlView);
        }

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setPadding(0, pad / 2, 0, 0);
        TextView cancel = newButton(activity, "取消", "#999999");
        TextView submit = newButton(activity, "反馈问题", "#3C8CF0");
        cancel.setOnClickListener(v -> dialog.dismiss());
        submit.setOnClickListener(v -> {
            dialog.dismiss();
            // The event name carries the raw type number, e.g. type 4 gives "feedback_4" and
            // showWithUrl gives "feedback_0".
            ErrorReporter.report(activity, "feedback_" + type, url);
            if (callback != null) {
                callback.onSubmit();
            }
        });
        // Zero width with weight 1 on both buttons splits the row into two equal halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(submit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(buttons);
        // The card is four fifths of the screen width, e.g. 864 px on a 1080 px wide screen, and
        // its height follows the content.
        dialog.setContentView(card, new ViewGroup.LayoutParams(WebUtils.getScreenWidth(activity) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    /** The dialog for a web page, without a follow-up: submitting only records the report. */
    public static void showWithUrl(Activity activity, String url) {
        showDialog(activity, url, 0, null);
    }

    private static TextView newButton(Activity activity, String text, String color) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(15);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.parseColor(color));
        int pad = WebUtils.dpToPx(activity, 10);
        button.setPadding(0, pad, 0, pad);
        return button;
    }
}
