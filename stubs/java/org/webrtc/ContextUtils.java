/* Stand-in for Google's WebRTC media engine (its native code cannot load on the JVM); only the members this app calls. */
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    static Context applicationContext;

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
