/*
 * Gives one shared writable handle to the video database across the app. getInstance or init
 * creates the single manager, and getDatabase goes through openDatabase, which counts calls and
 * opens the helper's database on first use.
 */
package com.tormetra.ebrowser.webViewVideo.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormetra.ebrowser.BrowserApplication;

import java.util.concurrent.atomic.AtomicInteger;

import debug.common.log.util.DebugLog;

public class VideoDbManager {
    private final String tag = VideoDbManager.class.getSimpleName();
    private static VideoDbManager instance;

    private SQLiteDatabase database;
    private SQLiteOpenHelper helper;
    /**
     * Incremented on every openDatabase call; the first call triggers the real open.
     */
    private AtomicInteger openCounter = new AtomicInteger();

    private VideoDbManager(SQLiteOpenHelper helper){
        this.helper = helper;
    }

    public static synchronized VideoDbManager getInstance(){
        if(instance == null){
            instance = new VideoDbManager(new VideoDbHelper(BrowserApplication.appContext));
        }

        return instance;
    }

    /**
     * For example, the first call raises the count to 1 and opens the database; later calls reuse
     * the same handle unless it is still null.
     */
    private synchronized SQLiteDatabase openDatabase(){
        int curcount = openCounter.incrementAndGet();
        if (curcount == 1) {
            database = helper.getWritableDatabase();
        } else if(database == null){
            database = helper.getWritableDatabase();
        }

        DebugLog.log(tag, ("Database open counter: " + openCounter.get()));
        return database;
    }

    /**
     * Installs a caller-supplied helper, but only if getInstance has not already built the default
     * one.
     */
    public synchronized static void init(SQLiteOpenHelper helper){
        if(instance == null){
            instance = new VideoDbManager(helper);
        }
    }

    /**
     * Returns null when opening fails, so callers must check before running queries.
     */
    public synchronized SQLiteDatabase getDatabase(){
        try {
            return openDatabase();
        }catch (Exception e){
            return null;
        }

    }
}
