/*
 * A minimal titled-less dialog on the base dialog theme that shows the close_dialog layout and
 * dismisses itself when its single button is tapped, with no callback to the caller.
 */
package com.tormetra.ebrowser.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.tormetra.ebrowser.R;
import com.tormetra.publiccode.view.BaseDialog;

public class CloseDialog extends BaseDialog {
    private Context context;

    public CloseDialog(Context context) {
        super(context, R.style.BaseDialogTheme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added; calling this after
        // setContentView makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.close_dialog);
        ((Button) findViewById(R.id.close_dialog_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
