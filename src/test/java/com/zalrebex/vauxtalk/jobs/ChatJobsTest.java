package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.host.Device;
import com.zalrebex.host.Phone;
import com.zalrebex.host.Server;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.util.SmileyList;
import com.zalrebex.vauxtalk.voice.VoiceMessageManager;
import com.zalrebex.vauxtalk.voice.impl.VoiceMessageManagerImpl.PlaybackState;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chat jobs as the owner meets them: a second phone (bob) writes, the owner opens the chat
 * from the Messages tab of home and answers with text, smileys, stickers and voice.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private final String me = Owner.number();
    private Device device;

    /** The app's process ends with each test: the next one starts it afresh. */
    @After
    public void quit() {
        if (device != null) device.quit();
    }

    /** Signed in at home, each of these phones has written a text; the Messages tab is shown. */
    private Device home(Phone... from) throws Exception {
        for (Phone p : from) p.send(me, "hello from " + p.number);
        assertTrue(String.valueOf(device.current()), device.until(() -> device.current() instanceof HomeActivity));
        device.tap("android:icon"); // the first tab: Messages
        assertTrue(device.until(() -> device.find("last_message") != null));
        return device;
    }

    /** Opens the first chat of the list, as the owner taps it; a first opening may offer sticker downloads: later. */
    private void openChat() {
        device.tap("last_message");
        assertTrue(device.until(() -> device.current() instanceof ConversationActivity && device.find("incoming_message") != null));
        if (device.find("android:button1") != null) device.tap("android:button1");
    }

    /** What reached that phone (an event of this code), while the app runs on. */
    private String[] got(Phone p, int code) {
        String[][] e = new String[1][];
        assertTrue(p.number + " got no " + code, device.until(() -> (e[0] = p.take(code)) != null));
        return e[0];
    }

    private static String msgId(String[] event) {
        return event[2].replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1");
    }

    private static String msg(String[] event) {
        return event[2].replaceAll(".*\"msg\":\"([^\"]*)\".*", "$1");
    }

    private String subtitle() {
        return String.valueOf(((Toolbar) device.current().findViewById(R.id.toolbar)).getSubtitle());
    }

    private static VoiceMessageManager voice() {
        return ((NotificationController) NotificationController.getInstance2()).getDataProvider();
    }

    @Test
    public void chatsAreListedSearchedOpenedAndDeleted() throws Exception {
        device = Owner.signedIn(me, "secret");
        Phone bob = device.phone(Owner.number()), carol = device.phone(Owner.number());
        home(bob);
        carol.send(me, "see you at noon");
        assertTrue(device.until(() -> device.texts().contains("see you at noon")));
        assertTrue(device.texts().contains("+" + bob.number) && device.texts().contains("+" + carol.number));

        // a word of a message finds it; the found message opens its chat
        device.tap("search").type("search_src_text", "noon");
        assertTrue(device.until(() -> device.texts().contains("section_name: Messages")));
        assertTrue(!device.texts().contains("hello from"));
        openChat();
        assertEquals("+" + carol.number, String.valueOf(((Toolbar) device.current().findViewById(R.id.toolbar)).getTitle()));
        assertTrue(device.texts().contains("incoming_message: see you at noon"));

        // back on the list, a long press deletes carol's chat (the newest, on top)
        device.back();
        assertTrue(device.until(() -> device.current() instanceof HomeActivity));
        device.longTap("display_name");
        assertTrue(device.texts().contains("message: Delete this conversation?"));
        assertTrue(device.current() instanceof HomeActivity);
        device.tap("android:button1");
        assertTrue(device.until(() -> !device.texts().contains("+" + carol.number)));
        assertTrue(device.texts().contains("+" + bob.number));
        assertNull(ServiceEngine.getInstance().getChatService().getConversation(carol.number + "@msg.chat.example"));
    }

    @Test
    public void textsGoBothWaysWithReceiptsTypingAndPresence() throws Exception {
        device = Owner.signedIn(me, "secret");
        Phone bob = device.phone(Owner.number());
        home(bob);
        openChat();
        // bob is online, and hears that his message was seen
        boolean on = device.until(() -> subtitle().equals(device.app.getString(R.string.online)));
        assertTrue(subtitle(), on);
        assertTrue(device.texts().contains("incoming_message: hello from " + bob.number));
        assertEquals("ZLMessage_SEEN", got(bob, 310)[1]);

        device.type("messageInput", "hi bob").tap("sendButton");
        String[] got = got(bob, 301);
        assertEquals("hi bob", msg(got));
        assertTrue(device.texts().contains("outgoing_message: hi bob"));
        assertEquals("", ((TextView) device.view("messageInput")).getText().toString());
        // delivered, then seen: the row shows the seen mark
        bob.read(msgId(got));
        assertTrue(device.until(() -> ServiceEngine.getInstance().getChatService().getMessageById(msgId(got)).isSeen()));
        TextView date = (TextView) device.view("message_outgoing_date");
        assertTrue(device.until(() -> shadowOf(date.getCompoundDrawables()[2]).getCreatedFromResId() == R.drawable.status_seen));

        // bob types: the typing mark shows until his message comes
        bob.typing(me, true);
        assertTrue(device.until(() -> device.find("incrementing_box_animation") != null));
        bob.send(me, "fine");
        assertTrue(device.until(() -> device.texts().contains("incoming_message: fine")));
        assertNull(device.find("incrementing_box_animation"));

        // bob goes offline: the chat opened again tells when he was last seen
        bob.signOut();
        device.back();
        assertTrue(device.until(() -> device.current() instanceof HomeActivity));
        device.tap("last_message");
        assertTrue(device.until(() -> subtitle().startsWith(device.app.getString(R.string.last_online_today))));
    }

    @Test
    public void smileysArePickedSentAndShownAsPictures() throws Exception {
        device = Owner.signedIn(me, "secret");
        Phone bob = device.phone(Owner.number());
        bob.send(me, "hello :)");
        home();
        openChat();
        TextView in = (TextView) device.view("incoming_message");
        assertTrue(device.until(() -> in.getText() instanceof Spanned && ((Spanned) in.getText()).getSpans(0, in.length(), ImageSpan.class).length > 0));

        // the panel holds the smileys and the recent stickers
        device.tap("emotions_button");
        assertTrue(device.until(() -> device.find("smile_image_view") != null));
        assertEquals(2, ((ViewPager) device.view("pager")).getAdapter().getCount());
        device.tap("smile_image_view").tap("sendButton");
        String code = new SmileyList().getSmileys().get(0).getLabel();
        assertEquals(code, msg(got(bob, 301)));
        assertTrue(device.until(() -> device.find("outgoing_message") != null));
        TextView out = (TextView) device.view("outgoing_message");
        assertTrue(device.until(() -> out.getText() instanceof Spanned && ((Spanned) out.getText()).getSpans(0, out.length(), ImageSpan.class).length > 0));
    }

    @Test
    public void voiceMessagesAreRecordedSentAndPlayed() throws Exception {
        device = Owner.signedIn(me, "secret");
        Phone bob = device.phone(Owner.number());
        home(bob);
        openChat();
        device.tap("send_voice");
        assertTrue(device.until(() -> device.find("record_btn") != null && device.find("record_btn").getWidth() > 0));
        device.touch("record_btn", MotionEvent.ACTION_DOWN);
        // the microphone's part: the recorder fills the file it was given
        MediaRecorder recorder = voice().getRecorder();
        byte[] sound = new byte[4000];
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), sound);
        device.waitMs(1200).touch("record_btn", MotionEvent.ACTION_UP);
        String[] got = got(bob, 301);
        assertTrue(got[2].contains("\"msgType\":\"VOICE\""));
        assertArrayEquals(sound, bob.download(me, msgId(got)));

        // back closes the recorder, the chat stays; the sent message plays
        device.back();
        assertTrue(device.current() instanceof ConversationActivity);
        device.tap("outgoing_voice_play_button");
        assertEquals(PlaybackState.IN_PLAY, voice().getPlaybackState());
        assertEquals(msgId(got), voice().getPlaybackPath());

        // bob's voice message comes down and plays
        String id = bob.sendFile(me, "VOICE", "2", new byte[3000]);
        assertTrue(device.until(() -> device.texts().contains("incoming_voice_duration: 0:02")));
        device.tap("voice_play_button"); // it comes down first, then plays
        assertTrue(device.until(() -> voice().getPlaybackState() == PlaybackState.IN_PLAY));
        assertEquals(id, voice().getPlaybackPath());
    }

    @Test
    public void theDefaultStickerPackDownloadsAndItsStickersAreSent() throws Exception {
        device = Owner.signedIn(me, "secret");
        // the server keeps the default pack (key 1000) for this screen density: one sticker in one box
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("name.txt"));
            z.write("Default".getBytes());
            z.putNextEntry(new ZipEntry("1000_1000.png"));
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, z);
            z.putNextEntry(new ZipEntry("boxes/box.txt"));
            z.write("{\"box.txt\":[{\"name\":\"1000_1000\",\"startX\":0,\"startY\":0,\"xCount\":1,\"yCount\":1}]}".getBytes());
        }
        String dir = "1000" + ImageUtils.getDensityFolder(device.app);
        Server.get().objects.put("example-stickers-bucket/android/" + dir + "/1000.zip", zip.toByteArray());
        Phone bob = device.phone(Owner.number());
        home(bob);

        // the first chat offers the missing pack: retry downloads it, and the panel gets its tab
        device.tap("last_message");
        assertTrue(device.until(() -> device.find("android:button2") != null));
        device.tap("android:button2");
        ViewPager pager = (ViewPager) device.current().findViewById(R.id.pager);
        assertTrue(device.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3));
        device.tap("emotions_button");
        assertTrue(device.until(() -> device.find("smile_image_view") != null));
        pager.setCurrentItem(2); // a swipe to the pack
        assertTrue(device.until(() -> device.find("sticker_frame_layout") != null));
        ((ViewGroup) device.view("sticker_frame_layout")).getChildAt(0).performClick();
        String[] got = got(bob, 301);
        assertTrue(got[2].contains("\"msgType\":\"STICKER\"") && got[2].contains("\"msgInfo\":\"1000_1000\""));
        assertTrue(device.until(() -> device.find("message_outgoing_date") != null));
    }
}
