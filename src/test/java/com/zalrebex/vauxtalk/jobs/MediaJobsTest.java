/*
 * Drives the app on a simulated device against a second phone to check picking, sending and
 * receiving photos, video, documents, audio and locations, and browsing a peer's shared media. A
 * fake media store provider answers the app's media queries from rows that the tests add. Its rows
 * are static, so signIn clears them and registers the provider again before each test. A test
 * reaches a chat through a peer message and openChat, picks an attachment kind with attach and
 * item, then checks what the peer got through received, or what the app stored or opened.
 */
package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.zalrebex.host.Device;
import com.zalrebex.host.Phone;
import com.zalrebex.host.Server;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.vauxtalk.screens.SharedMediaFragmentActivity;
import com.zalrebex.vauxtalk.screens.sms.ScreenMap;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pictures, files, locations and the shared media of a chat, between the app and a second phone. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    /** The phone's media store (the OS's provider): rows of a table, as column name and value pairs. */
    public static class Media extends ContentProvider {
        /**
         * Shared by every test because it is static; each entry is the table Uri followed by the
         * flat list of alternating column names and values.
         */
        static final List<Object[]> rows = new ArrayList<>();

        /**
         * Values stay in call order, so each value must come right after its column name for query
         * to pair them.
         */
        static void add(Uri table, Object... columnsAndValues) {
            rows.add(new Object[]{table, Arrays.asList(columnsAndValues)});
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Selection, arguments and sort order are ignored: every row of the asked table comes
            // back, in the order it was added.
            MatrixCursor c = new MatrixCursor(columns);
            for (Object[] r : rows)
                if (r[0].equals(uri)) {
                    List<?> kv = (List<?>) r[1];
                    Object[] row = new Object[columns.length];
                    // A column is found by its name's position in the flat list, and the value
                    // sits one place after it. For example, add(uri, "_id", 1L, "bucket_id", 7L)
                    // queried for bucket_id and title gives the row 7L, null.
                    for (int i = 0; i < columns.length; i++) row[i] = kv.contains(columns[i]) ? kv.get(kv.indexOf(columns[i]) + 1) : null;
                    c.addRow(row);
                }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /** A file handed to another app is scanned into the store, as MediaStore.scanFile asks. */
        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + rows.size()));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String me;
    private Device device;
    private Phone bob;

    @Before
    public void signIn() {
        // Clears rows left by an earlier test before the provider is registered again under the
        // media store authority.
        Media.rows.clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        me = Owner.number();
        device = Owner.signedIn(me, "secret");
        bob = device.phone(Owner.number());
    }

    static byte[] jpeg(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Each pixel gets x*y as its colour, so the picture is not one flat colour. Pixel (3, 5),
        // for example, gets 15.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, x * y);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", o);
        return o.toByteArray();
    }

    /** A file of the phone's storage. */
    private static File file(String path, byte[] data) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Creates missing folders such as DCIM/Camera so the write can succeed, and overwrites a
        // file already there.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A tap on the item at this position of a list or grid. */
    static void item(Device device, String list, int position) {
        // Waits until the list exists and holds more children than the position, so that a list
        // still loading is not tapped.
        assertTrue(device.until(() -> device.find(list) != null && ((AdapterView<?>) device.find(list)).getChildCount() > position));
        AdapterView<?> v = (AdapterView<?>) device.view(list);
        // Child indexes count from the first visible row, so position 2 with first visible 0 is
        // child 2.
        View child = v.getChildAt(position - v.getFirstVisiblePosition());
        v.performItemClick(child, position, v.getItemIdAtPosition(position));
        // Lets the work posted by the click run before the caller checks the next screen.
        device.idle();
    }

    /** Opens the chat that the peer's message put on the chats tab. */
    static void openChat(Device device, Phone peer) {
        // The peer's number is listed with a leading plus sign.
        device.tapText(device.app.getString(R.string.indicator_messages)).tapText("+" + peer.number);
        assertTrue(device.until(() -> device.find("messageInput") != null));
        // the chat's loader offers to download the sticker packs again
        if (device.until(() -> device.find("android:button1") != null)) device.tap("android:button1");
    }

    /** Opens the attachment panel of the chat and taps its item at this position. */
    private void attach(int position) {
        device.tap("transver_functional");
        assertTrue(device.until(() -> device.find("chat_fiutcher_grid") != null));
        // The tests use position 0 for the camera, 2 for the galleries, 3 for documents, 4 for
        // audio and 5 for location.
        item(device, "chat_fiutcher_grid", position);
    }

    /** The next message that reaches the peer, as JSON. */
    private String received() {
        // A one-element array lets the lambda store what it takes, because lambdas cannot assign
        // local variables.
        String[][] got = new String[1][];
        // an upload takes a while on a busy machine: 45 s at most
        for (int i = 0; i < 3 && got[0] == null; i++) device.until(() -> (got[0] = bob.take(301)) != null);
        assertTrue(got[0] != null);
        // Index 2 of what the peer takes is the message JSON.
        return got[0][2];
    }

    private List<ZangiMessage> messages() {
        // The chat with the peer is keyed by his number followed by @msg.chat.example.
        return ServiceEngine.getInstance().getStorageService().getMessages(bob.number + "@msg.chat.example", 50, 0);
    }

    @Test
    public void aPhotoPickedFromAGalleryFolderIsCompressedAndSent() throws Exception {
        File photo = file("DCIM/Camera/sea.jpg", jpeg(1600, 1200));
        // The photo is listed in bucket 7, named Camera, so the gallery shows a Camera album that
        // holds it.
        Media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 1L, "bucket_id", 7L, "bucket_display_name", "Camera", "_data", photo.getPath());
        bob.send(me, "hi");
        openChat(device, bob);
        attach(2);
        item(device, "select_dialog_listview", 0); // photo gallery
        assertTrue(device.until(() -> device.find("albums_grid") != null));
        assertTrue(device.until(() -> device.texts().contains("album_name: Camera")));
        item(device, "albums_grid", 1);
        item(device, "items_tumbnails_grid", 0);
        device.tap("selectBtn");
        assertTrue(device.until(() -> device.find("send_image_button") != null));
        device.tap("send_image_button");
        String json = received();
        assertTrue(json.contains("\"msgType\":\"IMAGE\""));
        // The regex keeps only the msgId value. For example, {"msgId":"a1","msgType":"IMAGE"}
        // becomes a1.
        String id = json.replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(bob.download(me, id)));
        // The longer side of 1600 comes down to 1280, so the photo was shrunk before sending.
        assertEquals(1280, Math.max(sent.getWidth(), sent.getHeight()));
        // Exactly one outgoing message is stored, so the photo was not sent twice.
        assertEquals(1, messages().stream().filter(m -> !m.isIncoming()).count());
    }

    @Test
    public void aVideoPickedFromTheGalleryIsPreviewedAndGoesToTheChat() throws Exception {
        File video = file("DCIM/Camera/party.mp4", "not really a film".getBytes("UTF-8"));
        // The video sits in the same bucket 7 as the photo test, so it is listed under the Camera
        // album too.
        Media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 2L, "bucket_id", 7L, "bucket_display_name", "Camera", "_data", video.getPath());
        bob.send(me, "hi");
        openChat(device, bob);
        attach(2);
        item(device, "select_dialog_listview", 1); // video gallery
        item(device, "albums_grid", 1);
        item(device, "video_items_tumbnails_grid", 0);
        device.tap("video_send_button");
        // the video is no film, and compressing it needs the phone's codecs: it stays in the chat, not sent
        assertTrue(device.until(() -> messages().stream().anyMatch(m -> m.getMsgType() == ZangiMessage.MessageType.VIDEO)));
    }

    @Test
    public void takingAPhotoGoesToTheCamera() throws Exception {
        bob.send(me, "hi");
        openChat(device, bob);
        attach(0);
        // the camera is outside the app: the job runs here up to the camera's intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, device.outside.get(device.outside.size() - 1).getAction());
    }

    @Test
    public void aPhotoFromThePeerIsDownloadedAndOpensFullScreen() throws Exception {
        byte[] photo = jpeg(800, 600);
        String id = bob.sendFile(me, "IMAGE", "beach.jpg", photo);
        openChat(device, bob);
        ZangiMessageFile m = (ZangiMessageFile) ServiceEngine.getInstance().getStorageService().getMessageById(id);
        // The download is complete once the stored file's length equals the number of bytes the
        // peer sent.
        assertTrue(device.until(() -> new File(m.getFilePath()).length() == photo.length));
        device.tap("file_incoming_image");
        assertTrue(device.current() instanceof ApplicationGalleryBrowser);
    }

    @Test
    public void aDocumentIsPickedAndSent() throws Exception {
        // No media store row is added: the document list finds the file on storage and shows its
        // name without the extension.
        file("Documents/notes.txt", "minutes of the meeting".getBytes("UTF-8"));
        bob.send(me, "hi");
        openChat(device, bob);
        attach(3);
        assertTrue(device.until(() -> device.texts().contains("notes")));
        item(device, "blocked_contact_list", 0);
        String json = received();
        assertTrue(json.contains("\"msgType\":\"FILE\""));
        String id = json.replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1");
        // The bytes the peer downloads must match the file on the owner's storage.
        assertEquals("minutes of the meeting", new String(bob.download(me, id), "UTF-8"));
    }

    @Test
    public void anAudioFileIsPickedAndSent() throws Exception {
        byte[] song = "ID3 song".getBytes("UTF-8");
        File f = file("Music/song.mp3", song);
        // The audio list reads these columns, and the sent file keeps its display name song.mp3.
        Media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 3L, "artist", "Band", "title", "Song", "_data", f.getPath(),
                "_display_name", "song.mp3", "duration", 1000L, "_size", (long) song.length);
        bob.send(me, "hi");
        openChat(device, bob);
        attach(4);
        item(device, "audio_file_list", 0);
        String json = received();
        assertTrue(json.contains("\"msgType\":\"FILE\"") && json.contains("song.mp3"));
        assertArrayEquals(song, bob.download(me, json.replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1")));
    }

    @Test
    public void aFileFromThePeerIsDownloadedAndOpened() throws Exception {
        byte[] pdf = "%PDF-1.4 budget".getBytes("UTF-8");
        // the app's folder is the same in every test: a name of this test alone
        bob.sendFile(me, "FILE", "budget.pdf", pdf, "{\"fileName\":\"budget\",\"fileType\":\"pdf\",\"fileSize\":" + pdf.length + "}");
        openChat(device, bob);
        File got = new File(com.zalrebex.zangi.core.audio.StorageManager.FILES_DIR + "budget.pdf");
        // The download is finished once the file in the app's files folder is as long as the sent
        // bytes.
        assertTrue(device.until(() -> got.length() == pdf.length));
        device.tap("play_button");
        Intent open = device.outside.get(device.outside.size() - 1);
        // Opening the file hands an ACTION_VIEW intent to an app outside.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
    }

    @Test
    public void theLastKnownLocationIsSentFromTheMapPicker() throws Exception {
        // Without the fine location grant the picker would get no location.
        shadowOf(device.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.18);
        here.setLongitude(44.51);
        here.setTime(System.currentTimeMillis());
        // The simulated fix carries the current time, so it is what the location service reports
        // as its last known one.
        shadowOf((LocationManager) device.app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        bob.send(me, "where are you?");
        openChat(device, bob);
        attach(5);
        device.tap("send_location_button");
        String json = received();
        // The location goes out as latitude and longitude joined by an asterisk, and the JSON is
        // the failure message so a mismatch shows what was sent.
        assertTrue(json, json.contains("\"msgType\":\"LOCATION\"") && json.contains("\"msgInfo\":\"40.18*44.51\""));
    }

    @Test
    public void aLocationFromThePeerShowsItsMapImageAndOpensTheMap() throws Exception {
        String id = bob.sendLocation(me, 40.18, 44.51);
        openChat(device, bob);
        File map = new File(com.zalrebex.zangi.core.audio.StorageManager.TEMP_DIR + id + ".png");
        // The map image of a peer's location is stored in the temp folder under the message id, as
        // a PNG.
        assertTrue(device.until(map::exists));
        assertEquals(200, ImageIO.read(map).getWidth());
        device.tap("map_incoming_image");
        assertTrue(device.current() instanceof ScreenMap);
        // The map screen gets the latitude as a float extra, compared within 0.001.
        assertEquals(40.18f, device.current().getIntent().getFloatExtra("latitude", 0), 0.001);
    }

    @Test
    public void theSharedMediaOfAPeerListItsPicturesAndFilesFromRecents() throws Exception {
        // An image and a file give the shared media screen a picture and a file to list.
        bob.sendFile(me, "IMAGE", "beach.jpg", jpeg(400, 300));
        bob.sendFile(me, "FILE", "plan.pdf", "%PDF".getBytes("UTF-8"), "{\"fileName\":\"plan\",\"fileType\":\"pdf\",\"fileSize\":4}");
        // a call the owner misses puts the peer on the recents tab
        bob.call(me);
        // The pauses let the call ring and then end before the app is read.
        device.waitMs(1500);
        bob.hangUp();
        device.waitMs(1500);
        while (!(device.current() instanceof com.zalrebex.vauxtalk.screens.HomeActivity)) device.back();
        ((android.support.v4.view.ViewPager) device.view("pager")).setCurrentItem(1);
        item(device, "list_view", 1);
        device.tap("shared_media_holder");
        assertTrue(device.current() instanceof SharedMediaFragmentActivity);
        // the media tab holds the picture; it opens in the media browser
        item(device, "items_tumbnails_grid", 0);
        assertTrue(device.current() instanceof ApplicationGalleryBrowser);
    }
}
