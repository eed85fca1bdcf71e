/*
 * Runs submitted jobs one at a time, in submission order, on a single shared background thread.
 */
package com.tw.beldelio.webviewbridge;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ThreadUtil {
   private  static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static void runOnExecutor(Runnable  job){
        executor.execute(job);
    }
}
