/*
 * Sends each message to android.util.Log at a fixed level; the aliases forward to d, i, w or e, so
 * changing one of these changes its aliases too.
 */
package com.zalrebex.zangi.core.util;

import android.util.Log;

/**
 * Logging through android.util.Log. The short names are aliases: d/debug/log/a = debug,
 * i/info = info, w/warn/warning = warning, e/error/b/logException = error.
 */
public final class Logger {

    /**
     * Private so the class holds only static methods and is never instantiated.
     */
    private Logger() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Log always gets a non-null
        // string; the other levels do the same.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void a(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        // Calls Log.w directly, not through w, because w has no Throwable overload; the stack
        // trace is logged after the message.
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void warning(String tag, String msg) {
        w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        e(tag, msg, t);
    }

    public static void b(String tag, String msg) {
        e(tag, msg);
    }

    /**
     * Same as error with a Throwable: the exception's stack trace follows the message at error
     * level.
     */
    public static void logException(String tag, String msg, Throwable t) {
        e(tag, msg, t);
    }
}
