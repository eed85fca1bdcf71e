/*
 * Runs at process start to initialize WebRTC, load device info through API, and start crash
 * reporting, with the debug setting taken from the app's debuggable flag. It also holds a static
 * flag that UpgradeActivity sets after launching the installer, and other code can read it through
 * is2Finish.
 */
package com.tw.beldelio;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tencent.bugly.crashreport.CrashReport;
import com.tw.beldelio.network.API;

import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;

public class TWApplication extends Application {

    /**
     * Only ever changes from false to true. Nothing here resets it.
     */
    private static boolean is2Finish = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // PeerConnectionFactory.initialize must run before any factory is built, so it runs here
        // ahead of any activity. Internal tracing is off and no injected logger is set.
        PeerConnectionFactory.InitializationOptions.Builder builder = PeerConnectionFactory.InitializationOptions.builder(this);
        builder.setEnableInternalTracer(false);
        builder.setInjectableLogger(null, Logging.Severity.LS_NONE);
        PeerConnectionFactory.InitializationOptions initializationOptions = builder.createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        API.loadDeviceInfo(this);

        // 初始化腾讯bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID",isApkInDebug(this));

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static boolean isApkInDebug(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // FLAG_DEBUGGABLE is a single bit in flags, so the mask is nonzero only for debuggable
            // builds. Any exception is treated as a release build.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void enable2Finish() {
        is2Finish = true;
    }

    public static boolean is2Finish() {
        return is2Finish;
    }
}
