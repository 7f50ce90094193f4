/*
 * Sets up the Android application: it installs NotificationController as the service engine and
 * hands out Google Analytics trackers. Trackers are created on first request and cached, one per
 * TrackerType. onCreate runs extra setup calls before the base class starts. On low memory, an
 * app-specific broadcast is sent after the base handling.
 */
package com.zalrebex.vauxtalk;

import android.content.Intent;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;
import com.c.a.v;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class ZangiMainApplication extends ZangiApplication {

	private static final String TAG=ZangiMainApplication.class.getCanonicalName();
	/**
	 * Cache filled lazily by getTracker; access is guarded by that synchronized method.
	 */
	private Map<TrackerType, Tracker> mTrackers = new HashMap<TrackerType, Tracker>();
    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
    private static final int MINT_LOG_LINES_COUNT = 1000;

	public enum TrackerType {
		APP_TRACKER,
		GLOBAL_TRACKER,
	}

	public ZangiMainApplication() {
    	Logger.i(TAG, "AppMainApplication");
    }
	
	/**
	 * APP_TRACKER is configured from app_tracker.xml and every other type from global_tracker.xml.
	 * Each is created at most once.
	 */
	public synchronized Tracker getTracker(TrackerType trackerType) {
		if (!mTrackers.containsKey(trackerType)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if (trackerType == TrackerType.APP_TRACKER) {
				t = analytics.newTracker(R.xml.app_tracker);
			} else {
				t = analytics.newTracker(R.xml.global_tracker);
			}
			mTrackers.put(trackerType, t);

		}
		return mTrackers.get(trackerType);
	}
	@Override
	public void onCreate() {
        try {
            // Loads and initializes AsyncTask on the thread running onCreate. Any failure is
            // ignored.
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {
        }
        v.a(this, MINT_API_KEY);
        v.a(true);

        v.a(MINT_LOG_LINES_COUNT);

        // The base class startup runs only after the calls above.
        super.onCreate();
    }

	/**
	 * The app's engine is the NotificationController singleton.
	 */
	@Override
	protected ServiceEngine createEngine() {
		return NotificationController.getInstance2();
	}
  
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The broadcast goes out after the base low-memory handling.
		Intent lowMemory=new Intent("com.zalrebex.vauxtalk.APPLICATION_LOW_MEMORY");
	    sendBroadcast(lowMemory);
        Logger.e(TAG, "!!!!!!!!!!!!!!!!!!!!!!APPLICATION_LOW_MEMORY!!!!!!!!!!!!!!!!!!!!!!");
	}
	
}
