/*
 * Holds one process-wide cached thread pool that other code reaches through
 * getInstance().getExecutor() and uses to run short jobs off the calling thread, such as image
 * saves.
 */
package com.tormetra.ebrowser.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for short background jobs (image decoding, downloads).
 */
public class ExecutorManager {

    private static ExecutorManager instance;

    /**
     * A cached pool starts a new thread whenever no idle one is free and reuses idle threads, so
     * submitted jobs start at once instead of queueing behind each other.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Synchronized so that two threads calling this for the first time at once cannot create two
     * instances, each with its own pool.
     */
    public static synchronized ExecutorManager getInstance() {
        if (instance == null) {
            instance = new ExecutorManager();
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
