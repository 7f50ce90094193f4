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
    private static final String[] SINGLETONS = {
            "com.zalrebex.zangi.core.db.AppDatabaseHelper#instance", "com.zalrebex.zangi.core.db.AccountDatabaseHelper#instance",
            "com.zalrebex.zangi.core.util.ActivityLifecycleTracker#instance", "com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader#instance",
            "com.zalrebex.vauxtalk.screens.HomeActivity#sInstance", "com.zalrebex.vauxtalk.screens.ConversationActivity#sInstance",
            "com.zalrebex.vauxtalk.screens.BaseFragmentActivity#sInstance", "com.zalrebex.vauxtalk.screens.BaseFragmentActivitySingle#sInstance",
            "com.zalrebex.vauxtalk.screens.CallingFragmentActivity#sInstance", "com.zalrebex.vauxtalk.screens.sms.ChatSubActivity#sInstance",
            "com.zalrebex.vauxtalk.mediabrowser.ApplicationGalleryBrowser#sInstance", "com.zalrebex.vauxtalk.WakeUpActivity#sInstance",
            "com.zalrebex.vauxtalk.gallery.GalleryMainActivity#sInstance", "com.zalrebex.vauxtalk.screens.sms.gallery.ZangiImagesGalleryFragmentActivity#sInstance",
            "com.zalrebex.vauxtalk.MainZangiActivity#firstLogin", "com.zalrebex.vauxtalk.MainZangiActivity#actionHandled",
            "com.zalrebex.zangi.ZangiNativeService#running", "com.zalrebex.zangi.core.audio.ContactsManager#registered", "com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil#transferDBBase",
            "com.zalrebex.vauxtalk.screens.phone.IncomingCallScreen#incomingActive"};

    @Override
    public void onSetupApplicationState() {
        try {
            Field engine = ServiceEngine.class.getDeclaredField("instance");
            engine.setAccessible(true);
            // the earlier process ends: its engine stops, so that its threads reach no later test
            ServiceEngine earlier = (ServiceEngine) engine.get(null);
            if (earlier != null) earlier.stop();
            // and the work its background tasks still did ends with it (it would open the earlier databases anew)
            java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
            for (long end = System.currentTimeMillis() + 5000; tasks.getActiveCount() > 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
            engine.set(null, null);
            // nor its databases, helpers and screens, which an earlier test's process left open
            for (String f : SINGLETONS) {
                Field single = Class.forName(f.substring(0, f.indexOf('#'))).getDeclaredField(f.substring(f.indexOf('#') + 1));
                single.setAccessible(true);
                if (single.getType() == boolean.class) single.setBoolean(null, false);
                else single.set(null, null);
            }
            com.zalrebex.vauxtalk.MainZangiActivity.setArguments(new android.os.Bundle()); // the screens' shared state, such as the home tab
            // the dialogs an earlier test left shown, which the app keeps to dismiss them later
            Field dialogs = Class.forName("com.zalrebex.vauxtalk.util.DialogUtils").getDeclaredField("shown");
            dialogs.setAccessible(true);
            ((java.util.List<?>) dialogs.get(null)).clear();
            // the calls an earlier test left open, which would make the app answer a new one busy
            Field sessions = Class.forName("com.zalrebex.zangi.core.signal.AvSession").getDeclaredField("sessions");
            sessions.setAccessible(true);
            Field map = sessions.getType().getDeclaredField("map");
            map.setAccessible(true);
            Object open = sessions.get(null);
            synchronized (open) {
                ((java.util.Map<?, ?>) map.get(open)).clear();
            }
            // the S3 sdk's transfer listeners by transfer id, whose numbering starts anew with the database
            Field listeners = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater").getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.Map<?, ?>) listeners.get(null)).clear();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
