// Stand-in for the ADX ads SDK's ADXLogUtil (com.adxcorp), which Maven Central does not serve.
// Turns the stand-in SDK's own log lines on or off.
package com.adxcorp.util;

import android.util.Log;

public class ADXLogUtil {
    private static boolean enabled = true;

    public static void setLogEnable(boolean enable) {
        enabled = enable;
    }

    public static void d(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }
}
