package com.zalrebex.vauxtalk.jobs;

import static com.zalrebex.vauxtalk.jobs.SettingsJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;

import com.zalrebex.host.Device;
import com.zalrebex.host.Server;
import com.zalrebex.vauxtalk.BuyCreditActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.StickerMarketActivity;
import com.zalrebex.vauxtalk.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.vauxtalk.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.model.sticker.Bucket;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sticker store and buying credit, as the signed-in user works them: packs listed from the
 * stand-in server, downloaded from its S3 and installed; the store's billing, which nothing
 * answers here, so no purchase goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** A pack's files as the store keeps them in S3: its zip (name and sticker images) and its banner. */
    private static void upload(Device d, int pack, String name) throws IOException {
        String density = ImageUtils.getDensityFolder(d.app);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("name.txt"));
            z.write(name.getBytes("UTF-8"));
            for (int i = 1; i <= 2; i++) {
                z.putNextEntry(new ZipEntry(pack + "_" + i + ".png"));
                z.write(png());
            }
        }
        Server.get().objects.put("example-stickers-bucket/android/" + pack + density + "/" + pack + ".zip", zip.toByteArray());
        Server.get().objects.put("example-stickers-bucket/android/" + pack + "/baners" + density + "/baner.png", png());
    }

    /** Opens the store from the drawer and waits for its packs. */
    private static Device store(Device d) {
        d.drawer().tap("stickers_store");
        assertTrue(d.current() instanceof StickersTabActivity);
        assertTrue(d.until(() -> d.find("sticker_group_name") != null));
        return d;
    }

    private static Bucket pack(int id) {
        return NotificationController.getInstance2().getStickerService().getStickerPack(id);
    }

    @Test
    public void theStoreListsItsTabsAndAFreePackIsDownloadedAndInstalled() throws IOException {
        String me = Owner.number();
        Server.get().user(me, "secret").stInvite = 1;
        Device d = Owner.signedIn(me, "secret");
        upload(d, 1, "Smileys");
        store(d);
        for (String tab : new String[]{"Free", "New", "Top"}) assertNotNull(tab, d.shown(tab));

        d.tapText("Smileys");
        assertTrue(d.current() instanceof StickerMarketActivity);
        assertTrue(d.until(() -> shows(d, "bucet_name", "Smileys") && d.find("download_stickers_button") != null));
        d.tap("download_stickers_button");
        assertTrue(d.until(() -> shows(d, "bucket_purchased_state", d.app.getString(R.string.downloaded_title))));
        assertTrue(pack(1).isDownloaded());
        assertTrue(new File(StorageManager.STICKERS_DIR + 1 + ImageUtils.getDensityFolder(d.app) + "/1_2.png").exists());
        d.back();
        assertTrue(d.until(() -> d.find("sticker_group_purchased_status") != null));

        // my stickers: the store's settings list the packs installed, and a tap hides one
        shadowOf(d.current()).clickMenuItem(R.id.settings_button);
        d.idle();
        assertTrue(d.current() instanceof DragNDropListActivity);
        d.tapText("Smileys").back();
        assertFalse(pack(1).isShow());

        // a paid pack can be had free by inviting friends, which the registration's settings offer
        ((ViewPager) d.view("pager")).setCurrentItem(1, false);
        d.idle();
        assertTrue(d.until(() -> d.shown("Cats") != null));
        d.tap(d.onScreen(v -> v.getId() == R.id.get_free_stickers));
        assertTrue(d.current() instanceof StickerMarketActivity);
        d.tap("send_invite_get_free");
        assertNotNull(d.find("contacts_search_et"));
    }

    @Test
    public void noStorePurchaseGoesThroughAndAStickerPackIsBoughtFromTheBalance() throws IOException {
        String me = Owner.number();
        Server.User user = Server.get().user(me, "secret");
        Device d = Owner.signedIn(me, "secret");
        upload(d, 2, "Cats");

        // nothing answers the store's billing service here: no products are offered, nothing is paid
        d.drawer().tap("add_credit_button");
        assertTrue(d.current() instanceof BuyCreditActivity);
        assertTrue(d.until(() -> shows(d, "iab_info_text", d.app.getString(R.string.iab_play_market))));
        assertNull(d.find("buy_credit_list"));
        assertEquals(0.5, user.balance, 1e-9);
        d.back();

        // a pack that costs more than the balance is refused with its message
        store(d);
        ((ViewPager) d.view("pager")).setCurrentItem(1, false);
        d.idle();
        d.tapText("Cats");
        assertTrue(d.until(() -> d.find("buy_stickers_button") != null));
        d.tap("buy_stickers_button");
        assertTrue(d.until(() -> d.find("android:button3") != null));
        d.tap("android:button3");
        assertTrue(d.until(() -> shows(d, "android:message", d.app.getString(R.string.not_enought_credit_for_buy_sticker))));
        assertFalse(user.stickers.contains(2));
        d.tap("android:button1");

        // with credit on the account the pack is paid from it, then downloaded and installed
        user.balance = 5;
        d.tap("buy_stickers_button");
        assertTrue(d.until(() -> d.find("android:button3") != null));
        d.tap("android:button3");
        assertTrue(d.until(() -> shows(d, "bucket_purchased_state", d.app.getString(R.string.downloaded_title))));
        assertTrue(user.stickers.contains(2));
        assertEquals(4.01, user.balance, 1e-9);
        assertTrue(pack(2).isDownloaded());
    }
}
