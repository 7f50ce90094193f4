package com.zalrebex.host;

import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.zangi.ServiceEngine;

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
            Field engine = ServiceEngine.class.getDeclaredField("instance");
            engine.setAccessible(true);
            engine.set(null, null);
            // the launcher hands over to a home screen still standing from an earlier test
            HomeActivity.sInstance = null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
