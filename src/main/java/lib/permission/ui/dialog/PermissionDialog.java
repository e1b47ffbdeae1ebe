package lib.permission.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tormetra.ebrowser.R;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * Explains a permission the app lacks and asks for it. Nothing is shown when the permission is
 * already granted. The answer comes back through the activity's onRequestPermissionsResult with
 * the request code of that permission. Its view is built in code.
 */
public class PermissionDialog extends BaseDialog {

    /** The caller's hook; it has nothing to be told yet. */
    public interface Callback {
    }

    /** Permission type: storage, for downloads and saved pages. */
    public static final int TYPE_STORAGE = 2;
    /** The request code the activity already handles for the storage permission. */
    private static final int STORAGE_REQUEST_CODE = 5002;

    private final Activity activity;

    private PermissionDialog(Activity activity) {
        super(activity, R.style.MyDialogStyle);
        this.activity = activity;
    }

    /**
     * @param type which permission; 2 = storage
     */
    public static void show(Context context, Activity activity, int type, Callback callback) {
        if (type != TYPE_STORAGE || activity == null || activity.isFinishing() || hasStoragePermission(activity)) {
            return;
        }
        new PermissionDialog(activity).show();
    }

    private static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        int padding = dp(20);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, dp(8));

        TextView message = new TextView(context);
        message.setTextColor(Color.parseColor("#333333"));
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        message.setText("下载文件、保存网页和图片需要存储权限，请允许浏览器访问存储空间");
        root.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(12), 0, 0);
        TextView cancel = button(context, "取消");
        cancel.setOnClickListener(v -> dismiss());
        TextView confirm = button(context, "去授权");
        confirm.setOnClickListener(v -> {
            dismiss();
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_REQUEST_CODE);
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        root.addView(buttons);
        setContentView(root);
    }

    private TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(Color.parseColor("#2F7BF5"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        return button;
    }

    private int dp(int value) {
        return (int) (value * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }
}
