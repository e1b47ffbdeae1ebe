/*
 * Tracks each download as a Task in a URL-keyed map whose state (PENDING, RUNNING, PAUSED) and
 * active flag change only under the map's lock. startDownload and resumeDownload enqueue a Task on
 * the single worker; run claims it, and download streams bytes while checking the state after
 * every buffer. pause only flips the state, so the loop stops at its next read. A Task leaves the
 * map only when its file is complete, and stopWhenIdle ends the foreground service once no Task is
 * pending or running.
 */
package com.tc.lib.core;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tc.lib.entity.DownloadEntity;
import com.tc.lib.entity.FileDownLogEntity;
import com.tormetra.ebrowser.utils.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.download.data.db.DownloadDao;
import lib.download.data.db.DownloadDbHelper;

/**
 * Downloads files. Bound by the Controller (DownloadBinder.getService()) and started as a foreground
 * service while it works. Downloads run one at a time on a worker thread; the others wait their turn
 * (pending). A download can be paused and resumed; it goes on from the bytes already written. Its
 * state is kept in the download database: the log row (ifpause, downlength, filesize) while it runs,
 * a finished row once the file is complete. Progress is broadcast with the Controller's refresh action
 * and extras ("type", "entity"); a complete file is also announced with the local broadcast
 * MY_NEW_LIFEFORM (extras "filename", "filepath").
 */
public class DownloadService extends Service {

    /** The refresh broadcast the Controller also sends (extras "type" int, "entity" Serializable). */
    public static final String ACTION_REFRESH = "cy.browser.core.controller.sendbroadrefreshui";
    /** Refresh type: paused (also sent by the Controller when the user pauses). */
    public static final int TYPE_PAUSED = 2;
    /** Refresh type: progress; the entity is a FileDownLogEntity with downLength and fileSize. */
    public static final int TYPE_PROGRESS = 4;
    /** Refresh type: the file is complete; the entity is a FileDownLogEntity with its final size. */
    public static final int TYPE_FINISHED = 5;

    private static final String CHANNEL_ID = "download";
    private static final int NOTIFICATION_ID = 0x646c;
    /**
     * This is the minimum gap between progress saves and broadcasts: a download that fills a
     * buffer every 10 ms still reports only about twice a second.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * PENDING means handed to the worker but not yet started, and RUNNING means inside download or
     * about to enter it. PAUSED means stopped or never queued; new Tasks start PAUSED, so
     * startDownload's check queues them.
     */
    private enum State { PENDING, RUNNING, PAUSED }

    private static class Task {
        final DownloadEntity entity;
        /**
         * The field is volatile because the download loop reads it outside the lock, while pause
         * and onDestroy write it from other threads.
         */
        volatile State state = State.PAUSED;
        /** Whether the worker is inside this download (guarded by the tasks lock). */
        boolean active;

        Task(DownloadEntity entity) {
            this.entity = entity;
        }
    }

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final DownloadBinder binder = new DownloadBinder();
    /** Known downloads by URL, in the order they were started; finished ones are removed. */
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    /**
     * A single thread is what keeps downloads one at a time; queued runs wait in its queue in the
     * order they were enqueued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * This is created lazily by getDao under the tasks lock, and refreshAll clears it so the next
     * use reopens the database.
     */
    private DownloadDao dao;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes before any stop, because a service launched with
        // startForegroundService must call it even when there is nothing to do.
        startForeground(NOTIFICATION_ID, buildNotification());
        // Started with nothing to do (the downloads finished meanwhile): leave the foreground at once.
        stopWhenIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (tasks) {
            // Every Task is marked PAUSED, so a running loop returns after its next buffer;
            // shutdownNow then drops runs still waiting in the queue.
            for (Task task : tasks.values()) {
                task.state = State.PAUSED;
            }
        }
        worker.shutdownNow();
        super.onDestroy();
    }

    /** @return whether a download is running or waiting to run */
    public boolean isRunning() {
        synchronized (tasks) {
            for (Task task : tasks.values()) {
                // PENDING and RUNNING both count, so the service stays in the foreground while a
                // download waits its turn.
                if (task.state != State.PAUSED) {
                    return true;
                }
            }
            return false;
        }
    }

    /** @return whether this download is known to the service but not running now (waiting or paused) */
    public boolean isPending(DownloadEntity entity) {
        synchronized (tasks) {
            Task task = tasks.get(entity.Url);
            // This is true for PENDING or PAUSED, and false both for an unknown URL and for the
            // download on the worker right now.
            return task != null && task.state != State.RUNNING;
        }
    }

    /**
     * Queues the download; one already running or waiting is left as it is, a paused one goes on from
     * where it stopped.
     */
    public void startDownload(DownloadEntity entity, Activity activity) {
        synchronized (tasks) {
            entity.ifPause = DownloadEntity.RUNNING;
            // The map is keyed by URL, so starting the same URL twice reuses the first Task and
            // its entity; the second entity object is not stored.
            Task task = tasks.get(entity.Url);
            if (task == null) {
                task = new Task(entity);
                tasks.put(entity.Url, task);
            }
            // Only a PAUSED Task is queued, so a PENDING or RUNNING one never gets a second run
            // writing the same file.
            if (task.state == State.PAUSED) {
                enqueue(task);
            }
        }
    }

    /** Queues a paused download again; it goes on from where it stopped. */
    public void resumeDownload(DownloadEntity entity, Activity activity) {
        startDownload(entity, activity);
    }

    /**
     * Pauses the download; the bytes written so far are kept for resuming. The caller's entity is left
     * as it is: the Controller stores its state back after a pause for lost Wi-Fi, so the download goes
     * on when Wi-Fi returns.
     */
    public void pause(DownloadEntity entity, Activity activity) {
        synchronized (tasks) {
            Task task = tasks.get(entity.Url);
            if (task != null) {
                // The worker sees this after its next buffer and returns once it has saved
                // progress; a PENDING Task is skipped by run's state check when its turn comes.
                task.state = State.PAUSED;
                task.entity.ifPause = DownloadEntity.PAUSED;
            }
        }
        DownloadDao dao = getDao();
        if (dao != null) {
            // This is written even for a URL with no Task, so a download known only from the
            // database is marked paused too.
            dao.updateDownload(DownloadEntity.PAUSED, entity.Url, null);
        }
    }

    /**
     * Reopens the database (it may have moved with the storage paths) and broadcasts the progress of
     * every known download, so the screens show them anew.
     */
    public void refreshAll() {
        ArrayList<Task> known;
        synchronized (tasks) {
            // Clearing the field under the lock makes getDao open the database again through
            // DownloadDbHelper.
            dao = null;
            known = new ArrayList<>(tasks.values());
        }
        DownloadDao dao = getDao();
        for (Task task : known) {
            FileDownLogEntity log = dao == null ? null : dao.getDownloadLog(task.entity.Url);
            if (log != null) {
                broadcast(log, TYPE_PROGRESS);
            }
        }
    }

    /** Caller holds the tasks lock. */
    private void enqueue(Task task) {
        task.entity.ifPause = DownloadEntity.RUNNING;
        DownloadDao dao = getDao();
        if (dao != null) {
            dao.saveForStart(task.entity);
        }
        // While active is set, run's finally block has not run yet. If the loop has not seen the
        // pause, it simply carries on; if it has already returned, the finally block sees RUNNING
        // and queues the next run, so no second job is added here.
        if (task.active) {
            // Still on the worker, which has not stopped yet: it carries on.
            task.state = State.RUNNING;
            return;
        }
        task.state = State.PENDING;
        worker.execute(() -> run(task));
    }

    private void run(Task task) {
        synchronized (tasks) {
            // Only PENDING is claimed: a Task paused while it waited in the queue, or one already
            // claimed, is skipped.
            if (task.state != State.PENDING) {
                return;
            }
            task.state = State.RUNNING;
            task.active = true;
        }
        DownloadEntity entity = task.entity;
        try {
            download(task);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed download is kept as paused, so it can be resumed later.
            synchronized (tasks) {
                task.state = State.PAUSED;
            }
            entity.ifPause = DownloadEntity.PAUSED;
            DownloadDao dao = getDao();
            if (dao != null) {
                dao.updateDownload(DownloadEntity.PAUSED, entity.Url, null);
            }
            broadcast(entity, TYPE_PAUSED);
        } finally {
            synchronized (tasks) {
                task.active = false;
                // Resumed while it was stopping after a pause: run it again.
                if (task.state == State.RUNNING && tasks.get(entity.Url) == task) {
                    task.state = State.PENDING;
                    worker.execute(() -> run(task));
                }
            }
        }
        // This is called after every run, so the foreground ends once the last download finishes,
        // pauses or fails.
        stopWhenIdle();
    }

    private void download(Task task) throws IOException {
        DownloadEntity entity = task.entity;
        if (entity.FileName == null || entity.FileName.isEmpty()) {
            entity.FileName = fileNameOf(entity.Url);
        }
        File file = new File(getDownloadDir(), entity.FileName);
        DownloadDao dao = getDao();
        FileDownLogEntity log = dao == null ? null : dao.getDownloadLog(entity.Url);
        // The resume point is the smaller of the saved count and the file length, so neither a
        // stale row nor a short file overstates it; with no row or no file, the download starts
        // from 0.
        long done = log != null && file.exists() ? Math.min(log.downLength, file.length()) : 0;

        URLConnection connection = new URL(entity.Url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        long total;
        boolean append;
        if (connection instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) connection;
            if (done > 0) {
                // Only the missing tail is requested, e.g. done = 1000 sends "bytes=1000-".
                http.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = http.getResponseCode();
            long length = http.getContentLengthLong();
            if (code == HttpURLConnection.HTTP_PARTIAL) {
                append = true;
                // A 206 response carries only the rest, so the full size is done plus its length:
                // 1000 bytes written and a Content-Length of 4000 give 5000, and an unknown length
                // stays -1.
                total = length < 0 ? -1 : done + length;
            } else if (code == HttpURLConnection.HTTP_OK) {
                // The server sends the whole file again.
                append = false;
                // Setting done to 0 and append to false truncates the file, so bytes are not
                // written twice when the Range header is ignored.
                done = 0;
                total = length;
            } else {
                http.disconnect();
                throw new IOException("HTTP " + code + " for " + entity.Url);
            }
        } else {
            // A non-HTTP connection gets no range, so the whole stream is read and skipFully later
            // drops the first done bytes while appending.
            append = done > 0;
            total = connection.getContentLengthLong();
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }

        // One FileDownLogEntity is reused for every progress broadcast, and only its downLength
        // changes between sends.
        FileDownLogEntity progress = new FileDownLogEntity(entity.Url);
        progress.FileName = entity.FileName;
        progress.connectType = entity.connectType;
        progress.downloadType = entity.downloadType;
        progress.fileSize = total;
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(file, append)) {
            if (!(connection instanceof HttpURLConnection)) {
                skipFully(in, done);
            }
            byte[] buffer = new byte[8192];
            long lastReport = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // The state is checked after each written buffer, so a pause stops within one
                // read; the saved count includes that buffer, which keeps the file and the row in
                // step.
                if (task.state == State.PAUSED) {
                    if (dao != null) {
                        dao.updateProgress(entity.Url, done, total);
                    }
                    return;
                }
                long now = System.currentTimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    if (dao != null) {
                        dao.updateProgress(entity.Url, done, total);
                    }
                    progress.downLength = done;
                    broadcast(progress, TYPE_PROGRESS);
                }
            }
        }

        synchronized (tasks) {
            // The Task is removed before the database write and the broadcasts, so isRunning stops
            // counting it and a later start of the URL makes a fresh Task.
            tasks.remove(entity.Url);
        }
        if (dao != null) {
            dao.finishDownload(entity.Url, entity.FileName, done);
        }
        progress.downLength = done;
        progress.fileSize = done;
        broadcast(progress, TYPE_FINISHED);
        Intent finished = new Intent("MY_NEW_LIFEFORM");
        finished.putExtra("filename", entity.FileName);
        finished.putExtra("filepath", file.getPath());
        LocalBroadcastManager.getInstance(this).sendBroadcast(finished);
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        // skip may return less than asked, or 0; after a 0, one read tells a slow stream from its
        // end. For example, a count of 10000 may take a skip of 8192, then one of 1808.
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("source is shorter than the part already downloaded");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    private static String fileNameOf(String url) {
        // The name is the last path segment without its query: ".../a.zip?x=1" gives "a.zip", and
        // a URL ending in '/' falls back to "download".
        String name = url.substring(url.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        return name.isEmpty() ? "download" : name;
    }

    /** The folder the app's download screens look in (the Controller checks the same path). */
    private static File getDownloadDir() {
        return new File(AppConfig.rootDir + AppConfig.appDir + File.separator + AppConfig.downloadDir);
    }

    private DownloadDao getDao() {
        synchronized (tasks) {
            if (dao == null) {
                // getDatabase may give null; dao then stays null, callers skip their database
                // step, and the next call tries again.
                SQLiteDatabase db = DownloadDbHelper.getInstance(this).getDatabase();
                if (db != null) {
                    dao = new DownloadDao(db, getApplicationContext());
                }
            }
            return dao;
        }
    }

    private void broadcast(DownloadEntity entity, int type) {
        Intent intent = new Intent(ACTION_REFRESH);
        intent.putExtra("type", type);
        intent.putExtra("entity", entity);
        sendBroadcast(intent);
    }

    private void stopWhenIdle() {
        if (!isRunning()) {
            stopForeground(true);
            stopSelf();
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating an existing channel again keeps it, so this can run on every start; low
            // importance keeps the ongoing notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setOngoing(true)
                .build();
    }
}
