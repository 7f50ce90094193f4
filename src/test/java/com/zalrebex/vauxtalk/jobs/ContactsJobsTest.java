/*
 * Robolectric tests of home, contacts, contact info, invites and the block list, run on a 360x900
 * dp screen. boot() fills the host address book and server, signs in, and switches tabs so the
 * contacts get imported. Each test then drives screens through the Device and checks three things:
 * the shown text, the host Server's user record, and the app's ContactService and BlockService.
 * Outgoing intents are read from d.outside, newest last. frames() draws the window in steps so
 * drawer animations finish. Numbers come from Owner.number() per test instance, and only one of
 * them is made an app user.
 */
package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalrebex.host.AddressBook;
import com.zalrebex.host.Device;
import com.zalrebex.host.Phone;
import com.zalrebex.host.Server;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.SharedMediaFragmentActivity;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.service.ContactService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Home, contacts, contact info, invites and the block list (jobs 6 to 10), from the launcher of a
 * signed-in user whose phone's address book holds Anna (an app user), Bob and Carl (two numbers), who use no app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ContactsJobsTest {
    /**
     * Four fresh numbers per test. Only anna is registered on the server in boot(); bob and carl
     * stay outside the app, and me is the owner.
     */
    private final String anna = Owner.number(), bob = Owner.number(), carl = Owner.number(), me = Owner.number();

    /** The address book, the server's users, and the app booted to home with the contacts synced. */
    private Device boot() {
        // Registering this number before sign-in makes it the one address-book contact the sync
        // can mark as an app user.
        Server.get().user(anna, "pw");
        AddressBook.add("Anna Adams", anna);
        AddressBook.add("Bob Brown", "+" + bob);
        // Carl has two numbers, a "+" one and a local "091234567", which the digit search and the
        // SMS invite find.
        AddressBook.add("Carl Clark", "+" + carl, "091234567");
        Device d = Owner.signedIn(me, "secret");
        // contacts are imported when the home screen or its contacts tab shows a registered app
        assertTrue(d.until(() -> NotificationController.getInstance2().getAudioService().isRegistered()));
        // The first child of the TabLayout holds the tabs. Tapping the first tab and then the
        // third makes the contacts tab show, which the comment above ties to the import.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) d.view("tab_layout")).getChildAt(0);
        tabs.getChildAt(0).performClick();
        tabs.getChildAt(2).performClick();
        // The list starts on app users only, so the app-user row shows first.
        assertTrue(d.until(() -> d.texts().contains("contact_name: Anna Adams")));
        return d;
    }

    /** The frames a second of the screen's animations draws (Robolectric draws none by itself). */
    private static void frames(Device d) {
        View screen = d.current().getWindow().getDecorView();
        // One bitmap sized to the window is reused for every drawn frame.
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Ten draws 100 ms apart make the second; d.current() is read again each time in case the
        // activity changed.
        for (int k = 0; k < 10; k++) d.waitMs(100).current().getWindow().getDecorView().draw(new Canvas(b));
    }

    private static ContactService contacts() {
        // Contact lookups go through the NotificationController singleton's ContactService.
        return NotificationController.getInstance2().getContactService();
    }

    @Test
    public void homeShowsItsTabsTheDrawerAndTheConnectedAccount() {
        Device d = boot();
        assertTrue(d.current() instanceof HomeActivity);
        // boot() left the third tab selected, so the title is Contacts.
        assertEquals("Contacts", ((HomeActivity) d.current()).getSupportActionBar().getTitle().toString());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) d.view("tab_layout")).getChildAt(0);
        tabs.getChildAt(0).performClick();
        // 300 ms lets the tab switch finish before the title is read.
        d.waitMs(300);
        assertEquals("Messages", ((HomeActivity) d.current()).getSupportActionBar().getTitle().toString());
        tabs.getChildAt(1).performClick();
        d.waitMs(300);
        assertEquals("Recent", ((HomeActivity) d.current()).getSupportActionBar().getTitle().toString());
        // the toolbar's menu button opens the drawer: the account and, once connected, the balance
        ViewGroup toolbar = (ViewGroup) d.view("toolbar");
        // The toolbar's ImageButton child is its menu button; clicking every such child opens the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        DrawerLayout drawer = (DrawerLayout) d.view("drawer_layout");
        frames(d);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertTrue(((TextView) d.view("account")).getText().toString().contains(me));
        // The balance loads after connecting, so it is polled; the loader view must then be gone.
        assertTrue(d.until(() -> ((TextView) d.view("balance_count")).getText().toString().contains("0.50")));
        assertNull(d.find("balance_loader"));
        // Back closes the open drawer first, and the app stays on home.
        d.back();
        frames(d);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(d.current() instanceof HomeActivity);
    }

    @Test
    public void contactsComeFromTheAddressBookSyncedFilteredSearchedAndFavoured() {
        Device d = boot();
        // synced: the server has both contacts and marked the app user
        List<Map<String, Object>> synced = Server.get().users.get(me).contacts;
        // The server has three synced entries: the first is flagged as an app user, the second is
        // not.
        assertEquals(3, synced.size());
        assertEquals(true, synced.get(0).get("zangi"));
        assertEquals(false, synced.get(1).get("zangi"));
        // app users first, then all, in A-Z sections
        assertFalse(d.texts().contains("Bob Brown"));
        d.tap("all_contacts");
        assertTrue(d.until(() -> d.texts().contains("contact_name: Bob Brown")));
        // (?s) lets . match newlines, so the pattern checks that section A with its contact comes
        // before section B with its own.
        assertTrue(d.texts().matches("(?s).*abc_letter: A\ncontact_name: Anna Adams\nabc_letter: B\ncontact_name: Bob Brown.*"));
        // "bro" finds Bob Brown, so the search ignores case, and the other contact drops out.
        d.tap("search").type("search_src_text", "bro");
        assertTrue(d.until(() -> !d.texts().contains("Anna Adams")));
        assertTrue(d.texts().contains("contact_name: Bob Brown"));
        d.back();
        assertTrue(d.until(() -> d.texts().contains("Anna Adams")));
        // favourites: added from the list's row, removed with a long press
        d.tapText("Add to favorites");
        assertTrue(d.until(() -> d.texts().contains("contact_number: " + anna)));
        d.tapText("Anna Adams");
        // The multi-select button confirms the chosen contact as a favourite.
        d.tap("multi_select_functional_button");
        assertTrue(d.until(() -> d.texts().contains("abc: Favorites")));
        assertEquals(1, contacts().getFavoriteNumbers(ContactFilter.ALL).size());
        // A long press on the favourite's number, confirmed with button1, removes it.
        d.longTap("number").tap("android:button1");
        assertTrue(d.until(() -> !d.texts().contains("Favorites")));
        assertEquals(0, contacts().getFavoriteNumbers(ContactFilter.ALL).size());
    }

    /** The list's rule: app users only or all (users marked), and a search by name or digits within it. */
    @Test
    public void theContactListFilterKeepsAppUsersOrAllAndMatchesNamesAndNumbers() {
        boot();
        List<String> names = new ArrayList<>();
        // Filter 1 keeps app users only and 0 keeps all; an empty query lists everyone.
        for (ZangiContact c : contacts().searchContacts("", 1, false)) names.add(c.getName());
        assertEquals("[Anna Adams]", names.toString());
        List<ZangiContact> all = contacts().searchContacts("", 0, false);
        assertEquals(3, all.size());
        // In the full list app users come first.
        assertTrue(all.get(0).isZangi());
        assertFalse(all.get(1).isZangi());
        assertEquals("Bob Brown", contacts().searchContacts("BROWN", 0, false).get(0).getName());
        // An upper-case name matches with filter 0 but is dropped by filter 1, since that contact
        // uses no app.
        assertTrue(contacts().searchContacts("BROWN", 1, false).isEmpty());
        // Digits match the local number, not only the "+" ones.
        assertEquals("Carl Clark", contacts().searchContacts("1234567", 0, false).get(0).getName());
        // A tail of the app user's number finds her under the app-users filter.
        assertEquals("Anna Adams", contacts().searchContacts(anna.substring(4), 1, false).get(0).getName());
    }

    @Test
    public void contactInfoInvitesFavoursBlocksShowsMediaAndCalls() throws Exception {
        Device d = boot();
        Phone annas = d.phone(anna);
        // The image she sends gives her info screen shared media to show later.
        annas.sendFile(me, "IMAGE", "cat.jpg", new byte[]{1, 2, 3});
        // Bob uses no app: his info offers an invite by SMS
        d.tap("all_contacts");
        assertTrue(d.until(() -> d.texts().contains("Bob Brown")));
        d.tapText("Bob Brown");
        assertTrue(d.until(() -> d.find("invite_long_button") != null));
        // A contact who uses no app gets an invite button and no call button.
        assertNull(d.find("call_button_layout_id"));
        d.tap("invite_long_button");
        Intent sms = d.outside.get(d.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The intent's data is encoded, so it is decoded before being compared with the smsto:
        // address.
        assertEquals("smsto:+" + bob, Uri.decode(sms.getData().toString()));
        assertTrue(sms.getStringExtra("sms_body").contains("VauxTalk"));
        d.back();
        d.tapText("Anna Adams");
        assertTrue(d.until(() -> d.find("call_button_layout_id") != null));
        assertTrue(d.texts().contains("contact_number: " + anna));
        // a long press on her number offers to copy it, and does not call
        d.longTap("contact_number");
        assertTrue(d.texts().contains("Copy message"));
        // No broadcast with the action makeCall was sent by the long press.
        assertTrue(shadowOf(d.app).getBroadcastIntents().stream().noneMatch(i -> "makeCall".equals(i.getAction())));
        d.back();
        d.tap("add_to_favorite");
        assertEquals(1, contacts().getFavoriteNumbers(ContactFilter.ZANGI).size());
        // After she is added, the add-to-favourite button disappears.
        assertNull(d.find("add_to_favorite"));
        // blocked on the server and here; a call to her asks to unblock first
        d.tap("block_contact").tap("android:button1");
        // Blocking must reach both the local BlockService and the server's blocked list.
        assertTrue(d.until(() -> NotificationController.getInstance2().getBlockService().getBlockedNumber(anna) != null));
        assertTrue(Server.get().users.get(me).blocked.contains(anna));
        assertEquals("Unblock contact", ((TextView) d.view("block_contact_text")).getText().toString());
        d.tap("call_button_layout_id");
        // A call to a blocked contact stops at a dialog instead of opening the call screen;
        // button1 there unblocks her.
        assertFalse(d.current() instanceof CallingFragmentActivity);
        d.tap("android:button1");
        assertTrue(d.until(() -> !Server.get().users.get(me).blocked.contains(anna)));
        assertTrue(d.until(() -> NotificationController.getInstance2().getBlockService().getBlockedNumber(anna) == null));
        assertTrue(d.until(() -> d.find("shared_media_holder") != null));
        d.tap("shared_media_holder");
        assertTrue(d.current() instanceof SharedMediaFragmentActivity);
        d.back();
        // a free call opens the call screen and rings her phone
        d.tap("call_button_layout_id");
        assertTrue(d.until(() -> d.current() instanceof CallingFragmentActivity));
        // await(122) holds until her phone has that event.
        annas.await(122);
    }

    @Test
    public void friendsAreInvitedByMailOrBySmsToTheChosenNumbers() {
        Device d = boot();
        d.tapText("Invite to VauxTalk");
        d.tapText("Invite by email");
        Intent mail = d.outside.get(d.outside.size() - 1);
        // The email invite leaves as a chooser that wraps an ACTION_SEND whose text names the app.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("VauxTalk"));
        // by SMS: the numbers that use no app, several chosen at once
        d.tapText("Invite to VauxTalk");
        d.tapText("Invite by SMS");
        assertTrue(d.until(() -> d.texts().contains("091234567")));
        // The SMS list leaves out the app user's number.
        assertFalse(d.texts(), d.texts().contains(anna));
        // The row label splits the number after its country part: a number "37491000001" would
        // read "+374 91 000001".
        d.tapText("+374 " + bob.substring(3, 5) + " " + bob.substring(5));
        // a search between the two checks keeps the first
        d.tap("search").type("search_src_text", "0912");
        assertTrue(d.until(() -> !d.texts().contains("Bob Brown")));
        // The first choice survives the search, so the confirm sends to both numbers.
        d.tapText("091234567");
        d.tap("multi_select_functional_button");
        assertTrue(d.until(() -> d.current() instanceof HomeActivity));
        Intent sms = d.outside.get(d.outside.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Recipients are joined by commas, with one comma also before the first.
        assertEquals("smsto:,+" + bob + ",091234567", Uri.decode(sms.getData().toString()));
        assertTrue(sms.getStringExtra("sms_body").contains("VauxTalk"));
    }

    @Test
    public void theBlockListInSettingsBlocksAndUnblocksOnTheServerAndHere() {
        String other = Owner.number();
        // Blocked on the server before sign-in, as if from another device; the list below must
        // show it.
        Server.get().user(me, "secret").blocked.add(other); // blocked from another device
        Device d = boot();
        ((DrawerLayout) d.view("drawer_layout")).openDrawer(Gravity.START);
        // The drawer opens animated here, so frames are drawn before tapping its rows.
        frames(d);
        d.tap("privacy_container").tap("blocked_contacts_row");
        assertTrue(d.until(() -> d.texts().contains("blocked_contact_number: " + other)));
        assertNotNull(NotificationController.getInstance2().getBlockService().getBlockedNumber(other));
        // more blocked with the picker, from the address book
        d.menu("block_contact");
        assertTrue(d.until(() -> d.texts().contains("Bob Brown")));
        d.tapText("+374 " + bob.substring(3, 5) + " " + bob.substring(5));
        d.tap("multi_select_functional_button");
        assertTrue(d.until(() -> d.texts().contains("blocked_contact_number: " + bob)));
        assertTrue(Server.get().users.get(me).blocked.contains(bob));
        // a tap on a row unblocks it
        d.tapText(other);
        d.tap("android:button1");
        assertTrue(d.until(() -> !d.texts().contains(other)));
        assertFalse(Server.get().users.get(me).blocked.contains(other));
        assertNull(NotificationController.getInstance2().getBlockService().getBlockedNumber(other));
    }
}
