package com.zalrebex.host;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.gallery.GalleryMainActivity;
import com.zalrebex.vauxtalk.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivity;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivitySingle;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.sms.ChatSubActivity;
import com.zalrebex.vauxtalk.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiNativeService;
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
            Field engine = ServiceEngine.class.getDeclaredField("instance");
            engine.setAccessible(true);
            // the earlier process ends: its engine stops, so that its threads reach no later test
            ServiceEngine earlier = (ServiceEngine) engine.get(null);
            if (earlier != null) earlier.stop();
            engine.set(null, null);
            // so are the screens, the service and the databases an earlier test left open, which the app keeps in statics
            for (Field open : new Field[]{HomeActivity.class.getDeclaredField("sInstance"), CallingFragmentActivity.class.getDeclaredField("sInstance"),
                    ConversationActivity.class.getDeclaredField("sInstance"), BaseFragmentActivity.class.getDeclaredField("sInstance"),
                    BaseFragmentActivitySingle.class.getDeclaredField("sInstance"), ChatSubActivity.class.getDeclaredField("sInstance"),
                    GalleryMainActivity.class.getDeclaredField("sInstance"), ZangiImagesGalleryFragmentActivity.class.getDeclaredField("sInstance"),
                    ApplicationGalleryBrowser.class.getDeclaredField("sInstance"), ContactAvatarLoader.class.getDeclaredField("instance"),
                    ZangiNativeService.class.getDeclaredField("running"), MainZangiActivity.class.getDeclaredField("firstLogin"),
                    MainZangiActivity.class.getDeclaredField("actionHandled"), AppDatabaseHelper.class.getDeclaredField("instance"),
                    AccountDatabaseHelper.class.getDeclaredField("instance")}) {
                open.setAccessible(true);
                open.set(null, open.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
