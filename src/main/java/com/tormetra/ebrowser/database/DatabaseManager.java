/*
 * Shares one SQLiteDatabase among callers through reference counting. getDatabase increments a
 * count and returns the open handle; closeDatabase decrements it and closes the handle when it
 * reaches zero. Each getDatabase call or successful canOpen must be matched by one closeDatabase.
 * init replaces the singleton with one over a given helper; otherwise getInstance builds one over
 * DatabaseHelper.
 */
package com.tormetra.ebrowser.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormetra.ebrowser.BrowserApplication;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
    private final String tag = DatabaseManager.class.getSimpleName();
    /**
     * Counts outstanding opens; every change to it happens under the instance lock.
     */
    private AtomicInteger openCount = new AtomicInteger();
    private SQLiteOpenHelper helper;
    private SQLiteDatabase database;


    private static DatabaseManager instance;

    private DatabaseManager(SQLiteOpenHelper helper){
        this.helper = helper;
    }

    public static synchronized void init(SQLiteOpenHelper helper){
        instance = new DatabaseManager(helper);
    }


    public static synchronized DatabaseManager getInstance(){
        if(instance==null){
            instance = new DatabaseManager(new DatabaseHelper(BrowserApplication.appContext));
        }
        return instance;
    }


    private synchronized SQLiteDatabase openDatabase() {
        SQLiteDatabase db;
        // Going from 0 to 1 always fetches the handle again, so a handle closed at zero is
        // replaced; later opens reuse it and fetch it only if it is still null.
        if(openCount.incrementAndGet() == 1) {
            // Opening new database
            database = helper.getWritableDatabase();
            db = helper.getReadableDatabase();
        } else if(database==null){
                database = helper.getWritableDatabase();
        }
        db = database;
        return db;
    }

    public synchronized SQLiteDatabase getDatabase() {
        try {


            return openDatabase();
        } catch(Exception ex){
            ex.printStackTrace();
            openCount.decrementAndGet(); // the failed open holds no handle
            return null;
        }
    }

    /**
     * Does nothing while database is null, and then the count is left unchanged.
     */
    public synchronized void closeDatabase() {
        if (database != null) {
            if(openCount.decrementAndGet() == 0) {
                // Closing database
                database.close();

            }
        }
    }

    /**
     * A successful probe leaves the count one higher, just like getDatabase.
     */
    public synchronized boolean canOpen(){
        try {
            openDatabase();
            return true;
        }catch(Exception ex){
            openCount.decrementAndGet(); // the failed open holds no handle
            return false;
        }

    }


}
