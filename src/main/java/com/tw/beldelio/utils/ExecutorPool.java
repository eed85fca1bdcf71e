package com.tw.beldelio.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared background pool for network and file work.
 */
public class ExecutorPool {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void submit(Runnable job) {
        executor.submit(job);
    }
}
