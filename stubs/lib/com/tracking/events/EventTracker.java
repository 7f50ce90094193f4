// Stand-in for the event-tracking library com.tracking.events, which no registry serves: events
// go to android.util.Log, nowhere else.
package com.tracking.events;

import android.util.Log;

public final class EventTracker {
    private EventTracker() {
    }

    public static void log(String event, EventLevel level) {
        Log.println(level.priority, "EventTracker", event);
    }
}
