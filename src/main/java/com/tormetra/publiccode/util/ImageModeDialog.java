/*
 * Builds the no-image-mode dialog in code rather than from a layout. The Builder collects the
 * style, night mode and one click listener, and build() creates three tappable text rows that
 * share that listener, then sizes the window. The listener tells the rows apart by their view ids.
 * Setters must run before build(), because the values are read only there.
 */
package com.tormetra.publiccode.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * Choice of the no-image mode: images on Wi-Fi only (R.id.tv_bottom_image_4g), no images
 * (R.id.tv_bottom_image_no) or cancel (R.id.tv_no_image_canle). Each click goes to the
 * builder's click listener.
 */
public class ImageModeDialog extends BaseDialog {

    private ImageModeDialog(Context context) {
        super(context, R.style.MyDialogStyle);
    }

    public static class Builder {
        private final Context context;
        /**
         * Defaults to 0, so an unset style gives the centred card.
         */
        private int style;
        private boolean nightMode;
        private View.OnClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** 1 = a full-width sheet at the bottom of the screen; other values = a centred card. */
        public void setStyle(int style) {
            this.style = style;
        }

        public void setNightMode(boolean nightMode) {
            this.nightMode = nightMode;
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public ImageModeDialog build() {
            ImageModeDialog dialog = new ImageModeDialog(context);
            LinearLayout sheet = new LinearLayout(context);
            sheet.setOrientation(LinearLayout.VERTICAL);
            // Night mode uses a dark sheet with light grey text; day mode uses white with dark
            // grey text.
            sheet.setBackgroundColor(nightMode ? Color.parseColor("#2B2B2B") : Color.WHITE);
            sheet.addView(newItem(R.id.tv_bottom_image_4g, "智能无图（仅WiFi下显示图片）"));
            sheet.addView(newItem(R.id.tv_bottom_image_no, "无图模式"));
            sheet.addView(newItem(R.id.tv_no_image_canle, "取消"));
            // The content is set before the window is adjusted; the rows only call the shared
            // listener, so any dismissal is up to that listener.
            dialog.setContentView(sheet);

            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                if (style == 1) {
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.mystyle);
                    lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    // The card is four fifths of the screen width, e.g. 1080 px gives 864 px.
                    lp.width = WebUtils.getScreenWidth(context) * 4 / 5;
                }
                // The changed attributes take effect only once they are written back with
                // setAttributes.
                window.setAttributes(lp);
            }
            return dialog;
        }

        private TextView newItem(int id, String text) {
            TextView item = new TextView(context);
            item.setId(id);
            item.setText(text);
            item.setTextSize(16);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(nightMode ? Color.parseColor("#B3B3B3") : Color.parseColor("#333333"));
            // Each row gets 15 dp of vertical padding, converted to pixels for this screen's
            // density.
            int pad = WebUtils.dpToPx(context, 15);
            item.setPadding(0, pad, 0, pad);
            item.setOnClickListener(clickListener);
            return item;
        }
    }
}
