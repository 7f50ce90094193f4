package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.zalrebex.host.Device;
import com.zalrebex.host.Phone;
import com.zalrebex.host.ShadowZangiWrapper;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.zangi.ServiceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 32-33: notifications and their taps; the native service kept connected in the background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final String me = Owner.number();

    /** The owner's phone, signed in, at home and connected. */
    private Device home() {
        Device device = Owner.signedIn(me, "secret");
        assertTrue(device.until(() -> device.current() instanceof HomeActivity && ShadowZangiWrapper.phone() != null));
        return device;
    }

    /** The shown notification with this text (title, text or ticker), or null. */
    private static Notification posted(Device device, String text) {
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            for (CharSequence s : new CharSequence[]{n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT), n.tickerText})
                if (s != null && s.toString().contains(text)) return n;
        return null;
    }

    /** Waits for the notification and taps it: the system sends its content intent. */
    private static void tap(Device device, String text) throws PendingIntent.CanceledException {
        assertTrue("no notification " + text, device.until(() -> posted(device, text) != null));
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
        assertEquals(bob.number + "@msg.chat.example", ServiceEngine.getInstance().getMessagingService().getCurrentConversation().getJid());
    }

    @Test
    public void aRingingCallIsNotifiedAndWhenGivenUpOnNotifiedAsMissed() throws Exception {
        Device device = home();
        // the owner looks at the chats tab
        ((TabLayout) device.view("tab_layout")).getTabAt(0).select();
        Phone bob = device.phone(Owner.number());
        bob.call(me);
        assertTrue(device.until(() -> device.current() instanceof CallingFragmentActivity));
        tap(device, "Incoming call");
        assertTrue(device.current() instanceof CallingFragmentActivity);
        bob.hangUp();
        assertTrue(device.until(() -> device.current() instanceof HomeActivity));
        assertTrue(device.until(() -> posted(device, "Missed call") != null));
        assertEquals("+" + bob.number, posted(device, "Missed call").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tap(device, "Missed call");
        // the recents tab
        assertTrue(device.until(() -> ((ViewPager) device.view("pager")).getCurrentItem() == 1));
    }
}
