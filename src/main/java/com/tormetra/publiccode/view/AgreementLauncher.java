/*
 * Builds the agreement consent dialog entirely in code and shows it at once. The message is a
 * SpannableStringBuilder with two clickable spans that open UserAgreementActivity for the
 * agreement type or the privacy type, while the dialog stays open. Each of the two buttons
 * dismisses the dialog before calling onDisagree or onAgree. Because the dialog is not cancelable,
 * the back key can't close it, and only the buttons end it from the user's side.
 */
package com.tormetra.publiccode.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.UserAgreementActivity;
import com.tormetra.publiccode.util.WebUtils;

/**
 * The user agreement and privacy policy dialog shown before first use. Its links open
 * UserAgreementActivity; the user must agree or leave.
 */
public class AgreementLauncher {

    /**
     * Receives the user's choice: each button press calls exactly one of these methods, after the
     * dialog has been dismissed.
     */
    public interface ReadStateHolder {
        void onAgree();

        void onDisagree();
    }

    public static void show(Activity activity, ReadStateHolder callback) {
        final BaseDialog dialog = new BaseDialog(activity, R.style.MyDialogStyle);
        dialog.setCancelable(false);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = WebUtils.dpToPx(activity, 18);
        // The bottom padding is half that of the other sides; the buttons below add their own 12
        // dp of vertical padding.
        card.setPadding(pad, pad, pad, pad / 2);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(WebUtils.dpToPx(activity, 10));
        card.setBackground(bg);

        TextView title = new TextView(activity);
        title.setText("用户协议和隐私政策");
        title.setTextSize(17);
        title.setTextColor(Color.parseColor("#333333"));
        title.setGravity(Gravity.CENTER);
        title.getPaint().setFakeBoldText(true);
        card.addView(title);

        TextView message = new TextView(activity);
        SpannableStringBuilder text = new SpannableStringBuilder("感谢您使用本浏览器。请您在使用前仔细阅读");
        appendLink(text, "《用户协议》", activity, UserAgreementActivity.TYPE_AGREEMENT);
        text.append("和");
        appendLink(text, "《隐私政策》", activity, UserAgreementActivity.TYPE_PRIVACY);
        text.append("，点击“同意”即表示您已阅读并同意上述协议的全部内容。");
        message.setText(text);
        // Without LinkMovementMethod, the TextView does not pass taps to the ClickableSpans, and
        // the links would do nothing.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        message.setTextSize(14);
        message.setTextColor(Color.parseColor("#666666"));
        message.setPadding(0, pad / 2, 0, pad / 2);
        card.addView(message);

        LinearLayout buttons = new LinearLayout(activity);
        TextView disagree = newButton(activity, "不同意", "#999999");
        TextView agree = newButton(activity, "同意", "#3C8CF0");
        disagree.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onDisagree();
        });
        agree.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onAgree();
        });
        // A width of 0 with weight 1 for both buttons splits the row evenly between them.
        buttons.addView(disagree, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(agree, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(buttons);

        // The card is five sixths of the screen width, so a 1080 px screen gives 900 px; its
        // height follows the content.
        dialog.setContentView(card, new ViewGroup.LayoutParams(WebUtils.getScreenWidth(activity) * 5 / 6, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.show();
    }

    private static void appendLink(SpannableStringBuilder text, String label, Activity activity, int type) {
        // start is taken before the append, so the span covers exactly the label: appending the
        // 6-character agreement label after the 20-character opening text spans 20 to 26.
        int start = text.length();
        text.append(label);
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended right after the label, such as the joining
        // character that follows, outside the link.
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The span captures activity and type, so each link keeps its own type even though
                // both are built by this one method.
                UserAgreementActivity.start(activity, type);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Buttons are plain TextViews with vertical padding only; their width comes from the weighted
     * layout params at the call site.
     */
    private static TextView newButton(Activity activity, String text, String color) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(16);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.parseColor(color));
        int pad = WebUtils.dpToPx(activity, 12);
        button.setPadding(0, pad, 0, pad);
        return button;
    }
}
