/*
 * Thin wrappers over android.util.Log.
 */
package com.britenia.sunday.plugin.base;

/**
 * android.util.Log with format arguments.
 */
public class Log {

    public static void i(String tag, String format, Object... args) {
        // The text is a format string, so a literal '%' must be escaped or passed as an argument.
        android.util.Log.i(tag, String.format(format, args));
    }

    /**
     * Chosen over the format variant whenever the third argument is a Throwable.
     */
    public static void i(String tag, String msg, Throwable t) {
        android.util.Log.i(tag, msg, t);
    }

    public static void w(String tag, String format, Object... args) {
        android.util.Log.w(tag, String.format(format, args));
    }

    public static void w(String tag, String msg, Throwable t) {
        android.util.Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
