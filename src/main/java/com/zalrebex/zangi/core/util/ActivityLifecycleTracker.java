/*
 * Tracks whether any activity of the application is visible by counting started minus stopped
 * activities. Registered listeners are notified only on the transitions between zero and one. A
 * single instance is registered with the Application by the first install or getInstance call, and
 * listeners can be added at any time.
 */
package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = ActivityLifecycleTracker.class.getName();
    /**
     * Copy-on-write lets a listener be added while a notification loop is iterating.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
    private static ActivityLifecycleTracker instance = null;

    /**
     * Started minus stopped activities. Moving from A to B normally starts B (count 2) before
     * stopping A (count 1), so switching screens inside the app never reaches zero.
     */
    private int foregroundCount = 0;

    public static ActivityLifecycleTracker install(Application application) {
        if (null == instance) {
            instance = new ActivityLifecycleTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    /**
     * Installs the tracker if install has not run yet, so the first caller of either method
     * registers the callbacks.
     */
    public static ActivityLifecycleTracker getInstance(Application application) {
        if (null == instance) {
            install(application);
        }
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++foregroundCount;
        if (foregroundCount == 1) {
            for (ForegroundListener listener : listeners) {
                // Each listener runs in its own try, so one listener that throws does not stop the
                // rest from being notified.
                try {
                    listener.onForeground();
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }
            Log.i(TAG, "became foreground");
        } else {
            Log.i(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        --foregroundCount;
        if (foregroundCount == 0) {
            for (ForegroundListener listener : listeners) {
                try {
                    listener.onBackground();
                } catch (Exception e) {
                    Log.e(TAG, "Listener threw exception!", e);
                }
            }
            Log.i(TAG, "became background");
        } else {
            Log.i(TAG, "still foreground");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public interface ForegroundListener {

        void onForeground();

        void onBackground();
    }

}
