/*
 * A text-input dialog that cannot be cancelled by back press or an outside tap, so its buttons are
 * the only way out. Its layout is built in the constructor, so setText works before it is shown.
 * All three buttons (positive, negative, close) share one click listener supplied by the caller,
 * which tells them apart by view id and reads the input through getEditText. Type 2 only changes
 * the title. Dismissing hides the soft keyboard first, which requires the context to be an
 * Activity.
 */
package com.tormetra.ebrowser.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tormetra.ebrowser.R;
import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * 文本输入dialog，type为2时显示修改文件夹标题
 */

public class EditTextDialog extends BaseDialog {

    private Context context;

    private TextView tvTitle;
    private EditText etInput;
    private Button btnPositive;
    private Button btnNegative;

    public EditText editText;
    private int type = 1;

    public EditTextDialog(Context context, View.OnClickListener listener, int type) {
        super(context, R.style.BaseDialogTheme);
        this.context = context;
        this.type = type;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Content is set in the constructor, not in onCreate, so the view fields are ready as soon
        // as the object exists.
        setContentView(R.layout.edit_text_dialog);
        setupViews(listener);
        setCancelable(false);
    }

    /**
     * 渲染界面
     */
    private void setupViews(View.OnClickListener listener) {
        tvTitle = findViewById(R.id.edit_dialog_title);
        etInput = findViewById(R.id.edit_dialog_input);
        btnPositive = findViewById(R.id.edit_dialog_positive);
        btnNegative = findViewById(R.id.edit_dialog_negative);
        btnPositive.setOnClickListener(listener);
        btnNegative.setOnClickListener(listener);
        findViewById(R.id.edit_dialog_close).setOnClickListener(listener);
        // Any type other than 2 keeps the title defined in the layout.
        if (this.type == 2)
            tvTitle.setText("修改文件夹");
        editText = etInput;
    }

    @Override
    public void dismiss() {
        // The cast fails unless the dialog was built with an Activity context. The keyboard is
        // hidden before the window goes away, using the view that currently holds focus.
        WebUtils.hideSoftInput((Activity) this.context, getCurrentFocus());
        super.dismiss();
    }

    public EditText getEditText() {
        return editText;
    }

    public void setText(String text) {
        etInput.setText(text);
        // Moves the cursor to the end. For example, "abc" puts it at index 3. The text must be
        // non-null, because its length is read.
        etInput.setSelection(text.length());
    }

    public int getType() {
        return type;
    }
}
