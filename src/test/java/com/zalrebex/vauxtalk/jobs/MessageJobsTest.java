/*
 * Checks copying, forwarding and deleting a chat message on a simulated device with other phones.
 * It also checks choosing a chat background that the app downloads from objects stored on the
 * server, and answering in the quick chat a message that arrives while another app is in front.
 * The tests reuse openChat, item and jpeg from MediaJobsTest, and select puts one message into
 * selection mode before each message action.
 */
package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import com.zalrebex.host.Device;
import com.zalrebex.host.Phone;
import com.zalrebex.host.Server;
import com.zalrebex.zangi.ServiceEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the owner does with the messages of a chat, and the chat's own settings. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /** A long press on the message bubble: the chat's message selection menu. */
    private static void select(Device device, String bubble) {
        // A long press starts selection mode, and the counter showing 1 proves that only this
        // bubble is selected.
        device.view(bubble).performLongClick();
        device.idle();
        assertEquals("1", ((TextView) device.view("count_of_selected_tv")).getText().toString());
    }

    @Test
    public void aMessageIsCopiedForwardedToAnotherChatAndDeleted() throws Exception {
        String me = Owner.number();
        Device device = Owner.signedIn(me, "secret");
        Phone carol = device.phone(Owner.number()), bob = device.phone(Owner.number());
        // Carol's message gives the owner a second chat to forward into.
        carol.send(me, "hello");
        String id = bob.send(me, "meet at six");
        MediaJobsTest.openChat(device, bob);

        select(device, "incoming_message_layout");
        device.tap("copy_message");
        ClipboardManager clip = (ClipboardManager) device.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied message text must be the clipboard's first item.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains("meet at six"));

        select(device, "incoming_message_layout");
        device.tap("forward_message");
        assertTrue(device.until(() -> device.shown("+" + carol.number) != null));
        device.tapText("+" + carol.number);
        String[][] got = new String[1][];
        // Waits for Carol to receive a message that holds the forwarded text.
        assertTrue(device.until(() -> (got[0] = carol.take(301)) != null && got[0][2].contains("meet at six")));

        // the forward opens the chat it went to, where the owner deletes it again
        String chat = carol.number + "@msg.chat.example";
        // Carol's chat now holds her hello and the forwarded copy.
        assertEquals(2, ServiceEngine.getInstance().getStorageService().getMessages(chat, 50, 0).size());
        select(device, "outgoing_message_layout");
        device.tap("clear_message");
        assertEquals(1, ServiceEngine.getInstance().getStorageService().getMessages(chat, 50, 0).size());
        // Deleting the forwarded copy leaves Bob's original message, looked up by its id, in
        // storage.
        assertTrue(ServiceEngine.getInstance().getStorageService().getMessageById(id) != null);
    }

    private static byte[] zip(String name, byte[] data) throws Exception {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        // Closing the zip stream through try-with-resources writes the archive's end records, so
        // toByteArray returns a complete zip.
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(o)) {
            z.putNextEntry(new java.util.zip.ZipEntry(name));
            z.write(data);
        }
        return o.toByteArray();
    }

    @Test
    public void aChatBackgroundIsDownloadedFromTheServerAndChosenInTheChatSettings() throws Exception {
        // the backgrounds the operator keeps on the server: a version, thumbnails, the pictures of each density
        String bucket = "whitel/examplebrand/examplebrandbackgrounds/android/", density = com.zalrebex.zangi.core.util.ImageUtils.getDensityFolderName();
        // The background version and two single-entry archives, thumbnails at 90x160 and full
        // pictures at 360x640 under this device's density folder, are what the app downloads.
        Server.get().objects.put(bucket + "settings", "2".getBytes("UTF-8"));
        Server.get().objects.put(bucket + "thumbnails/thumbnails.zip", zip("sky.jpg", MediaJobsTest.jpeg(90, 160)));
        Server.get().objects.put(bucket + density + "/" + density + ".zip", zip("sky.jpg", MediaJobsTest.jpeg(360, 640)));
        String me = Owner.number();
        Device device = Owner.signedIn(me, "secret");
        Phone bob = device.phone(Owner.number());
        bob.send(me, "hi");
        MediaJobsTest.openChat(device, bob);
        // Tapping the toolbar opens the chat settings, where background_layout leads to the
        // background grid.
        device.tap("toolbar");
        device.tap("background_layout");
        MediaJobsTest.item(device, "choose_background_grid_view", 0);
        // Choosing the first picture stores its file name as the default background setting.
        assertEquals("sky.jpg", ServiceEngine.getInstance().getStorageService().getSetting("DEFAULT_BACKGROUND_PATH", null));
        device.back();
        assertTrue(device.current() instanceof com.zalrebex.vauxtalk.screens.ConversationActivity);
        // The wait gives the chat time to load the chosen background before the image view is
        // checked.
        device.waitMs(500);
        assertTrue(((android.widget.ImageView) device.view("background_image")).getDrawable() != null);
    }

    @Test
    public void aMessageThatComesWhileAnotherAppIsInFrontIsAnsweredInTheQuickChat() throws Exception {
        String me = Owner.number();
        Device device = Owner.signedIn(me, "secret");
        // the owner has gone to the launcher: another app's task is in front
        android.app.ActivityManager.RunningTaskInfo launcher = new android.app.ActivityManager.RunningTaskInfo();
        // A launcher task on top tells the app that another app is in front.
        launcher.baseActivity = launcher.topActivity = new android.content.ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        org.robolectric.Shadows.shadowOf((android.app.ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(launcher));
        Phone bob = device.phone(Owner.number());
        bob.send(me, "are you free?");
        // A message that arrives while the app is in the background opens the quick chat screen.
        assertTrue(device.until(() -> device.current() instanceof com.zalrebex.vauxtalk.screens.sms.QuickChatActivity));
        // the message's notification is up too
        android.app.NotificationManager notifications = (android.app.NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The quick chat does not take the place of the notification: at least one notification
        // must be posted.
        assertTrue(!org.robolectric.Shadows.shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(device.texts().contains("are you free?"));
        device.type("messageInput", "yes, call me");
        device.tap("send_button");
        String[][] got = new String[1][];
        assertTrue(device.until(() -> (got[0] = bob.take(301)) != null));
        // Bob must receive the reply typed into the quick chat.
        assertTrue(got[0][2].contains("yes, call me"));
    }
}
