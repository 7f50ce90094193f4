/*
 * Robolectric tests that drive the owner's app through placing, answering, holding and ending
 * calls, the recents list, and the rates screens. home() signs in and waits for the host phone.
 * dial() goes through the dialer and the call-type sheet, and ringing() has a second Phone call
 * in. Assertions poll either the screen text through Device.until or a numbered event arriving at
 * the peer's Phone through got(). The helpers share the Device field d, so home() or ringing()
 * must run before any helper that touches it. endProcess resets sessions, the engine and static
 * fields so each test starts as a fresh process would.
 */
package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zalrebex.host.Device;
import com.zalrebex.host.Phone;
import com.zalrebex.host.Server;
import com.zalrebex.host.ShadowZangiWrapper;
import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.phone.IncomingCallScreen;
import com.zalrebex.vauxtalk.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.core.signal.AvSession;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The call jobs (12-16) as the owner runs them, with a second phone at the other end. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * JUnit builds a new instance for every test method, so each test signs in under a number of
     * its own.
     */
    final String me = Owner.number();
    /**
     * d stays null until home() or ringing() runs, and endProcess checks for that before waiting
     * on it.
     */
    Device d;

    /** The app's process ends: the next test starts it as a new one (its static state too). */
    @After
    public void endProcess() throws Exception {
        // findSessionBy with an always-true predicate returns any open session, so the loop closes
        // them one at a time until none is found; it ends only because each close takes that
        // session out of the lookup.
        for (AvSession call; (call = AvSession.findSessionBy(s -> true)) != null; ) AvSession.closeAndReleaseSession(call);
        ServiceEngine.getInstance().getRecentService().clearRecents(); // the store's cache outlives the test
        // Stopping the engine starts the sign-out that the wait below polls for.
        ServiceEngine.getInstance().stop();
        // the engine signs out from a thread of its own: it is done before the next app starts
        if (d != null) d.until(() -> ShadowZangiWrapper.phone() == null);
        // These statics would be empty in a new process, so they are put back by hand: the home
        // instance, the main activity's arguments and the incoming-screen flag.
        HomeActivity.sInstance = null;
        MainZangiActivity.getArguments().clear();
        IncomingCallScreen.setIncomingActive(false);
        // running is read by reflection, and set(null, …) works only because it is static; it goes
        // back to false as a new process would have it.
        Field running = ZangiNativeService.class.getDeclaredField("running");
        running.setAccessible(true);
        running.set(null, false);
    }

    /**
     * The TabLayout's first child holds the tab views, so at picks one by index; the tests use 1
     * for the recents tab. idle() then runs the work the click queued.
     */
    static void tab(Device d, int at) {
        TabLayout t = (TabLayout) d.view("tab_layout");
        ((ViewGroup) t.getChildAt(0)).getChildAt(at).performClick();
        d.idle();
    }

    /** The owner taps a row of a list. */
    static void row(Device d, String list, int at) {
        // performItemClick wants the on-screen child, so the adapter position is shifted by the
        // first visible one: with row 5 wanted and row 3 first visible, child 2 is clicked.
        AdapterView<?> l = (AdapterView<?>) d.view(list);
        l.performItemClick(l.getChildAt(at - l.getFirstVisiblePosition()), at, l.getItemIdAtPosition(at));
        d.idle();
    }

    /** The text of a shown view, or "" while there is none. */
    static String text(Device d, String id) {
        // A missing view gives "", so the polls in until() can compare text without a null check.
        View v = d.find(id);
        return v == null ? "" : String.valueOf(((TextView) v).getText());
    }

    /**
     * Robolectric's shadow reports the resource id the background drawable was created from, which
     * is how the mute icon's two states are told apart.
     */
    static int icon(Device d, String id) {
        return shadowOf(d.view(id).getBackground()).getCreatedFromResId();
    }

    /** Lets the app run until the peer's phone has this event of the call. */
    void got(Phone peer, int code) {
        // take(code) stays null until the peer's phone has received that event, so until() keeps
        // the app running until then; the failure message names the number and the code.
        assertTrue(peer.number + " got no " + code, d.until(() -> peer.take(code) != null));
    }

    /** The owner's app at home, once it is connected. */
    void home() {
        // The password "secret" is the one job11's offline test registers on the server before
        // home() signs in.
        d = Owner.signedIn(me, "secret");
        assertTrue(d.until(() -> ShadowZangiWrapper.phone() != null));
        d.waitMs(500);
    }

    /** Home, the recents tab's dial button, the number on the keypad, then a row of the call-type sheet. */
    void dial(String number, int row) {
        // The dialer is opened from home only; after a hang-up the app is already on the dialer,
        // as job13 expects, so the taps are skipped.
        if (d.current() instanceof HomeActivity) {
            tab(d, 1);
            d.tap("fabButton");
        }
        assertTrue(d.until(() -> d.current() instanceof ScreenDialerActivity));
        while (text(d, "screen_tab_dialer_editText_number").length() > 0) d.tap("screen_tab_dialer_button_del_layout");
        // Each digit is its own button id: "155" taps button1, button5, button5.
        for (char c : number.toCharArray()) d.tap("button" + c);
        d.tap("screen_tab_dialer_button_video");
        // connected, as the app knows it (the engine may have just reconnected)
        assertTrue(d.until(() -> ShadowZangiWrapper.phone() != null && ServiceEngine.getInstance().getAudioService().isRegistered()));
        // Row 0 is the choice the tests use for app users and row 2 for numbers called out.
        row(d, "call_type_list", row);
        assertTrue(d.until(() -> d.current() instanceof CallingFragmentActivity));
    }

    /** A peer calls the owner, who is at home, and the incoming screen shows. */
    Phone ringing() {
        home();
        // A second phone with a new number, reached through the signed-in device.
        Phone bob = d.phone(Owner.number());
        bob.call(me);
        // The heart_beat view exists only while the incoming screen shows.
        assertTrue(d.until(() -> d.find("heart_beat") != null));
        d.waitMs(500); // the swipe knob takes touches after the first layout
        return bob;
    }

    @Test
    public void job12_anAppUserIsCalledFromTheDialer() throws Exception {
        // The peer is made on the server before home(), because d is still null here.
        Phone bob = Server.get().phone(Owner.number());
        home();
        dial(bob.number, 0);
        // The owner's screen is checked for "Ringing" only once the peer's phone has event 122.
        got(bob, 122);
        assertTrue(d.until(() -> text(d, "view_call_trying_textView_info").equals("Ringing")));
        // contains, not equals, so the name may carry extra formatting, such as the "+" that the
        // in-call screen shows below.
        assertTrue(text(d, "dial_display_name").contains(bob.number));
    }

    @Test
    public void job12_aNumberIsCalledOutAndRings() throws Exception {
        home();
        // A plain number through row 2 of the sheet, rather than an app user.
        dial("15550001111", 2);
        assertTrue(d.until(() -> text(d, "view_call_trying_textView_info").equals("Ringing")));
    }

    @Test
    public void job13_anOutgoingCallIsAnsweredAndEnded() throws Exception {
        Phone bob = Server.get().phone(Owner.number());
        home();
        dial(bob.number, 0);
        got(bob, 122);
        bob.answer();
        // The pattern accepts 00:00:00 through 00:00:09, so the timer must be showing within its
        // first ten seconds.
        assertTrue(d.until(() -> text(d, "view_call_trying_textView_info").matches("00:00:0\\d")));
        assertEquals("+" + bob.number, text(d, "incall_display_name"));
        d.tap("view_call_trying_imageButton_hang");
        got(bob, 127);
        // The hang-up leaves the app on the dialer, which is the state dial() skips home for.
        assertTrue(d.until(() -> d.current() instanceof ScreenDialerActivity));
    }

    @Test
    public void job13_aBusyOrAbsentPeerOrACallOutWithoutCreditEndsOnItsScreen() throws Exception {
        Phone bob = Server.get().phone(Owner.number()), carol = Server.get().phone(Owner.number());
        String dan = Owner.number();
        Server.get().user(dan, "away"); // a user who is not online
        // The second phone's call keeps the first one busy before the owner dials it.
        carol.call(bob.number);
        home();
        dial(bob.number, 0);
        assertTrue(d.until(() -> text(d, "view_call_trying_textView_info").equals("The user is busy")));
        d.tap("vie1w_call_trying_imageButton_hang");
        dial(dan, 0);
        assertTrue(d.until(() -> text(d, "view_call_trying_textView_info").startsWith("The user is unavailable.")));
        d.tap("vie1w_call_trying_imageButton_hang");
        // With the owner's balance at zero on the server, the call-out ends in a dialog, which is
        // checked by its message text.
        Server.get().users.get(me).balance = 0;
        dial("15550001111", 2);
        assertTrue(d.until(() -> text(d, "android:message").equals("Send an invitation to join VauxTalk?")));
    }

    @Test
    public void job14_anIncomingCallIsAnsweredBySwipe() throws Exception {
        Phone bob = ringing();
        assertTrue(text(d, "dial_display_name").contains(bob.number));
        // The knob is dragged from heart_beat onto the accept view.
        d.swipe("heart_beat", "accept");
        got(bob, 125);
        assertTrue(d.until(() -> d.find("incall_display_name") != null));
    }

    @Test
    public void job14_aCallIsMissedAndAnAnsweredOneIsHeldWhileTheGsmLineRings() throws Exception {
        Phone bob = ringing();
        bob.hangUp();
        assertTrue(d.until(() -> badge(d).equals("1"))); // the missed call is counted on the recents tab
        bob.call(me);
        assertTrue(d.until(() -> d.find("heart_beat") != null));
        // The same wait as in ringing(), before the knob is swiped again.
        d.waitMs(500);
        d.swipe("heart_beat", "accept");
        got(bob, 125);
        // A ringing GSM line must make the peer get event 142, and the idle line after it event
        // 143.
        d.phoneState(TelephonyManager.CALL_STATE_RINGING);
        got(bob, 142);
        d.phoneState(TelephonyManager.CALL_STATE_IDLE);
        got(bob, 143);
    }

    @Test
    public void job15_theCallIsMutedHeldResumedOnSpeakerWithTonesAndVideoAndItsStatistics() throws Exception {
        Phone bob = ringing();
        d.swipe("heart_beat", "accept");
        got(bob, 125);
        // The count must be positive with no leading zero: "bc: 1" or "bc: 27" pass, "bc: 0"
        // fails.
        assertTrue(d.until(() -> text(d, "in_call_screen_bc").matches("bc: [1-9]\\d*")));
        // The mute button toggles: the first tap shows mic_select and the second goes back to mic.
        d.tap("video_mute_layout_id");
        assertEquals(R.drawable.mic_select, icon(d, "video_phone_mute"));
        d.tap("video_mute_layout_id");
        assertEquals(R.drawable.mic, icon(d, "video_phone_mute"));
        // Hold and resume send the peer the same two events as the GSM ring and idle above.
        d.tap("video_hold_layout_id");
        got(bob, 142);
        d.tap("video_hold_layout_id");
        got(bob, 143);
        d.tap("video_speaker_layout_id");
        // "audio" is the name of the AudioManager system service.
        assertTrue(((AudioManager) d.app.getSystemService("audio")).isSpeakerphoneOn());
        d.tap("video_keypad_layout_id");
        d.tap("button5");
        // The keypad digit must be the latest tone that the shadow engine has recorded.
        assertEquals("5", ShadowZangiWrapper.dtmf.get(ShadowZangiWrapper.dtmf.size() - 1));
        // Back closes the keypad before the camera button is tapped.
        d.back();
        d.tap("video_camera_layout_id");
        // While video shows, the in-call name view is gone; it comes back once video is turned off
        // through video_phone_camera.
        assertTrue(d.until(() -> d.find("incall_display_name") == null));
        d.tap("video_phone_camera");
        assertTrue(d.until(() -> d.find("incall_display_name") != null));
        d.tap("view_call_trying_imageButton_hang");
        got(bob, 127);
    }

    @Test
    public void job16_theRatesOfTheOwnersCountryAreListedByDestination() throws Exception {
        home();
        ((DrawerLayout) d.view("drawer_layout")).openDrawer(GravityCompat.START, false);
        assertTrue(d.until(() -> d.find("balance_layout") != null));
        d.tap("balance_layout");
        d.tap("see_our_rates");
        // The country and the price below come from the test server's rate data.
        assertTrue(d.until(() -> text(d, "country_name").equals("Armenia")));
        row(d, "rates_list", 0);
        assertTrue(d.until(() -> text(d, "country_number_prise").equals("0.09 USD/min")));
    }

    @Test
    public void job16_thePriceOfACalledNumberIsShownFromItsRecentEntry() throws Exception {
        home();
        dial("15550001111", 2);
        assertTrue(d.until(() -> text(d, "view_call_trying_textView_info").equals("Ringing")));
        d.tap("vie1w_call_trying_imageButton_hang");
        assertTrue(d.until(() -> d.current() instanceof ScreenDialerActivity));
        d.back();
        // -1 waits for any group at all, and row 1 is the first entry below the header.
        recents(-1);
        row(d, "list_view", 1);
        d.tap("rates_info_activity");
        assertTrue(d.until(() -> text(d, "call_out_price").startsWith("0.01 USD")));
    }

    // ---- job 11: recents

    /** The missed-calls badge on the recents tab, or "" when hidden. */
    static String badge(Device d) {
        // Every view under the tab layout is searched for a BadgeView that is shown, so a hidden
        // badge reads as "".
        for (View v : descendants(d.find("tab_layout")))
            if (v instanceof com.zalrebex.vauxtalk.extended.BadgeView && v.isShown()) return String.valueOf(((TextView) v).getText());
        return "";
    }

    /**
     * Pre-order walk: the view, then each child's subtree; null gives an empty list, and the loop
     * condition stops at views that are not groups.
     */
    static java.util.List<View> descendants(View v) {
        java.util.List<View> l = new java.util.ArrayList<>();
        if (v != null) l.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) l.addAll(descendants(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** The recents tab once it lists this many groups (below its header; -1: any); the owner taps "All" to refresh it. */
    void recents(int groups) {
        recents(groups, "all_recent");
    }

    /** The same with the "All" or "Missed" filter (all_recent or missed_calls). */
    void recents(int groups, String filter) {
        tab(d, 1);
        boolean shown = d.until(() -> {
            int rows = ((AdapterView<?>) d.view("list_view")).getCount();
            // The list counts its header too, so recents(2) waits for 3 rows; a negative count
            // accepts any list with more than the header. Each failed check taps the filter to
            // reload.
            if (rows == groups + 1 || groups < 0 && rows > 1) return true;
            d.tap(filter);
            return false;
        });
        assertTrue("rows: " + ((AdapterView<?>) d.view("list_view")).getCount(), shown);
    }

    /** A call from this peer that the owner lets ring until the peer gives up. */
    void missed(Phone peer) {
        peer.call(me);
        // The accept view shows that the incoming screen is up before the peer gives up.
        assertTrue(d.until(() -> d.find("accept") != null));
        peer.hangUp();
        assertTrue(d.until(() -> d.current() instanceof HomeActivity));
    }

    @Test
    public void job11_recentCallsAreListedOpenedDeletedAndCleared() throws Exception {
        home();
        Phone bob = d.phone(Owner.number()), carol = d.phone(Owner.number());
        missed(bob);
        missed(carol);
        recents(2);
        row(d, "list_view", 1); // the latest first
        assertTrue(d.until(() -> text(d, "recent_contact_name").equals("+" + carol.number)));
        assertEquals("Missed call", text(d, "recent_info_type"));
        d.back();
        AdapterView<?> list = (AdapterView<?>) d.view("list_view");
        // The long press goes straight to the listener for child and position 1 with id 0; button1
        // is the dialog's positive button.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        d.tap("android:button1");
        // One of the two groups is deleted: header plus one row.
        assertTrue(d.until(() -> ((AdapterView<?>) d.view("list_view")).getCount() == 2));
        shadowOf(d.current()).clickMenuItem(R.id.clear_calls);
        d.tap("android:button1");
        // Clearing all calls leaves only the header.
        assertTrue(d.until(() -> ((AdapterView<?>) d.view("list_view")).getCount() == 1));
    }

    @Test
    public void job11_callsMissedWhileOfflineAreFetchedAndCounted() throws Exception {
        Phone bob = Server.get().phone(Owner.number());
        // The owner exists on the server but is not signed in, so the call is kept there until
        // home() connects.
        Server.get().user(me, "secret");
        bob.call(me); // the owner's phone is off: the server keeps the missed call
        home();
        assertTrue(d.until(() -> badge(d).equals("1")));
        recents(1);
        // Only the tail after the first five digits is compared, so however the leading digits are
        // formatted does not matter.
        assertTrue(text(d, "recent_display_number").contains(bob.number.substring(5)));
        // Opening the recents list clears the missed-call badge.
        assertEquals("", badge(d));
    }
}
