package com.gallavia.platform;

/**
 * Logging wrapper over android.util.Log, switched on by the flavor flag EZ_ENABLE_LOGS.
 */
public class Log {

    private static boolean isEnabled() {
        return BuildConfig.EZ_ENABLE_LOGS;
    }

    public static void d(String tag, String message) {
        if (isEnabled()) {
            android.util.Log.d(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        if (isEnabled()) {
            android.util.Log.i(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, String message) {
        if (isEnabled()) {
            android.util.Log.w(tag, String.valueOf(message));
        }
    }

    public static void w(String tag, Throwable throwable) {
        if (isEnabled()) {
            android.util.Log.w(tag, throwable);
        }
    }

    public static void e(String tag, String message) {
        if (isEnabled()) {
            android.util.Log.e(tag, String.valueOf(message));
        }
    }

    /**
     * Logs even when logging is off, with the stack trace of the caller.
     */
    public static void w_alwaysLogWithStackTrace(String tag, String message) {
        android.util.Log.w(tag, String.valueOf(message), new Throwable("stack trace"));
    }
}
