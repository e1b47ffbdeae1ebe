/*
 * Shows a modal two-button confirmation dialog and reports the user's choice through
 * ConfirmListener. onCreate inflates the layout and calls initViews, which finds the message,
 * buttons and icon and routes both button clicks to onClick. A click dismisses the dialog and then
 * calls onConfirm or onCancel. setMessage works only after the views exist, which means after the
 * dialog has been created.
 */
package com.tormetra.ebrowser.webViewVideo.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.publiccode.view.BaseDialog;

public class ConfirmDialog extends BaseDialog implements  View.OnClickListener {

    private Button confirmButton;

    private TextView messageView;
    private Button cancelButton;
    private ImageView iconView;
    /**
     * Called on every button press without a null check, so it must be non-null.
     */
    private ConfirmListener listener;
    private Context context;
    /**
     * Only stored here; nothing in this class reads it.
     */
    public String extraText;

    public ConfirmDialog(@NonNull Context context, ConfirmListener listener) {
        super(context, R.style.strDialogNoTitle2);
        this.context = context;
        this.listener = listener;

    }

    /**
     * Dismisses first, so the listener runs after the dialog has started closing.
     */
    private void onCancelClicked(){
        dismiss();
        listener.onCancel();
    }

    private void onConfirmClicked(){
        dismiss();
        listener.onConfirm();
    }

    /**
     * Must run after setContentView, or findViewById returns nothing and the listener wiring
     * fails.
     */
    private void initViews(){
        messageView = findViewById(R.id.tv_msg);
        cancelButton = findViewById(R.id.negativeButton);
        cancelButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.positiveButton);
        confirmButton.setOnClickListener(this);
        iconView = findViewById(R.id.iv_img);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
        // Shifts the icon to a fixed left margin of 108 dp, converted to pixels for the current
        // screen density.
        int left = DisplayUtils.dpToPx(108.0F);
        layoutParams.leftMargin = left;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.negativeButton:{
                onCancelClicked();
                break;
            }
            case R.id.positiveButton:{
                onConfirmClicked();
                break;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside touches cannot close the dialog, so the buttons or a direct
        // dismiss call are the only ways out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_confirm);
        initViews();
    }

    /**
     * If the dialog has not been created yet, messageView is null; the exception is caught and
     * logged, and the text is not shown.
     */
    public void setMessage(String message){
        try {
            messageView.setText(message);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void setExtraText(String text){
        this.extraText = text;
    }

    public interface ConfirmListener{
        void onConfirm();

        void onCancel();
    }

}
