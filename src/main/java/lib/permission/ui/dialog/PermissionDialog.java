/*
 * Shows a dialog asking for storage access, but only when the caller asks for the storage type on
 * a live activity that lacks write access. The static show method filters the request and builds
 * the dialog. onCreate then sets a message view whose button runs the runtime request for both
 * read and write storage. The result is not returned to the caller; it reaches the activity under
 * STORAGE_REQUEST_CODE.
 */
package lib.permission.ui.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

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
        // Any other type, a null or finishing activity, or write access already granted returns
        // without a dialog; for example, type 1 returns at once.
        if (type != TYPE_STORAGE || activity == null || activity.isFinishing() || hasStoragePermission(activity)) {
            return;
        }
        new PermissionDialog(activity).show();
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, although the request also asks for read access, so a
     * granted write permission alone suppresses the dialog.
     */
    private static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button uses the activity kept since construction, because requestPermissions needs
        // an Activity to deliver the answer to onRequestPermissionsResult.
        setMessageView("下载文件、保存网页和图片需要存储权限，请允许浏览器访问存储空间", "去授权",
                () -> ActivityCompat.requestPermissions(activity, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        STORAGE_REQUEST_CODE));
    }
}
