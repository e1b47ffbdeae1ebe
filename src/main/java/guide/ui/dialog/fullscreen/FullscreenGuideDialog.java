/*
 * Shows a one-button guide message. On confirm it stores that the video guide was shown, then runs
 * the caller's Callback. The static show builds the dialog on the activity and does nothing when
 * the activity is null or finishing, so callers need no check of their own.
 */
package guide.ui.dialog.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tormetra.ebrowser.R;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.view.BaseDialog;

/**
 * Guide shown before the first full-screen playback: confirming goes full screen (the caller's
 * Callback) and marks the guide as shown, so it does not come again. Its view is built in code.
 */
public class FullscreenGuideDialog extends BaseDialog {

    public interface Callback {
        void onConfirm();
    }

    /** Guide type of the video player's full-screen button. */
    public static final int TYPE_VIDEO_FULLSCREEN = 5;

    private final int type;
    private final Callback callback;

    private FullscreenGuideDialog(Context context, int type, Callback callback) {
        super(context, R.style.MyDialogStyle);
        this.type = type;
        this.callback = callback;
    }

    /**
     * @param type which guide; 5 = full-screen video
     */
    public static void show(Context context, Activity activity, int type, Callback callback) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The dialog is built on the activity, since a dialog window needs an activity context.
        new FullscreenGuideDialog(activity, type, callback).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any type other than 5 gets a generic text, but confirming saves the same video-guide
        // flag for every type.
        setMessageView(type == TYPE_VIDEO_FULLSCREEN
                ? "点击全屏按钮可横屏全屏播放，在全屏画面中左右滑动调节进度，上下滑动调节亮度和音量"
                : "点击确定继续", "知道了", () -> {
            AppPrefs.saveVideoShowGuide(getContext(), true);
            // The callback may be null; the flag has already been saved either way.
            if (callback != null) {
                callback.onConfirm();
            }
        });
    }
}
