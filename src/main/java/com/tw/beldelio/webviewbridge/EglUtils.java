/*
 * Lazily creates one process-wide EglBase and hands out it or its context. Each call retries
 * creation until it succeeds, and only a successful instance is cached.
 */
package com.tw.beldelio.webviewbridge;

import android.os.Build;
import android.util.Log;

import org.webrtc.EglBase;

public class EglUtils {

    private static EglBase rootEglBase;

    /**
     * Synchronized so that concurrent first calls create no more than one instance.
     */
    public static synchronized EglBase getRootEglBase() {
        if (rootEglBase == null) {

            final int[] configs = EglBase.CONFIG_PLAIN;

            RuntimeException error = null;
            EglBase eglBase = null;
            // Create an EGL 1.4 context
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    eglBase = EglBase.createEgl14(configs);
                } catch (RuntimeException e) {
                    error = e;
                }
            }

            // Otherwise create an EGL 1.0 context
            if (eglBase == null) {
                try {
                    eglBase = EglBase.createEgl10(configs);
                    // Clears any EGL 1.4 failure, so a successful EGL 1.0 fallback is cached
                    // instead of logged as an error.
                    error = null;
                } catch (RuntimeException e) {
                    error = e;
                }
            }
            // Nothing is cached on failure, so this call returns null and the next call tries
            // again.
            if (error != null) {
                Log.e(EglUtils.class.getName(), "Failed to create EglBase", error);
            } else {
                rootEglBase = eglBase;
            }
        }
        return rootEglBase;
    }
    public static EglBase.Context getRootEglBaseContext() {
        EglBase rootEglBase = EglUtils.getRootEglBase();
        // Null when no EglBase could be created.
        return rootEglBase == null ? null : rootEglBase.getEglBaseContext();
    }
}
