/*
 * A full-screen dialog built by a Builder. The caller sets a numeric type, one click listener and,
 * for some types, extra data; create() then inflates one of six layouts, wires its buttons to the
 * shared listener and sizes the window to the screen. The listener must tell the buttons apart by
 * view id, since all of a type's buttons share it. Type 4 reads deleteType to choose its message,
 * and type 5 reads the folder and bookmark lists to show their counts. These setters must be
 * called before create().
 */
package com.tormetra.ebrowser.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StyleRes;

import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.view.BaseDialog;

import org.adblockplus.libadblockplus.R;
import org.jsoup.select.Elements;

public class OptionDialog extends BaseDialog {
    /**
     * Protected, so callers outside the package and its subclasses obtain instances through
     * Builder.create().
     */
    protected OptionDialog(Context context, @StyleRes int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private View contentView;
        private int dialogType;
        private View.OnClickListener listener;
        private Elements folders;
        private Elements bookmarks;
        /**
         * The default of 0 selects the message for deleting selected saved addresses when type 4
         * is built.
         */
        private int deleteType;

        public Builder(Context context) {
            this.context = context;
        }

        public void setDialogType(int dialogType) {
            this.dialogType = dialogType;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        public void setData(Elements folders, Elements bookmarks) {
            this.folders = folders;
            this.bookmarks = bookmarks;
        }

        public OptionDialog create() {
            final OptionDialog dialog = new OptionDialog(context, R.style.Money_DialogBaseTheme);
            // Used only when dialogType matches no case, for example 0 when setDialogType is never
            // called; this view gets no listener wiring.
            contentView = View.inflate(context, R.layout.public_userdialog_home, null);
            int width = WebUtils.getScreenWidth(context);
            int height = WebUtils.getScreenHeight(context);

            switch (dialogType) {
                case 1:
                    contentView = View.inflate(context, R.layout.option_dialog_ok, null);
                    ImageView cancel = contentView.findViewById(R.id.option_cancel_image);
                    TextView ok = contentView.findViewById(R.id.option_ok);
                    cancel.setOnClickListener(listener);
                    ok.setOnClickListener(listener);
                    break;

                case 2:
                    contentView = View.inflate(context, R.layout.option_dialog_url, null);

                    ImageView editUrl = contentView.findViewById(R.id.option_url_edit);
                    TextView save = contentView.findViewById(R.id.option_url_save);
                    TextView complete = contentView.findViewById(R.id.option_url_complete);

                    editUrl.setOnClickListener(listener);
                    complete.setOnClickListener(listener);
                    save.setOnClickListener(listener);
                    break;

                case 3:
                    contentView = View.inflate(context, R.layout.option_dialog_remove, null);
                    TextView removeMessage = contentView.findViewById(R.id.option_remove_message);
                    TextView remove = contentView.findViewById(R.id.option_remove);
                    remove.setOnClickListener(listener);
                    // In this type the message text is also clickable, so the listener receives
                    // taps on it as well as on the remove button.
                    removeMessage.setOnClickListener(listener);
                    break;

                case 4:
                    contentView = View.inflate(context, R.layout.option_dialog_delete, null);
                    TextView message = contentView.findViewById(R.id.option_message);
                    TextView deleteCancel = contentView.findViewById(R.id.option_delete_cancel);
                    TextView deleteConfirm = contentView.findViewById(R.id.option_delete_remove);

                    // Values 0, 1, 2 and 4 each pick a message; any other value, for example 3,
                    // leaves the text from the layout.
                    if (this.deleteType == 0) {
                        message.setText("确定要删除选中的收藏网址？");
                    } else if (this.deleteType == 1) {
                        message.setText("确定要删除文件夹及文件夹内的收藏网址？");
                    } else if (this.deleteType == 2) {
                        message.setText("确定要删除选中的文件夹和收藏网址？");
                    } else if (this.deleteType == 4){
                        message.setText("确定要删除选中的书签？");
                    }
                    deleteCancel.setOnClickListener(listener);
                    deleteConfirm.setOnClickListener(listener);
                    break;

                case 5:
                    contentView = View.inflate(context, R.layout.option_dialog_import, null);
                    TextView importMessage = contentView.findViewById(R.id.option_message);
                    TextView importCancel = contentView.findViewById(R.id.option_import_cancel);
                    TextView importConfirm = contentView.findViewById(R.id.option_import);

                    // setData must have been called before create() with type 5, otherwise size()
                    // is called on null. For example, 3 folders and 12 bookmarks give
                    // "3个文件夹，12个收藏网址".
                    importMessage.setText(this.folders.size() + "个文件夹，" + this.bookmarks.size() + "个收藏网址");
                    importCancel.setOnClickListener(listener);
                    importConfirm.setOnClickListener(listener);
                    break;

                case 6:
                    contentView = View.inflate(context, R.layout.option_dialog_cache, null);
                    TextView keepCache = contentView.findViewById(R.id.option_cache_keep);
                    TextView deleteCache = contentView.findViewById(R.id.option_cache_delete);
                    keepCache.setOnClickListener(listener);
                    deleteCache.setOnClickListener(listener);
                    break;


            }

            // The window attributes and the content's layout params both take the screen width and
            // height, so the dialog fills the screen whatever the type.
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WebUtils.getScreenWidth(context);
            lp.height = WebUtils.getScreenHeight(context);
            window.setAttributes(lp);
            dialog.setContentView(contentView, new ViewGroup.LayoutParams(width, height));
            return dialog;
        }

        /**
         * Only affects type 4, and must be set before create(), because the message is chosen
         * there.
         */
        public void setDeleteType(int deleteType) {
            this.deleteType = deleteType;
        }
    }
}
