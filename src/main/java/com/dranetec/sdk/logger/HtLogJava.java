/*
 * Sends a debug line through HtLog, tagged with the caller class's simple name.
 */
package com.dranetec.sdk.logger;

public class HtLogJava {

    public static void d(String message, Class<?> source) {
        HtLog.INSTANCE.d(source.getSimpleName(), message);
    }
}
