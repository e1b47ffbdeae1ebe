/*
 * Builds the long-press menu in the constructor as a vertical list of TextViews and adds only the
 * items that apply. Link items appear when url is non-empty, image items when isImage is set, and
 * the page-address copy when pageUrl is non-empty. Copy items do their work here (clipboard plus a
 * toast); the other items close the menu and hand off to ActionListener. The QR item downloads the
 * image on a new thread, decodes it with ZXing and posts the result back to the main thread. There
 * it either passes the text to the listener or shows a message inside the menu.
 */
package com.tormetra.ebrowser.view.cachesize;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tormetra.ebrowser.scan.decode.BitmapLuminanceSource;
import com.tormetra.publiccode.util.SafePopupWindow;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Long-press menu on a web page. For a link: open in a new tab, open in the background, copy the
 * link; for an image also save it and read a QR code in it. The page address can be copied too.
 */
public class ReadModeUtil extends SafePopupWindow {

    /**
     * The listener may be set after construction; every action checks for null at the moment it
     * runs.
     */
    public interface ActionListener {
        /**
         * The text of the QR code found in the image.
         */
        void onScanCode(String url);

        void onDownloadImage();

        void onOpenNewTab();

        void onOpenBackgroundTab();

        void onDismiss();
    }

    private final Activity activity;
    private final boolean isImage;
    private final String url;
    private final String pageUrl;
    private final LinearLayout content;
    private final TextView messageView;
    /**
     * Bound to the main looper so that scan results touch views and the listener on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ActionListener listener;

    /**
     * @param cornerRadius corner radius of the menu, in dp
     * @param isImage      whether the long press hit an image
     * @param type         kind of the hit the web view reported
     * @param url          the link or image address that was pressed
     * @param pageUrl      address of the page
     */
    public ReadModeUtil(Activity activity, int cornerRadius, int width, int height, boolean isImage, int type, String url, String pageUrl) {
        super(activity);
        this.activity = activity;
        this.isImage = isImage;
        this.url = url;
        this.pageUrl = pageUrl;
        setWidth(width);
        setHeight(height);
        // Together these let the menu close on the back key or on a touch outside it.
        setFocusable(true);
        setOutsideTouchable(true);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        // cornerRadius is given in dp and converted here; the 1 px stroke width is not converted.
        background.setCornerRadius(dp(cornerRadius));
        background.setStroke(1, Color.parseColor("#DDDDDD"));
        setBackgroundDrawable(background);
        content.setPadding(0, dp(4), 0, dp(4));

        // Hidden until showText is called; it is the first child, so a message appears above the
        // items.
        messageView = new TextView(activity);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        messageView.setTextColor(Color.parseColor("#F45B5B"));
        messageView.setPadding(dp(16), dp(8), dp(16), dp(8));
        messageView.setVisibility(View.GONE);
        content.addView(messageView);

        if (!TextUtils.isEmpty(url)) {
            addItem("新窗口打开", new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    if (listener != null) {
                        listener.onOpenNewTab();
                    }
                }
            });
            addItem("后台打开", new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    if (listener != null) {
                        listener.onOpenBackgroundTab();
                    }
                }
            });
            // Only the label depends on isImage; both variants copy url.
            addItem(isImage ? "复制图片地址" : "复制链接", new Runnable() {
                @Override
                public void run() {
                    copy(ReadModeUtil.this.url);
                    dismiss();
                }
            });
        }
        if (isImage) {
            addItem("保存图片", new Runnable() {
                @Override
                public void run() {
                    dismiss();
                    if (listener != null) {
                        listener.onDownloadImage();
                    }
                }
            });
            // Unlike the other items, this one does not dismiss first, so the menu stays open to
            // show progress and failure messages.
            addItem("识别二维码", new Runnable() {
                @Override
                public void run() {
                    scanImage();
                }
            });
        }
        if (!TextUtils.isEmpty(pageUrl)) {
            addItem("复制网址", new Runnable() {
                @Override
                public void run() {
                    copy(ReadModeUtil.this.pageUrl);
                    dismiss();
                }
            });
        }
        setContentView(content);
        // Every dismissal, whether from an item or from a touch outside, reaches
        // listener.onDismiss if a listener is set at that moment.
        super.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    private int dp(float value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Items appear in the order addItem is called, so the menu order is the order of the blocks
     * above.
     */
    private void addItem(String text, final Runnable action) {
        TextView item = new TextView(activity);
        item.setText(text);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        item.setTextColor(Color.parseColor("#333333"));
        item.setPadding(dp(20), dp(11), dp(28), dp(11));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        content.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Shows a message in the menu, or as a toast when the menu is closed.
     */
    public void showText(String text) {
        // The toast covers results that arrive after the menu was closed, e.g. a scan that
        // finishes after an outside tap.
        if (isShowing()) {
            messageView.setText(text);
            messageView.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    private void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // "url" is only the clip's label; the toast appears only when the clipboard service
            // was found.
            clipboard.setPrimaryClip(ClipData.newPlainText("url", text));
            Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the image and looks for a code in it; the text found goes to onScanCode.
     */
    private void scanImage() {
        showText("正在识别...");
        // Each tap starts a new thread. The result is posted whether or not the menu is still
        // open, and showText handles either case.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = decode(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Empty text covers every failure, because decode returns null for all of
                        // them.
                        if (TextUtils.isEmpty(text)) {
                            showText("未识别到二维码");
                            return;
                        }
                        dismiss();
                        if (listener != null) {
                            // The decoded text is passed on as it is; it is not checked to be a
                            // URL.
                            listener.onScanCode(text);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking; runs only on the scan thread. It returns null when the download fails, when the
     * bytes do not decode to a bitmap, or when no code is found (MultiFormatReader throws then,
     * and the catch turns that into null).
     */
    private static String decode(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Both the connect and the read time limits are 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            Bitmap bitmap;
            InputStream in = connection.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed even when bitmap decoding throws.
                in.close();
            }
            if (bitmap == null) {
                return null;
            }
            // HybridBinarizer converts the bitmap's luminance to black and white, and
            // MultiFormatReader tries the formats it supports by default.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bitmap))));
            return result.getText();
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early null return and exceptions.
                connection.disconnect();
            }
        }
    }
}
