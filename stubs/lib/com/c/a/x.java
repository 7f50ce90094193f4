// Stand-in for the log levels of the crash reporter SDK (obfuscated com.c.a), which no registry serves.
package com.c.a;

import android.util.Log;

public enum x {
    Info(Log.INFO);

    final int priority;

    x(int priority) {
        this.priority = priority;
    }
}
