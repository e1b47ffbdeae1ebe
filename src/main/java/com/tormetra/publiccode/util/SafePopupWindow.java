/*
 * A PopupWindow whose dismiss, dismiss-listener setter and two show methods catch any exception,
 * print its stack trace and return normally. Callers therefore see no failure, and all other
 * PopupWindow methods behave as inherited.
 */
package com.tormetra.publiccode.util;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

public class SafePopupWindow extends PopupWindow {

    public SafePopupWindow(Context context) {
        super(context);
    }

    public SafePopupWindow(View view) {
        super(view);
    }

    @Override
    public void dismiss() {
        // Because the exception is swallowed, callers cannot tell from this call whether the
        // window actually closed.
        try{
            super.dismiss();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void setOnDismissListener(OnDismissListener onDismissListener) {
        try{
            super.setOnDismissListener(onDismissListener);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showAsDropDown(View anchor) {
        try{
            super.showAsDropDown(anchor);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        try{
            super.showAtLocation(parent, gravity, x,  y);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
