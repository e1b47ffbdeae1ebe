/*
 * Builds a full-screen, undimmed loading dialog that shows a text message, and dismisses such
 * dialogs. createLoadingDialog inflates the layout, fills in the text, sizes and centers the
 * window, and shows the dialog before returning it. dismissSafely is the matching close call.
 */
package com.tormetra.publiccode.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * 通用 Loading 弹窗：全屏、无遮罩，居中显示提示文字。
 */
public class LoadingDialogHelper {

    /**
     * 创建并显示一个 Loading 弹窗。
     *
     * @param activity 上下文
     * @param text     提示文字
     * @return Dialog 实例，供调用方设置监听器或关闭
     */
    public static BaseDialog createLoadingDialog(Context activity, String text) {
        // 加载布局并设置提示文字。
        View contentView = LayoutInflater.from(activity).inflate(R.layout.dialog_back_ad_loading, null);
        // Only the inner loading view is used as the dialog content, not the whole inflated root.
        LinearLayout loadingView = contentView.findViewById(R.id.dialog_loading_view);
        TextView textView = contentView.findViewById(R.id.tipTextView);
        textView.setText(text);

        BaseDialog loadingDialog = new BaseDialog(activity, R.style.MyDialogStyle);
        // The back key can cancel the dialog, but touches outside it cannot.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        loadingDialog.setContentView(loadingView, layoutParams);

        // 窗口设为全屏、居中。
        Window dialogWindow = loadingDialog.getWindow();
        // Window attributes are changed and written back so that the dialog window fills the
        // screen, not just its content.
        WindowManager.LayoutParams windowLayout = dialogWindow.getAttributes();
        windowLayout.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowLayout.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(windowLayout);
        // 关闭背景遮罩。
        dialogWindow.setDimAmount(0f);

        // The dialog is already visible when returned; callers close it with dismissSafely.
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * Does nothing for a null or hidden dialog. Any exception from dismiss, such as a window that
     * is no longer attached, is printed and swallowed.
     */
    public static void dismissSafely(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
