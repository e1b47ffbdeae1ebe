/*
 * Builds a reader-settings dialog entirely in code and pins it full-width to the bottom of the
 * screen. The Builder stores a click listener, a URL and a type, and create() reads them once.
 * Setters therefore take effect only if called before create(). create() stacks a title, an
 * optional URL line and five labelled rows, and row() turns each option into a TextView with a
 * given resource id and the shared listener, so one listener tells options apart by view id.
 */
package com.tormetra.publiccode.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Bottom sheet of the novel reader's settings: font size, line spacing, background colour, page
 * turn mode and day/night. Each option carries the id of the matching control of the reader
 * screen, and its click goes to the callback, which applies it as it does for that control.
 */
public class SettingDialog extends BaseDialog {

    /**
     * Private, so dialogs come only from Builder.create(), always with the MyDialogStyle theme.
     */
    private SettingDialog(Context context) {
        super(context, R.style.MyDialogStyle);
    }

    public static class Builder {
        private final Context context;
        /**
         * If no callback is set before create(), every option gets a null listener and taps run no
         * handler.
         */
        private View.OnClickListener callback;
        private String url;
        /**
         * Defaults to 0, which yields the generic title rather than the reader one.
         */
        private int type;

        public Builder(Context context) {
            this.context = context;
        }

        public void setCallback(View.OnClickListener callback) {
            this.callback = callback;
        }

        /** URL of the page being read, shown at the top. */
        public void setUrl(String url) {
            this.url = url;
        }

        /** 5 = the settings of the novel reader. */
        public void setType(int type) {
            this.type = type;
        }

        public SettingDialog create() {
            SettingDialog dialog = new SettingDialog(context);
            LinearLayout sheet = new LinearLayout(context);
            sheet.setOrientation(LinearLayout.VERTICAL);
            sheet.setBackgroundColor(Color.WHITE);
            // 12 dp is converted to pixels so the padding scales with screen density.
            int pad = WebUtils.dpToPx(context, 12);
            sheet.setPadding(pad, pad, pad, pad);

            TextView title = new TextView(context);
            // Only the value 5 picks the reader title; every other value, including the default 0,
            // falls back to the generic one.
            title.setText(type == 5 ? "阅读设置" : "设置");
            title.setTextSize(16);
            title.setTextColor(Color.parseColor("#333333"));
            sheet.addView(title);
            // A null or empty URL adds no line, and MIDDLE ellipsizing keeps both the start and
            // end of a long URL visible.
            if (!TextUtils.isEmpty(url)) {
                TextView urlView = new TextView(context);
                urlView.setText(url);
                urlView.setTextSize(12);
                urlView.setSingleLine(true);
                urlView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                urlView.setTextColor(Color.parseColor("#999999"));
                sheet.addView(urlView);
            }
            // ids and texts are paired by index, so texts must be at least as long as ids or row()
            // throws ArrayIndexOutOfBoundsException.
            sheet.addView(row("字号",
                    new int[]{R.id.font_size_zoom_out, R.id.font_size_zoom_in},
                    new String[]{"A-", "A+"}));
            sheet.addView(row("行距",
                    new int[]{R.id.reading_seek_1, R.id.reading_seek_2, R.id.reading_seek_3},
                    new String[]{"小", "中", "大"}));
            sheet.addView(row("背景",
                    new int[]{R.id.bg_color_1, R.id.font_color_2, R.id.font_color_3, R.id.host_color_4},
                    new String[]{"米黄", "青绿", "淡蓝", "粉红"}));
            sheet.addView(row("翻页",
                    new int[]{R.id.mode_none, R.id.mode_simulation, R.id.mode_cover, R.id.mode_scroll, R.id.mode_slide},
                    new String[]{"无", "仿真", "覆盖", "滚动", "平移"}));
            sheet.addView(row("模式", new int[]{R.id.day_night_layout}, new String[]{"日间/夜间"}));
            dialog.setContentView(sheet);

            // getWindow() can return null, hence the check, and bottom gravity with MATCH_PARENT
            // width is what makes the dialog a bottom sheet.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
            }
            return dialog;
        }

        private LinearLayout row(String label, int[] ids, String[] texts) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView labelView = newText(label, "#666666");
            // A fixed 56 dp label width lines up the option columns across all rows.
            row.addView(labelView, new LinearLayout.LayoutParams(WebUtils.dpToPx(context, 56), ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int i = 0; i < ids.length; i++) {
                TextView option = newText(texts[i], "#333333");
                option.setId(ids[i]);
                option.setGravity(Gravity.CENTER);
                option.setOnClickListener(callback);
                // Zero width with weight 1 splits the space left after the label equally, e.g.
                // each of the five page-turn options gets one fifth.
                row.addView(option, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            return row;
        }

        private TextView newText(String text, String color) {
            TextView view = new TextView(context);
            view.setText(text);
            view.setTextSize(14);
            view.setTextColor(Color.parseColor(color));
            // Vertical padding only, which enlarges the tap target without shifting options
            // sideways.
            int pad = WebUtils.dpToPx(context, 10);
            view.setPadding(0, pad, 0, pad);
            return view;
        }
    }
}
