/* Stand-in for the crash-report SDK: the served one posts to its maker's servers at start and loads
 * native code, which no run here may do. It keeps the app id and debug flag and sends nothing. */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    private static String appId;
    private static boolean isDebug;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        CrashReport.appId = appId;
        CrashReport.isDebug = isDebug;
    }

    public static String getAppId() {
        return appId;
    }
}
