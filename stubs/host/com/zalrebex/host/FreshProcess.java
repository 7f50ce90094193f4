package com.zalrebex.host;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.db.AccountDatabaseHelper;
import com.zalrebex.zangi.core.db.AppDatabaseHelper;

import java.lang.reflect.Field;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Part of the host, not a stand-in: every Robolectric test (and the runner) starts the app as a
 * fresh process does. The tests of a sandbox share its static state, and the app keeps its engine
 * in one (ServiceEngine.instance, which NotificationController.getInstance2 hands out while set),
 * so a test would otherwise get the engine that an earlier test started, under an earlier
 * Application. Runs before each test's Application is made. Registered in
 * src/test/resources/META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            // the engine, and the databases' helpers, which hold the files of an earlier Application
            for (Class<?> c : new Class<?>[]{ServiceEngine.class, AppDatabaseHelper.class, AccountDatabaseHelper.class}) {
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
