/*
 * An exit confirmation dialog with two toggle icons, save tabs and do-not-remind-again, whose
 * states live in two booleans flipped on each tap. Only the exit button acts on them: it applies
 * the options, sets the restore tag, dismisses and notifies the listener, removes the floating
 * window, clears prefs and finishes the host Activity. Close and cancel only dismiss and notify.
 * Both toggles start unchecked each time the dialog is created.
 */
package com.tormetra.ebrowser.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.FloatWindow;
import com.tormetra.ebrowser.core.controller.TabController;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.AppPrefs;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * 退出app dialog
 */

public class ExitDialog extends BaseDialog {

    private Context context;

    private TextView tvMessage;
    private Button btnCancel;
    private Button btnExit;
    private ImageView ivSaveCheck, ivNoNotice;
    private TabController tabController;

    private boolean isSaveChecked = false;  //保存配置是否选中
    private boolean isNoNoticeChecked = false;  //不再提醒是否选中

    private DismissListener listener;

    public interface DismissListener {
        void onDismiss();
    }

    public ExitDialog(Context context, TabController tabController, DismissListener listener) {
        super(context, R.style.BaseDialogTheme);
        this.context = context;
        this.listener = listener;
        this.tabController = tabController;
    }

    /**
     * A null ImageView is ignored, so this can be called before the icons are looked up.
     */
    private void updateCheckIcon(ImageView imageView, boolean isChecked) {
        if (imageView == null) return;

        if (isChecked) {
            imageView.setImageResource(R.drawable.exit_check_on);
        } else {
            imageView.setImageResource(R.drawable.exit_check_off);
        }
    }

    /**
     * Exit Action，Save & No Tip
     */
    private void applyOptions() {
        // Tabs are saved only when the save option was checked at the moment exit is tapped.
        if (isSaveChecked) {
            tabController.saveTabs();
        }

        // 勾选“不再提示”时，NoNotice设置为false；反之，不勾选时，NoNotice为true
        ConfigPrefs.setNoNotice(context, !isNoNoticeChecked);
    }

    /**
     * The exit, close and cancel buttons all use this, so the listener is notified whichever
     * button closes the dialog; the listener must be non-null.
     */
    private void dismissAndNotify() {
        dismiss();
        listener.onDismiss();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_dialog);

        tvMessage = findViewById(R.id.exit_dialog_message);
        String appName = ToastUtil.getAppName(context);
        // If the app name is null, the message text from the layout stays.
        if (appName != null) {
            tvMessage.setText("退出" + appName + "？");
        }

        btnExit = findViewById(R.id.exit_dialog_exit);
        btnCancel = findViewById(R.id.exit_dialog_cancel);

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //apply the save and isNoNotice options
                applyOptions();
                // Options are applied before anything is torn down. finish() on the host comes
                // last and requires the context to be an Activity.
                ConfigPrefs.setRestoreTag(context, 1);
                dismissAndNotify();
                FloatWindow.removeFloatView(context);
                AppPrefs.clearPrefs();
                AppConfig.isExiting = false;
                ((Activity) context).finish();
            }
        });

        findViewById(R.id.exit_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAndNotify();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAndNotify();
            }
        });

        ivSaveCheck = findViewById(R.id.exit_dialog_save_check);
        ivNoNotice = findViewById(R.id.exit_dialog_no_notice);
        // The icons are reset to unchecked to match the false starting values of the two flags.
        ivSaveCheck.setImageResource(R.drawable.exit_check_off);
        ivNoNotice.setImageResource(R.drawable.exit_check_off);

        ivSaveCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and redraws the icon from the new value, so the icon
                // always mirrors the flag.
                isSaveChecked = !isSaveChecked;
                updateCheckIcon(ivSaveCheck, isSaveChecked);
            }
        });

        ivNoNotice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isNoNoticeChecked = !isNoNoticeChecked;
                updateCheckIcon(ivNoNotice, isNoNoticeChecked);
            }
        });
    }
}
