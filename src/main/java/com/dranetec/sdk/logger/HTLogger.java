/*
 * Each method drops its line while the one public static flag is true, which is its starting
 * value, and otherwise hands the line to android.util.Log.
 */
package com.dranetec.sdk.logger;

import android.util.Log;

/**
 * The SDK's log: silent until DraneTec.enableDebugLogging() clears isLoggingDisabled.
 */
public class HTLogger {
    public static boolean isLoggingDisabled = true;

    public static void i(String tag, String msg) {
        if (!isLoggingDisabled) Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (!isLoggingDisabled) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (!isLoggingDisabled) Log.e(tag, msg);
    }
}
