// Stand-in for the levels of the event-tracking library com.tracking.events, which no registry serves.
package com.tracking.events;

import android.util.Log;

public enum EventLevel {
    Info(Log.INFO);

    final int priority;

    EventLevel(int priority) {
        this.priority = priority;
    }
}
