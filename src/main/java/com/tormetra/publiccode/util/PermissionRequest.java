/*
 * Holds the permission arrays that callers pass to the system request, and builds the tip dialog
 * pinned near the top of the screen while that request is pending. createDialog picks camera or
 * storage wording from the request code and builds a rounded white card. It then stores the dialog
 * in a static field. getDialog and getCurrentDialog return that same dialog, so the
 * permission-result code can dismiss it. Only the latest tip is remembered, so creating a new one
 * replaces the reference to the previous one.
 */
package com.tormetra.publiccode.util;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * The runtime permissions the app asks for, and the tip shown at the top of the screen while the
 * system permission prompt is up.
 */
public class PermissionRequest {
    /** Storage; one shared instance (callers compare it by reference). */
    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * STORAGE, STORAGE_PERMISSION, EXTERNAL_STORAGE, permissions and permission all point to the
     * same array object as STORAGE_PERMISSIONS, so a reference comparison against any of them
     * matches, and writing into one element changes all of them.
     */
    public static final String[] STORAGE = STORAGE_PERMISSIONS;
    public static final String[] STORAGE_PERMISSION = STORAGE_PERMISSIONS;
    public static final String[] EXTERNAL_STORAGE = STORAGE_PERMISSIONS;
    public static final String[] permissions = STORAGE_PERMISSIONS;
    /** The basic permissions the app needs to run. */
    public static final String[] permission = STORAGE_PERMISSIONS;
    public static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    public static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    /** Request code of the camera request (the QR scanner). */
    private static final int CAMERA_REQUEST_CODE = 5002;

    private static Dialog currentDialog;

    /**
     * The tip explaining the permission about to be requested (camera for request code 5002,
     * storage otherwise). It is remembered so that the permission result can dismiss it.
     */
    public static Dialog createDialog(Context context, int requestCode) {
        // Only the exact value 5002 selects the camera text; every other code, including an
        // unknown one, falls back to the storage text.
        boolean camera = requestCode == CAMERA_REQUEST_CODE;
        String title = camera ? "相机权限使用说明" : "存储权限使用说明";
        String message = camera ? "用于扫描二维码" : "用于下载文件、保存图片和读写浏览数据";

        BaseDialog dialog = new BaseDialog(context, R.style.MyDialogStyle);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int pad = WebUtils.dpToPx(context, 14);
        card.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(WebUtils.dpToPx(context, 8));
        card.setBackground(bg);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(16);
        titleView.setTextColor(Color.parseColor("#333333"));
        titleView.getPaint().setFakeBoldText(true);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(14);
        messageView.setTextColor(Color.parseColor("#666666"));
        card.addView(titleView);
        card.addView(messageView);
        dialog.setContentView(card);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP);
            WindowManager.LayoutParams lp = window.getAttributes();
            // The width is the screen width minus pad on both sides, so the card keeps equal
            // margins; for example, with pad at 42 px a 1080 px screen gives 996 px.
            lp.width = WebUtils.getScreenWidth(context) - 2 * pad;
            // With top gravity, y moves the window down from the top edge by the same pad as the
            // side margins.
            lp.y = pad;
            window.setAttributes(lp);
        }
        // Overwrites any earlier tip reference without dismissing that dialog.
        currentDialog = dialog;
        return dialog;
    }

    /**
     * Behaves exactly like createDialog, including storing the reference.
     */
    public static Dialog createStorageDialog(Context context, int requestCode) {
        return createDialog(context, requestCode);
    }

    /** The tip shown last, or null. */
    public static Dialog getDialog() {
        return currentDialog;
    }

    /**
     * Returns the same field as getDialog.
     */
    public static Dialog getCurrentDialog() {
        return currentDialog;
    }
}
