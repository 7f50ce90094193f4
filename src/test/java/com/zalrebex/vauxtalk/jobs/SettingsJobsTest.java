package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.host.Device;
import com.zalrebex.host.Server;
import com.zalrebex.vauxtalk.BuyCreditActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.settings.free.minutes.ShareFacebookActivity;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.util.AppConstants;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Settings in the home screen's drawer (the More screen), My account and free minutes, as the
 * signed-in user works them, with the stand-in server keeping what they change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    static boolean shows(Device d, String id, String text) {
        View v = d.find(id);
        return v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    @Test
    public void settingsShowTheServersBalanceAndKeepWhatTheUserChanges() {
        String me = Owner.number();
        Server.User user = Server.get().user(me, "secret");
        user.balance = 2.75;
        Server.get().cards.put("VT-PROMO-5", 5.0);
        Device d = Owner.signedIn(me, "secret").drawer();
        assertTrue(d.until(() -> shows(d, "balance_count", "2.75 USD")));

        // low bandwidth mode is kept in the app's settings
        d.tap("low_bandwidch_container");
        assertTrue(((Checkable) d.view("low_bandwidch_switch")).isChecked());
        assertTrue(NotificationController.getInstance2().getStorageService().getBoolean(AppConstants.turnOnLowBandwidthModeResource, false));

        // privacy: the server stops telling the user's contacts that the user joined
        d.drawer().tap("privacy_container").tap("notify_joins_row");
        assertTrue(String.valueOf(d.toast()), d.until(() -> !user.notifyJoins && !((Checkable) d.view("notify_joins_switch")).isChecked()));
        d.back();

        // a promo code adds its credit once, and the balance shown follows the server's
        d.tap("add_credit_button");
        assertTrue(d.current() instanceof BuyCreditActivity);
        d.tap("promo_code").type("code_entry_input", "VT-PROMO-5").tap("code_entry_button");
        assertTrue(d.until(() -> d.app.getString(R.string.promo_code_added).equals(d.toast())));
        assertEquals(7.75, user.balance, 1e-9);
        d.back();
        assertTrue(d.until(() -> shows(d, "balance", "7.75 USD")));
        d.back();

        // a roaming number for a country is saved on the server, then listed as the active one
        d.drawer().tap("roaming").tapText(d.app.getString(R.string.add_new_number_roaming));
        d.type("code_entry_input2", "fr").type("code_entry_input", "+33612345678").tap("code_entry_button");
        assertTrue(d.until(() -> "33612345678".equals(user.roaming.get("FR"))));
        d.tapText(d.app.getString(R.string.my_free_Roamings));
        assertTrue(d.until(() -> d.shown("FR  +33612345678") != null));
        assertTrue(((ListView) d.view("blocked_contact_list")).isItemChecked(0));
        d.back();
        d.back();

        // call forwarding hands the network's code for the number typed to the dialer
        d.drawer().tap("call_forwarding").type("code_entry_input", "+37455123456").tap("code_entry_button");
        assertTrue(d.started.stream().anyMatch(i -> Intent.ACTION_DIAL.equals(i.getAction()) && "**21*+37455123456#".equals(i.getData().getSchemeSpecificPart())));

        // the language chosen is kept for the next start, which the app makes at once
        while (!(d.current() instanceof HomeActivity)) d.back();
        d.drawer().tap("change_language").tapText("Español");
        assertEquals("es", NotificationController.getInstance2().getConfigService().getString(AppConstants.languageCodeKey, "default"));
    }

    @Test
    public void myAccountNameIsSavedOnTheServer() throws Exception {
        String me = Owner.number();
        Device d = Owner.signedIn(me, "secret").drawer();
        // once connected (the balance shows), a home screen that saw it fetches the user's profile
        // from the server on the profiles' worker: the name is edited after that answer is kept,
        // or the answer (the old name) would land on the new one
        assertTrue(d.until(() -> shows(d, "balance_count", "0.50 USD")));
        Field worker = ProfileManager.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(NotificationController.getInstance2().getProfileService())).submit(() -> { }).get(15, TimeUnit.SECONDS);
        d.tap("my_accaunt").tap("edit_profile");
        d.type("edit_first_name", "Ann").type("edit_last_name", "Lee").tap("edit_profile");
        assertTrue(shows(d, "account_id", "Ann"));
        assertTrue(d.until(() -> "Ann".equals(Server.get().users.get(me).firstName) && "Lee".equals(Server.get().users.get(me).lastName)));
        d.back();
        assertTrue(d.until(() -> shows(d, "account_id", "Ann Lee")));
    }

    @Test
    public void freeMinutesAreListedAndRatingTheAppOpensItsStorePageOnce() {
        String me = Owner.number();
        Server.get().user(me, "secret").freeSeconds = 150;
        Device d = Owner.signedIn(me, "secret").drawer();
        // once connected (the balance shows), the engine carries the app's requests
        assertTrue(d.until(() -> shows(d, "balance_count", "0.50 USD")));
        d.tap("add_credit_button").tap("my_free_minutes");
        assertTrue(d.until(() -> d.shown(d.app.getString(R.string.free_minutes_rate)) != null));
        d.tapText(d.app.getString(R.string.title_my_minutes));
        assertTrue(d.until(() -> shows(d, "free_minutes_count", String.format("%.2f %s", 2.5, d.app.getString(R.string.min_text_mining)))));
        d.back();

        // the store page opens once the server has counted the rating
        d.tapText(d.app.getString(R.string.free_minutes_rate)).tap("rate_get_button");
        String page = "http://play.google.com/store/apps/details?id=" + d.app.getPackageName();
        assertTrue(d.until(() -> d.started.stream().anyMatch(i -> page.equals(String.valueOf(i.getData())))));
        d.waitMs(500);
        assertEquals(1, d.started.stream().filter(i -> page.equals(String.valueOf(i.getData()))).count());
        d.back();

        // sharing with friends goes through Facebook, which is not reachable here: its screen opens
        d.tapText(d.app.getString(R.string.share_on_facebook_text));
        assertTrue(d.current() instanceof ShareFacebookActivity);
    }
}
