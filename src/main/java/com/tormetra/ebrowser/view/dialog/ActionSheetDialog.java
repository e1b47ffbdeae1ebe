/*
 * A bottom-sheet dialog with two button rows and a tappable overlay. Its texts are stored by
 * setters and pushed into the views only when onCreate inflates the layout and runs setupViews.
 * Taps on the four buttons fold into two listener callbacks, and a tap on the overlay into a
 * third; each tap dismisses the dialog before calling back. Button colors follow the app-wide
 * night flag read at creation. Methods that touch views need onCreate to have run first.
 */
package com.tormetra.ebrowser.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * 底部推出式dialog
 */
public class ActionSheetDialog extends BaseDialog implements View.OnClickListener {

    private Context context;
    private String title;
    private String message = "";
    /**
     * The confirm and cancel labels have built-in defaults. Setting cancelText to empty or null
     * hides the cancel button when the views are set up.
     */
    private String confirmText = "确定";
    private String cancelText = "取消";

    private ActionListener listener;

    private RelativeLayout overlay;

    private LinearLayout layoutPrimary;
    private LinearLayout layoutSecondary;

    private Button btnCancel;
    private Button btnConfirm;

    private TextView tvTitle;
    private TextView tvMessage;

    //delete type
    private RelativeLayout layoutMask;
    private TextView tvSubtitle;
    private TextView tvExtra;
    private Button btnOption1;
    private Button btnOption2;

    /**
     * Grouping of taps: onFirstAction serves sheet_cancel and sheet_option1, onSecondAction serves
     * sheet_confirm and sheet_option2, and close serves the overlay.
     */
    public interface ActionListener {
        void onFirstAction();

        void onSecondAction();

        void close();
    }

    /**
     * The listener is stored as given and called on every handled click, so it must be non-null.
     */
    public ActionSheetDialog(Context context, ActionListener listener, int themeResId) {
        super(context, themeResId);
        this.listener = listener;
        this.context = context;
    }

    /**
     * Runs from onCreate after setContentView, so every lookup resolves against
     * action_sheet_dialog. Texts set before this point are applied here; later setter calls do not
     * reach the views.
     */
    private void setupViews() {
        layoutPrimary = findViewById(R.id.sheet_primary_layout);
        layoutSecondary = findViewById(R.id.sheet_secondary_layout);

        btnCancel = findViewById(R.id.sheet_cancel);
        btnConfirm = findViewById(R.id.sheet_confirm);
        btnOption1 = findViewById(R.id.sheet_option1);
        btnOption2 = findViewById(R.id.sheet_option2);

        tvTitle = findViewById(R.id.sheet_title);
        overlay = findViewById(R.id.sheet_overlay);
        overlay.setOnClickListener(this);

        RelativeLayout layoutTrans = new RelativeLayout(context);
        layoutTrans.setBackgroundColor(Color.parseColor("#90141416"));

        layoutMask = findViewById(R.id.sheet_mask);
        tvSubtitle = findViewById(R.id.sheet_subtitle);
        tvExtra = findViewById(R.id.sheet_extra);
        tvMessage = findViewById(R.id.sheet_message);

        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnOption1.setOnClickListener(this);
        btnOption2.setOnClickListener(this);

        tvTitle.setText(title);
        btnCancel.setText(cancelText);
        btnConfirm.setText(confirmText);
        tvMessage.setText(message);

        // Night theme gives all four buttons one grey. Day theme pairs dark grey for the
        // first-action buttons with teal for the second-action ones, matching the split in
        // onClick.
        if (BrowserApplication.nightTheme) {
            btnCancel.setTextColor(Color.parseColor("#999999"));
            btnConfirm.setTextColor(Color.parseColor("#999999"));
            btnOption1.setTextColor(Color.parseColor("#999999"));
            btnOption2.setTextColor(Color.parseColor("#999999"));
        } else {
            btnCancel.setTextColor(Color.parseColor("#333333"));
            btnConfirm.setTextColor(Color.parseColor("#2b8694"));
            btnOption1.setTextColor(Color.parseColor("#333333"));
            btnOption2.setTextColor(Color.parseColor("#2b8694"));
        }

        // TextUtils.isEmpty treats null and "" alike, so either value removes the cancel button;
        // the secondary row keeps both of its buttons.
        if (TextUtils.isEmpty(cancelText)) {
            btnCancel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sheet_cancel:
            case R.id.sheet_option1:
                // The dialog is dismissed before the callback runs, so a listener that opens
                // another dialog does so after this one is already closing.
                dismiss();
                listener.onFirstAction();
                break;
            case R.id.sheet_confirm:
            case R.id.sheet_option2:
                dismiss();
                listener.onSecondAction();
                break;
            case R.id.sheet_overlay:
                dismiss();
                listener.close();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_sheet_dialog);
        setupViews();
    }

    /**
     * 显示蒙层
     */
    public void showOverlay() {
        // The overlay is looked up in setupViews, so calling this before the dialog is created
        // fails with a NullPointerException.
        overlay.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    /**
     * 调整标题padding值
     */
    public void adjustTitlePadding() {
        // Converts 19 dp to pixels and sets only the top padding; left, right and bottom padding
        // become 0.
        int paddingTop = DisplayUtils.dpToPx(19);
        tvTitle.setPadding(0, paddingTop, 0, 0);
    }

    /**
     * 隐藏底部第一排 展示第二排
     */
    public void switchToSecondary() {
        // Before onCreate both layouts are null. The exception that results is caught and printed,
        // so the call then has no effect.
        try {
            layoutPrimary.setVisibility(View.GONE);
            layoutSecondary.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
