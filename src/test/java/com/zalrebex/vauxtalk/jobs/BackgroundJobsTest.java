/*
 * Robolectric tests of what runs while the owner is not using the screens: notifications for
 * messages and calls and what their taps open, and reconnection after the server drops the
 * engine's link, whether triggered by a push, by the keep-alive alarm, by a network change or
 * after boot. ShadowZangiWrapper.phone() is the engine's current link, and a new Phone object
 * there means the engine has reconnected. Other users are Phones from device.phone. The
 * ServiceEngine singleton is stopped after each test so no engine work carries over.
 */
package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.zalrebex.host.Device;
import com.zalrebex.host.Phone;
import com.zalrebex.host.Server;
import com.zalrebex.host.ShadowZangiWrapper;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.model.account.AccountSettings;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.PreferenceKeys;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 32-33: notifications and their taps; the native service kept connected in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own number from
     * Owner.number().
     */
    private final String me = Owner.number();

    @After
    public void stopEngine() {
        // the app's engine threads would outlive the test and reach the next one through the engine stand-in
        ServiceEngine.getInstance().stop();
    }

    /** The owner's phone, signed in, at home and connected. */
    private Device home() {
        Device device = Owner.signedIn(me, "secret");
        // Waits for the home screen and for the engine's link together.
        assertTrue(device.until(() -> device.current() instanceof HomeActivity && ShadowZangiWrapper.phone() != null));
        return device;
    }

    /** The shown notification with this text (title, text or ticker), or null. */
    private static Notification posted(Device device, String text) {
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Scans every shown notification, checking title, text and ticker, and returns the first
        // match; null fields are skipped.
        for (Notification n : shadowOf(nm).getAllNotifications())
            for (CharSequence s : new CharSequence[]{n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT), n.tickerText})
                if (s != null && s.toString().contains(text)) return n;
        return null;
    }

    /** Waits for the notification and taps it: the system sends its content intent. */
    private static void tap(Device device, String text) throws PendingIntent.CanceledException {
        assertTrue("no notification " + text, device.until(() -> posted(device, text) != null));
        // Sends the content intent as the system does on a tap, then idles the device so that the
        // started screen can appear.
        posted(device, text).contentIntent.send();
        device.idle();
    }

    private static boolean sees(Device device, String text) {
        return device.until(() -> device.current() != null && device.texts().contains(text));
    }

    @Test
    public void aNewMessageIsNotifiedAndItsTapOpensTheConversation() throws Exception {
        Device device = home();
        Phone bob = device.phone(Owner.number());
        bob.send(me, "hello from bob");
        tap(device, "hello from bob");
        assertTrue(device.until(() -> device.current() instanceof ConversationActivity));
        // The open conversation is addressed by the sender's number at the chat domain.
        assertEquals(bob.number + "@msg.chat.example", ServiceEngine.getInstance().getMessagingService().getCurrentConversation().getJid());
        assertTrue(sees(device, "hello from bob"));
    }

    @Test
    public void aRingingCallIsNotifiedAndWhenGivenUpOnNotifiedAsMissed() throws Exception {
        Device device = home();
        // the owner looks at the chats tab
        ((TabLayout) device.view("tab_layout")).getTabAt(0).select();
        Phone bob = device.phone(Owner.number());
        bob.call(me);
        // The ringing call opens the calling screen before its notification is tapped.
        assertTrue(device.until(() -> device.current() instanceof CallingFragmentActivity));
        tap(device, "Incoming call");
        assertTrue(device.current() instanceof CallingFragmentActivity);
        bob.hangUp();
        assertTrue(device.until(() -> device.current() instanceof HomeActivity));
        assertTrue(device.until(() -> posted(device, "Missed call") != null));
        // The missed-call text is the caller's number with a leading +.
        assertEquals("+" + bob.number, posted(device, "Missed call").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(device, "Missed call");
        // the recents tab
        assertTrue(device.until(() -> ((ViewPager) device.view("pager")).getCurrentItem() == 1));
    }

    /** The server loses the app's link while the app does not hear of it (a dead connection). */
    private static Phone dropLink() {
        Phone link = ShadowZangiWrapper.phone();
        // The link is signed out on the server's side only; the old Phone is returned so that
        // reconnected can tell a new link from it.
        link.signOut();
        return link;
    }

    private static boolean reconnected(Device device, Phone old) {
        // Needs a different Phone, not just any link, so an unchanged dead link does not count.
        return device.until(() -> ShadowZangiWrapper.phone() != null && ShadowZangiWrapper.phone() != old);
    }

    private static ShadowAlarmManager alarms(Device device) {
        return shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void aPushWakesTheAppWhoseLinkIsLostAndTheWaitingMessageArrives() throws Exception {
        Device device = home();
        ConfigurationService config = ServiceEngine.getInstance().getConfigService();
        // Waits for the push registration id to be saved, since the push below must carry it as
        // its token.
        assertTrue(device.until(() -> config.getString(PreferenceKeys.REGISTRATION_ID, null) != null));
        Phone link = dropLink();
        // Sent while the link is down, so the message waits for the app to reconnect.
        device.phone(Owner.number()).send(me, "are you there");
        // GCM delivers the server's push to the app's listener
        device.app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(device.app.getPackageName())
                .putExtra("from", "push").putExtra("token", config.getString(PreferenceKeys.REGISTRATION_ID, null)).putExtra("status_zangi", "Message"));
        device.idle();
        assertTrue(reconnected(device, link));
        assertTrue(device.until(() -> posted(device, "are you there") != null));
    }

    @Test
    public void theKeepAliveAlarmFindsALostLinkAndReconnects() throws Exception {
        Device device = home();
        Phone link = dropLink();
        // the repeating alarm goes off (the system sends its intent) until the app has found out
        boolean back = false;
        // Fires the next scheduled alarm up to three times, stopping once a new link appears.
        for (int tries = 0; tries < 3 && !back; tries++) {
            // A one-element array lets the lambda store the alarm it found, since a lambda can
            // only read effectively final locals.
            ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
            assertTrue(device.until(() -> (alarm[0] = alarms(device).getNextScheduledAlarm()) != null));
            alarm[0].operation.send();
            device.idle();
            back = reconnected(device, link);
        }
        assertTrue(back);
    }

    @Test
    public void afterBootTheServiceStartsWithItsKeepAliveAlarm() {
        // the phone of a user who signed in before is switched on
        Server.get().user(me, "secret");
        AccountSettings account = new AccountSettings();
        account.setUserId(me);
        account.setPassword("secret");
        ServiceEngine.getInstance().getRegistrationService().saveIdentity(account, me, "374", "Armenia", true);
        Device device = new Device();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(device.until(ZangiNativeService::isRunning));
        assertNotNull(alarms(device).getNextScheduledAlarm());
    }

    @Test
    public void aNetworkChangeMakesTheAppReconnectAndNudgesPush() {
        Device device = home();
        Phone link = ShadowZangiWrapper.phone();
        // the phone moves to another network
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Picks the other network type than the current one, so the app sees a real change.
        int type = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(reconnected(device, link));
        // After a network change the app sends the heartbeat broadcast that nudges push.
        assertTrue(device.until(() -> sent(device, "com.google.android.intent.action.GTALK_HEARTBEAT")));
    }

    /** Whether the app sent a broadcast of this action (its threads add to the list meanwhile). */
    private static boolean sent(Device device, String action) {
        try {
            // The list is copied before it is searched; if an app thread adds to it during the
            // copy, the ConcurrentModificationException is caught and false lets until look again.
            for (Intent i : new ArrayList<>(shadowOf(device.app).getBroadcastIntents())) if (action.equals(i.getAction())) return true;
        } catch (ConcurrentModificationException e) {
            // looked at again on the next step
        }
        return false;
    }
}
