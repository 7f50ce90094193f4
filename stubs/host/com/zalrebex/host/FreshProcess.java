package com.zalrebex.host;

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
            // the screens an earlier test left open, which the launcher and others read (a fresh process has none)
            for (String screen : new String[]{"screens.HomeActivity", "screens.CallingFragmentActivity", "screens.ConversationActivity",
                    "screens.BaseFragmentActivity", "screens.BaseFragmentActivitySingle", "WakeUpActivity"})
                Class.forName("com.zalrebex.vauxtalk." + screen).getField("sInstance").set(null, null);
            com.zalrebex.vauxtalk.MainZangiActivity.setArguments(new android.os.Bundle()); // the screens' shared state, such as the home tab
            // the database helper of an earlier test's user and files, and the contacts observer it registered
            Field db = Class.forName("com.zalrebex.zangi.core.db.AppDatabaseHelper").getDeclaredField("instance");
            db.setAccessible(true);
            db.set(null, null);
            Field observed = Class.forName("com.zalrebex.zangi.core.audio.ContactsManager").getDeclaredField("registered");
            observed.setAccessible(true);
            observed.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
