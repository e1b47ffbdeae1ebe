/*
 * Lists the image files in the download folder and shows them as a grid of thumbnails. loadPhotos
 * fills the shared photos list, which the adapter draws through Glide and the click listener
 * indexes by position. open hands one file to an external viewer as a readable URI.
 */
package com.tormetra.ebrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.publiccode.util.WebUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * The pictures saved from web pages (they go into the download folder), newest first. A tap
 * opens the picture in an image viewer.
 */
public class PhotoActivity extends RootActivity {
    /**
     * Matched against the lower-cased file name, so "PIC.JPG" counts as an image.
     */
    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"};

    /**
     * Final and cleared in place, so the adapter and the click listener always see the same list.
     */
    private final ArrayList<File> photos = new ArrayList<>();
    private PhotoAdapter adapter;
    private TextView emptyView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("我的图片");
        emptyView = findViewById(R.id.photo_empty);
        GridView gridView = findViewById(R.id.photo_grid);
        adapter = new PhotoAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(photos.get(position));
            }
        });
        loadPhotos();
    }

    private static boolean isImage(File file) {
        // Locale.US keeps lower-casing independent of the device language, such as the Turkish
        // dotless i.
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : IMAGE_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private void loadPhotos() {
        photos.clear();
        // listFiles returns null when the folder is missing or unreadable, and that case leaves
        // the grid empty.
        File[] files = new File(AppConfig.rootDir + AppConfig.appDir + File.separator + AppConfig.downloadDir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders and files with other extensions are skipped.
                if (file.isFile() && isImage(file)) {
                    photos.add(file);
                }
            }
        }
        // Descending by modification time: for times 100 and 200, compare returns a positive
        // value, so the file at 200 comes first.
        photos.sort(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(photos.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void open(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
        intent.setDataAndType(uri, "image/*");
        // Lets the receiving viewer read the content URI without any storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        WebUtils.startActivitySafely(this, intent);
    }

    private class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every view this adapter returns is an ImageView, so a recycled convertView can be
            // cast directly.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Cell height is one third of the grid width, for example 360 px for a 1080 px
                // grid. Before layout the width is 0, so the cell falls back to wrap_content. The
                // height is fixed when the view is created, and recycled views keep it.
                int size = parent.getWidth() / 3;
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        size > 0 ? size : ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // Glide loads asynchronously under this activity's lifecycle and cancels the earlier
            // request when a recycled view is reused.
            Glide.with(PhotoActivity.this).load(photos.get(position)).into(imageView);
            return imageView;
        }
    }
}
