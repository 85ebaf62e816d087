package com.dranetec.sdk.logger;

import android.util.Log;

/**
 * The log path of HtLogJava, with a flag of its own.
 */
public class HtLog {
    public static final HtLog INSTANCE = new HtLog();
    private boolean mLoggingEnabled;

    public void setLoggingEnabled(boolean enabled) {
        mLoggingEnabled = enabled;
    }

    void d(String tag, String msg) {
        if (mLoggingEnabled) Log.d(tag, msg);
    }
}
