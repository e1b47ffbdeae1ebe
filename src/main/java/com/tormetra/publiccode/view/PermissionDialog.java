/*
 * Builds every instance through the nested DialogBuilder, because the constructor is private. The
 * builder collects settings first. build then assembles the tip card with two equal-width buttons,
 * and create assembles the notice card. Both share the card, text and layout helpers, which read
 * the night flag and size the card to four fifths of the screen width. Settings must be made
 * before build or create, because the views are built and coloured once at that point; later
 * setter calls affect only dialogs built afterwards.
 */
package com.tormetra.publiccode.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.util.WebUtils;

/**
 * A small centred card dialog in two forms: a permission tip with cancel/confirm buttons
 * (DialogBuilder.build) and a progress notice with a title and message (DialogBuilder.create).
 */
public class PermissionDialog extends BaseDialog {

    public interface PermissionDialogListener {
        void onConfirm();

        void onCancel();
    }

    private PermissionDialog(Context context) {
        super(context, R.style.MyDialogStyle);
    }

    public static class DialogBuilder {
        private final Context context;
        /**
         * Unset fields keep Java defaults: textRes 0 gives the overlay tip, style 0 gives no
         * spinner, a null title or message is skipped, and nightMode false gives light colours.
         */
        private int textRes;
        private boolean nightMode;
        /**
         * Optional; both button handlers check it for null at click time.
         */
        private PermissionDialogListener listener;
        private int style;
        private String title;
        private String message;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        /** Which tip to show: 3 = the screen-casting tip, any other value = the overlay permission tip. */
        public void setTextRes(int textRes) {
            this.textRes = textRes;
        }

        /** Night colours when true. */
        public void setChecked(boolean nightMode) {
            this.nightMode = nightMode;
        }

        public void setListener(PermissionDialogListener listener) {
            this.listener = listener;
        }

        /** 1 = an indeterminate progress spinner above the text; other values show the text only. */
        public void setStyle(int style) {
            this.style = style;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /** The permission tip. Either button closes it, then tells the listener. */
        public PermissionDialog build() {
            final PermissionDialog dialog = new PermissionDialog(context);
            LinearLayout card = newCard();
            String tipTitle;
            String tipMessage;
            String confirmText;
            // Only textRes picks the wording here; the title and message set on the builder are
            // used by create, never by build.
            if (textRes == 3) {
                tipTitle = "提示";
                tipMessage = "投屏时需要视频保持后台播放，请在播放器设置中开启后台播放";
                confirmText = "知道了";
            } else {
                tipTitle = "开启悬浮窗权限";
                tipMessage = "小窗播放需要悬浮窗权限，请在系统设置中允许本应用显示在其他应用的上层";
                confirmText = "去开启";
            }
            card.addView(newText(tipTitle, 17, true));
            card.addView(newText(tipMessage, 14, false));

            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            TextView cancel = newButton("取消");
            TextView confirm = newButton(confirmText);
            cancel.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            });
            confirm.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onConfirm();
                }
            });
            // Equal weights over zero widths give each button half of the row.
            buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.addView(buttons);
            dialog.setContentView(card, cardParams());
            return dialog;
        }

        /** The progress notice; it can be cancelled with the back key. */
        public PermissionDialog create() {
            PermissionDialog dialog = new PermissionDialog(context);
            LinearLayout card = newCard();
            card.setGravity(Gravity.CENTER_HORIZONTAL);
            // Only the exact value 1 adds the spinner; a ProgressBar with its default style is the
            // indeterminate circle.
            if (style == 1) {
                card.addView(new ProgressBar(context));
            }
            // TextUtils.isEmpty treats null and "" alike, so an unset title adds no view at all.
            if (!TextUtils.isEmpty(title)) {
                card.addView(newText(title, 16, true));
            }
            if (!TextUtils.isEmpty(message)) {
                card.addView(newText(message, 13, false));
            }
            // Made cancelable explicitly; build leaves the Dialog default, which is also
            // cancelable.
            dialog.setCancelable(true);
            dialog.setContentView(card, cardParams());
            return dialog;
        }

        private LinearLayout newCard() {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            int pad = WebUtils.dpToPx(context, 16);
            // The bottom padding is halved because each text view adds its own 12 dp of bottom
            // padding.
            card.setPadding(pad, pad, pad, pad / 2);
            GradientDrawable bg = new GradientDrawable();
            // Night mode changes only the card and text colours; the button text colour is the
            // same in both modes.
            bg.setColor(nightMode ? Color.parseColor("#2B2B2B") : Color.WHITE);
            bg.setCornerRadius(WebUtils.dpToPx(context, 8));
            card.setBackground(bg);
            return card;
        }

        private TextView newText(String text, int sp, boolean bold) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(sp);
            // The title and message share one colour; only size and bold set them apart.
            view.setTextColor(nightMode ? Color.parseColor("#B3B3B3") : Color.parseColor("#333333"));
            if (bold) {
                view.getPaint().setFakeBoldText(true);
            }
            // Bottom padding only, which spaces the stacked texts and the button row below them.
            view.setPadding(0, 0, 0, WebUtils.dpToPx(context, 12));
            return view;
        }

        private TextView newButton(String text) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(15);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(Color.parseColor("#3C8CF0"));
            int pad = WebUtils.dpToPx(context, 10);
            view.setPadding(0, pad, 0, pad);
            return view;
        }

        private ViewGroup.LayoutParams cardParams() {
            // The card is four fifths of the screen width, so a 1080 px screen gives 864 px;
            // WRAP_CONTENT lets the height follow the card's children.
            return new ViewGroup.LayoutParams(WebUtils.getScreenWidth(context) * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
