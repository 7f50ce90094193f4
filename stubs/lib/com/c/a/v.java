// Stand-in for the crash reporter SDK (obfuscated com.c.a), which no registry serves: it sends no
// reports; the events the app logs go to android.util.Log.
package com.c.a;

import android.content.Context;
import android.util.Log;

public final class v {
    private static final String TAG = "CrashReporter";
    private static boolean logging = true;

    private v() {
    }

    /** Starts a session for the given API key: nothing is sent anywhere here. */
    public static void a(Context context, String apiKey) {
        Log.d(TAG, "session started for " + context.getPackageName());
    }

    /** Turns logging of events on or off. */
    public static void a(boolean enabled) {
        logging = enabled;
    }

    /** Number of log lines a crash report would attach; no reports are made here. */
    public static void a(int lines) {
    }

    /** Logs an event (a breadcrumb) at the given level. */
    public static void a(String event, x level) {
        if (logging) {
            Log.println(level.priority, TAG, event);
        }
    }
}
