// Stand-in for the Google Analytics Tracker (obfuscated member names as the app calls them),
// which no registry serves: hits are logged through android.util.Log, never sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String name;
    private String screenName;

    Tracker(String name) {
        this.name = name;
    }

    /** Sets the screen name that the following hits carry. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit built by a builder such as {@link d.a_2}. */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", name + " screen=" + screenName + " " + hit);
    }
}
