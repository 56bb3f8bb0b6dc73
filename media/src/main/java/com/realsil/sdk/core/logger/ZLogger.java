/*
 * Thin static wrapper over android.util.Log that tags every message with TAG; each level has a
 * plain form and, except e, a form gated by a boolean.
 */
package com.realsil.sdk.core.logger;

import android.util.Log;

/**
 * The SDK's logger: static calls on android.util.Log under one tag; a form with a boolean flag logs
 * only when the flag is true.
 */
public final class ZLogger {

    private static final String TAG = "RtkSdk";

    private ZLogger() {
    }

    public static void v(String msg) {
        // String.valueOf turns a null message into "null", so a null message is still logged.
        Log.v(TAG, String.valueOf(msg));
    }

    /**
     * Callers can pass a debug flag and leave the call in place; the message string is still built
     * before the check.
     */
    public static void v(boolean enabled, String msg) {
        if (enabled) {
            v(msg);
        }
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(boolean enabled, String msg) {
        if (enabled) {
            d(msg);
        }
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(boolean enabled, String msg) {
        if (enabled) {
            i(msg);
        }
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(boolean enabled, String msg) {
        if (enabled) {
            w(msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
