/*
 * Treats the device as a tablet when the screen-size bucket masked out of screenLayout is large or
 * bigger.
 */
package com.tw.beldelio.utils;

import android.content.Context;
import android.content.res.Configuration;

public class PlatformUtils {
    public static boolean isPad(Context context) {
        int screenSize= context.getResources().getConfiguration().screenLayout&
                Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize>=Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
