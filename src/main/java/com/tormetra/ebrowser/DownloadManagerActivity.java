/*
 * Builds one list from mixed item types and redraws it after every change. loadItems fills items
 * from the download database by page: unfinished file rows and video tasks, or finished file rows
 * and video tasks in STATE_SUCCESS. Pause, resume and delete go through the bound DownloadService
 * for files and VideoDownloadManager for videos, update the database, then reload; the service's
 * refresh broadcasts reload the list too. Rows are told apart only by instanceof checks on
 * FileDownloadedEntity, DownloadEntity and VideoTaskItem.
 */
package com.tormetra.ebrowser;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.media.cache.VideoDownloadManager;
import com.media.cache.model.VideoTaskItem;
import com.tc.lib.core.DownloadService;
import com.tc.lib.entity.DownloadEntity;
import com.tc.lib.entity.FileDownLogEntity;
import com.tc.lib.entity.FileDownloadedEntity;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.StorageUtils;
import com.tormetra.publiccode.util.WebUtils;

import java.io.File;
import java.util.ArrayList;

import lib.download.data.db.DownloadDao;
import lib.download.data.db.DownloadDbHelper;

/**
 * The downloads: files (download DAO + DownloadService) and cached videos (VideoDownloadManager),
 * on two pages, running and finished. The "result" extra picks the page shown first (1: finished,
 * as after a video download that has completed). Running ones can be paused and resumed,
 * finished ones opened, all deleted.
 */
public class DownloadManagerActivity extends RootActivity implements View.OnClickListener {
    private static final int PAGE_RUNNING = 0;
    private static final int PAGE_DONE = 1;

    /**
     * This is null when the download database is unavailable, and loadItems then shows an empty
     * list.
     */
    private DownloadDao dao;
    /**
     * This is set only while the service is bound; file pause, resume and delete check it before
     * calling the service.
     */
    private DownloadService.DownloadBinder downloadBinder;
    private int page;
    /**
     * The list holds FileDownloadedEntity, DownloadEntity (including FileDownLogEntity) and
     * VideoTaskItem objects, and every helper branches on their type.
     */
    private final ArrayList<Object> items = new ArrayList<>();
    private DownloadAdapter adapter;
    private TextView runningTab, doneTab, emptyView;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownloadService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadBinder = null;
        }
    };

    // Progress, pause and completion broadcasts of the DownloadService.
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast reloads the whole list from the database; with progress sent every
            // half second while a file downloads, that is about two reloads a second.
            loadItems();
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_download_manager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("下载管理");
        SQLiteDatabase db = DownloadDbHelper.getInstance(this).getDatabase();
        if (db != null) {
            dao = new DownloadDao(db, this);
        }
        runningTab = findViewById(R.id.download_tab_running);
        doneTab = findViewById(R.id.download_tab_done);
        emptyView = findViewById(R.id.download_empty);
        runningTab.setOnClickListener(this);
        doneTab.setOnClickListener(this);
        ListView listView = findViewById(R.id.download_list);
        adapter = new DownloadAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only finished rows open on a tap; running rows are handled by their buttons.
                if (page == PAGE_DONE) {
                    open(items.get(position));
                }
            }
        });
        // BIND_AUTO_CREATE creates the service if needed so pause and resume can reach it; the
        // binder arrives later, so clicks before then find it null.
        bindService(new Intent(this, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
        // The receiver is not exported, so only this app's broadcasts reach it, which covers the
        // service's refresh broadcasts.
        ContextCompat.registerReceiver(this, refreshReceiver, new IntentFilter(DownloadService.ACTION_REFRESH),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // A result extra of 1 opens the finished page; any other value, or no extra, opens the
        // running page.
        showPage(getIntent().getIntExtra("result", 0) == 1 ? PAGE_DONE : PAGE_RUNNING);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadItems();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.download_tab_running:
                showPage(PAGE_RUNNING);
                break;
            case R.id.download_tab_done:
                showPage(PAGE_DONE);
                break;
            default:
                break;
        }
    }

    private void showPage(int page) {
        // page is set before loadItems, because loadItems and the adapter both read it.
        this.page = page;
        runningTab.setTextColor(page == PAGE_RUNNING ? Color.parseColor("#2F7BF6") : Color.parseColor("#666666"));
        doneTab.setTextColor(page == PAGE_DONE ? Color.parseColor("#2F7BF6") : Color.parseColor("#666666"));
        loadItems();
    }

    private void loadItems() {
        // The list is cleared first, so switching pages never mixes the two lists.
        items.clear();
        if (dao != null) {
            if (page == PAGE_RUNNING) {
                // File rows are added before video tasks, so files always head the list.
                items.addAll(dao.getDownloads(DownloadDao.FILTER_UNFINISHED));
                items.addAll(dao.getVideoTasks());
            } else {
                items.addAll(dao.queryDownloaded());
                for (VideoTaskItem item : dao.queryAllVideoTasks()) {
                    // Only video tasks in STATE_SUCCESS are listed as finished.
                    if (item.getTaskState() == VideoTaskItem.STATE_SUCCESS) {
                        items.add(item);
                    }
                }
            }
        }
        adapter.notifyDataSetChanged();
        // The empty view is toggled after every load, including when the database is missing.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static File downloadDir() {
        // This is the same path the DownloadService writes to, so finished file names resolve to
        // the saved files.
        return new File(AppConfig.rootDir + AppConfig.appDir + File.separator + AppConfig.downloadDir);
    }

    /**
     * The file a finished video was cached into: "name.mp4", or the local playlist of an HLS video.
     */
    private static File videoFile(VideoTaskItem item) {
        // Videos are cached under the cache root, in a folder named by the MD5 of their URL; the
        // .mp4 name replaces '/' in the file name with '-', e.g. "a/b" becomes "a-b.mp4".
        File dir = new File(VideoDownloadManager.getInstance().getCacheRoot(), com.media.cache.utils.VideoCacheUtils.computeMD5(item.getUrl()));
        File file = new File(dir, item.getFileName().replace("/", "-") + ".mp4");
        return file.exists() ? file : new File(dir, "localPlayList.m3u8");
    }

    private void pause(Object item) {
        if (item instanceof DownloadEntity) {
            DownloadEntity entity = (DownloadEntity) item;
            // With no binder, only the database row is marked paused.
            if (downloadBinder != null) {
                downloadBinder.getService().pause(entity, this);
            } else {
                dao.updateDownload(DownloadEntity.PAUSED, entity.Url, null);
            }
        } else {
            VideoTaskItem task = (VideoTaskItem) item;
            VideoDownloadManager.getInstance().pauseDownload(task);
            task.setTaskState(VideoTaskItem.STATE_PAUSE);
            dao.updateVideoState(task.getIfPause(), task.getUrl(), null);
        }
        loadItems();
    }

    private void resume(Object item) {
        if (item instanceof DownloadEntity) {
            // A file cannot be resumed without the service, so the click does nothing until the
            // binder arrives.
            if (downloadBinder == null) {
                return;
            }
            downloadBinder.getService().resumeDownload((DownloadEntity) item, this);
            // Keeps the service in the foreground while it downloads.
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a background start needs startForegroundService, which the
                // service answers with startForeground in onStartCommand.
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            VideoTaskItem task = (VideoTaskItem) item;
            // The video manager resumes the task, and its ifPause is then stored so the reloaded
            // list shows the new state.
            VideoDownloadManager.getInstance().startDownload(task);
            dao.updateVideoState(task.getIfPause(), task.getUrl(), null);
        }
        loadItems();
    }

    private void delete(Object item) {
        SQLiteDatabase db = DownloadDbHelper.getInstance(this).getDatabase();
        if (item instanceof FileDownloadedEntity) {
            FileDownloadedEntity done = (FileDownloadedEntity) item;
            // A finished row loses both its database row and its file in the download folder.
            db.delete("filedownloaded", "url=?", new String[]{done.url});
            new File(downloadDir(), done.filename).delete();
        } else if (item instanceof DownloadEntity) {
            DownloadEntity entity = (DownloadEntity) item;
            if (downloadBinder != null) {
                // The service is paused first, so its worker stops writing before the log row and
                // the partial file are removed.
                downloadBinder.getService().pause(entity, this);
            }
            db.delete("filedownlog", "url=?", new String[]{entity.Url});
            // A row without a file name has no file to remove.
            if (!TextUtils.isEmpty(entity.FileName)) {
                new File(downloadDir(), entity.FileName).delete();
            }
        } else {
            VideoTaskItem task = (VideoTaskItem) item;
            // A video task is paused and its row removed; its cached files are left in place.
            VideoDownloadManager.getInstance().pauseDownload(task);
            db.delete("videotask", "url=?", new String[]{task.getUrl()});
        }
        loadItems();
    }

    private void open(Object item) {
        File file;
        String mimeType;
        if (item instanceof FileDownloadedEntity) {
            file = new File(downloadDir(), ((FileDownloadedEntity) item).filename);
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        } else {
            file = videoFile((VideoTaskItem) item);
            mimeType = "video/*";
        }
        if (!file.exists()) {
            Toast.makeText(this, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file)
                : Uri.fromFile(file);
        intent.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        WebUtils.startActivitySafely(this, intent);
    }

    private String nameOf(Object item) {
        if (item instanceof FileDownloadedEntity) {
            return ((FileDownloadedEntity) item).filename;
        } else if (item instanceof DownloadEntity) {
            return ((DownloadEntity) item).FileName;
        }
        return ((VideoTaskItem) item).getFileName();
    }

    private String stateOf(Object item) {
        if (item instanceof FileDownloadedEntity) {
            return StorageUtils.formatSize(((FileDownloadedEntity) item).fileSize);
        } else if (item instanceof VideoTaskItem) {
            VideoTaskItem task = (VideoTaskItem) item;
            if (task.getTaskState() == VideoTaskItem.STATE_SUCCESS) {
                return StorageUtils.formatSize(task.getDownloadSize());
            }
            // Video rows show their state and a whole percent, e.g. 42.7 becomes "42%" after the
            // int cast.
            return (task.getIfPause() == 0 ? "下载中 " : "已暂停 ") + (int) task.getPercent() + "%";
        }
        DownloadEntity entity = (DownloadEntity) item;
        // Any state but RUNNING, including PAUSED_STORAGE, shows as paused.
        String state = entity.ifPause == DownloadEntity.RUNNING ? "下载中 " : "已暂停 ";
        if (entity instanceof FileDownLogEntity) {
            FileDownLogEntity log = (FileDownLogEntity) entity;
            state += StorageUtils.formatSize(log.downLength);
            // The total shows only when it is known; fileSize is -1 while unknown, which leaves
            // just the written size.
            if (log.fileSize > 0) {
                state += " / " + StorageUtils.formatSize(log.fileSize);
            }
        }
        return state;
    }

    private boolean isPaused(Object item) {
        if (item instanceof VideoTaskItem) {
            return ((VideoTaskItem) item).getIfPause() != 0;
        }
        // This matches stateOf: any ifPause other than RUNNING makes the button resume.
        return ((DownloadEntity) item).ifPause != DownloadEntity.RUNNING;
    }

    private class DownloadAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context ctx = parent.getContext();
            final Object item = items.get(position);
            // Rows are built anew on every call and convertView is not reused, so each scroll
            // creates new views.
            TextView name = new TextView(ctx);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            name.setTextSize(15);
            name.setText(nameOf(item));
            TextView state = new TextView(ctx);
            state.setTextSize(12);
            state.setTextColor(Color.parseColor("#999999"));
            state.setText(stateOf(item));
            LinearLayout row = listRow(ctx, name, state);
            if (page == PAGE_RUNNING) {
                // paused is captured when the row is built; the click acts on it, then the list
                // reloads and rebuilds the button.
                final boolean paused = isPaused(item);
                TextView toggle = actionButton(ctx, paused ? "继续" : "暂停", Color.parseColor("#2F7BF6"));
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (paused) {
                            resume(item);
                        } else {
                            pause(item);
                        }
                    }
                });
                row.addView(toggle);
            }
            // Delete shows on both pages, while the toggle shows only on the running page.
            TextView delete = actionButton(ctx, "删除", Color.parseColor("#F45B5B"));
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(item);
                }
            });
            row.addView(delete);
            return row;
        }
    }
}
