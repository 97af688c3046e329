package com.velnenor.sonyselect.internal.util;

/**
 * Logging facade of the SDK; every line is handed on to {@link android.util.Log}.
 * {@hide}
 */
public final class Log {

    private Log() {
        // Static methods only
    }

    public static void d(final String tag, final String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(final String tag, final String msg, final Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void e(final String tag, final String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(final String tag, final String msg, final Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void i(final String tag, final String msg) {
        android.util.Log.i(tag, msg);
    }
}
