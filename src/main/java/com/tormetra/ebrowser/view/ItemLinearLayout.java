/*
 * Shows one shortcut cell for the item at a given position in a list and reports taps with that
 * position. setItemPosition stores the index and installs the click handler. setDataList then
 * binds the item at that index, so the position must be set before the list. The icon comes from a
 * bundled drawable or a PNG cached in the app's files; if neither exists, it is loaded from its
 * URL while a copy is downloaded.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.utils.ImageDownloader;
import com.tormetra.ebrowser.utils.ImageLoader;
import com.tormetra.ebrowser.utils.ShortcutInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ItemLinearLayout extends LinearLayout {

    /**
     * Index into dataList; it stays 0 until setItemPosition runs.
     */
    private int position;
    private RelativeLayout container;
    private ImageView iconView;
    private TextView titleView;
    private List<ShortcutInfo> dataList = new ArrayList<>();
    private ItemClickListener clickListener;
    private Context context;

    public ItemLinearLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * getIdentifier returns 0 when no drawable has that name.
     */
    private int getDrawableId(String iconName) {
        return context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
    }

    private Bitmap loadResourceBitmap(String iconName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), getDrawableId(iconName));
        opts.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and has no alpha channel, half the memory of ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), getDrawableId(iconName), opts);
        return bm;
    }

    public ItemLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * The first pass reads only the image size; the second decodes the pixels.
     */
    private Bitmap loadFileBitmap(String imagePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opts);
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bm = BitmapFactory.decodeFile(imagePath, opts);
        return bm;
    }

    public ItemLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Exceptions are caught and printed, so a position outside the list leaves the cell unbound
     * instead of crashing.
     */
    private void bindData() {
        try {
            ShortcutInfo item = dataList.get(position);
            titleView.setText(item.getTitle());
            if (BrowserApplication.nightTheme) {
                titleView.setTextColor(Color.parseColor("#999999"));
            } else {
                titleView.setTextColor(Color.parseColor("#444444"));
            }
            String iconUrl = item.getIcon();
            // A missing or empty icon goes to the loader with an empty address, and binding stops
            // there.
            if (iconUrl == null || iconUrl.equals("")) {
                ImageLoader.loadImageNoCache(context, "", iconView);
                return;
            }
            String iconName;
            if (iconUrl.startsWith("http")) {
                // For a URL, the name is the text between the last '/' and the final four
                // characters, so ".../news.png" gives "news". Other values are used as the name
                // directly.
                iconName = iconUrl.substring(iconUrl.lastIndexOf("/") + 1, iconUrl.length() - 4);
            } else {
                iconName = iconUrl;
            }
            // Prefer a bundled drawable, then a cached file, else load remotely and cache it.
            Bitmap resBitmap = loadResourceBitmap("r" + iconName);
            // Bundled icons are looked up as "r" plus the name, so "news" tries drawable "rnews".
            // A null bitmap falls through to the cached file.
            if (resBitmap != null) {
                iconView.setImageBitmap(resBitmap);
            } else {
                String temp = context.getFilesDir() + File.separator + iconName + ".png";
                File file = new File(temp);
                if (file.exists()) {
                    iconView.setImageBitmap(loadFileBitmap(temp));
                } else {
                    ImageLoader.loadImageNoCache(context, iconUrl, iconView);
                    // The download gets the same name plus ".png" that the cache check above
                    // builds.
                    ImageDownloader.download(context, iconUrl, iconName + ".png");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.product_item_view, this);
        container = (RelativeLayout) view.findViewById(R.id.grid_rl);
        iconView = (ImageView) view.findViewById(R.id.grid_image_iv);
        titleView = (TextView) view.findViewById(R.id.grid_text_tv);
        setGravity(Gravity.CENTER);
    }

    /**
     * The list reference is kept, and the item at the current position is bound at once.
     */
    public void setDataList(List<ShortcutInfo> dataList) {
        this.dataList = dataList;
        bindData();
    }

    public void setItemPosition(int position) {
        this.position = position;
        // The listener reads the field at tap time, and setMyClick must have supplied a listener
        // before the first tap.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(ItemLinearLayout.this.position);
            }
        });
    }

    public void setMyClick(ItemClickListener myClick) {
        this.clickListener = myClick;
    }

    /**
     * Receives the position that was given to setItemPosition.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
