package guide.ui.dialog.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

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
        new FullscreenGuideDialog(activity, type, callback).show();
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
        message.setText(type == TYPE_VIDEO_FULLSCREEN
                ? "点击全屏按钮可横屏全屏播放，在全屏画面中左右滑动调节进度，上下滑动调节亮度和音量"
                : "点击确定继续");
        root.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, dp(12), 0, 0);
        TextView cancel = button(context, "取消");
        cancel.setOnClickListener(v -> dismiss());
        TextView confirm = button(context, "知道了");
        confirm.setOnClickListener(v -> {
            AppPrefs.saveVideoShowGuide(context, true);
            dismiss();
            if (callback != null) {
                callback.onConfirm();
            }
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
