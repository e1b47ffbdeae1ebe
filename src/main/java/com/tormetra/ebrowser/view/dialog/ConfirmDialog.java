/*
 * A bottom confirmation dialog with a message and two text buttons. Their texts are stored by
 * setters and applied when onCreate inflates the layout and calls initViews. Each button dismisses
 * the dialog and then calls the matching listener method. Night appearance comes from two sources:
 * the app-wide night flag picks the container background, and the saved browser_model preference
 * decides whether a translucent mask covers the content.
 */
package com.tormetra.ebrowser.view.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * 置底确认对话框
 */

public class ConfirmDialog extends BaseDialog implements View.OnClickListener {

    private Context context;
    private ConfirmListener listener;

    /**
     * Empty defaults leave a button blank if its setter is never called; message starts as null,
     * which a TextView shows as empty.
     */
    private String leftText = "";
    private String rightText = "";
    private String message;

    private TextView tvLeft;
    private TextView tvRight;
    private TextView tvMessage;
    private LinearLayout llContainer;

    public ConfirmDialog(Context context, ConfirmListener listener, int themeResId) {
        super(context, themeResId);
        this.listener = listener;
        this.context = context;
    }

    private void initViews() {
        tvLeft = findViewById(R.id.confirm_left);
        tvRight = findViewById(R.id.confirm_right);
        tvMessage = findViewById(R.id.confirm_message);
        llContainer = findViewById(R.id.confirm_container);

        // Only the container background depends on this flag; the mask below is decided by the
        // stored preference instead, so the two can disagree.
        if (BrowserApplication.nightTheme) {
            llContainer.setBackgroundResource(R.drawable.confirm_dialog_bg_night);
        } else {
            llContainer.setBackgroundResource(R.drawable.confirm_dialog_bg);
        }

        // 夜间模式下叠加的半透明蒙层
        RelativeLayout layoutTrans = new RelativeLayout(context);
        layoutTrans.setBackgroundColor(Color.parseColor("#90141416"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);

        tvMessage.setText(message);
        tvLeft.setText(leftText);
        tvRight.setText(rightText);

        // The stored preference defaults to "day" when absent, and only the exact value "night"
        // attaches the mask. The mask is then added as an extra full-size view on top of the
        // layout.
        String model = PreferenceManager.getDefaultSharedPreferences(context).
                getString("browser_model", "day");
        if (model.equals("night")) {
            addContentView(layoutTrans, params);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_left:
                // The dialog is dismissed before the callback runs; the listener must be non-null,
                // since each click uses it directly.
                dismiss();
                listener.onLeft();
                break;
            case R.id.confirm_right:
                dismiss();
                listener.onRight();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bottom_confirm_dialog);
        initViews();
    }

    /**
     * Must be called before the dialog is first shown, because the texts are copied into the views
     * only in onCreate.
     */
    public void setLeftText(String leftText) {
        this.leftText = leftText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public interface ConfirmListener {
        void onLeft();

        void onRight();
    }
}
