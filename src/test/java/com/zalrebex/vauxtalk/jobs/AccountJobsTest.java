/*
 * Robolectric tests that drive account flows through the app's screens with the Device helper:
 * reaching the number screen, registering with a password and the SMS code, refused input, signing
 * in, password reset, paging through the intro and signing out. The Server from Server.get() is
 * read to find the SMS sent and the stored users, and ShadowZangiWrapper.phone() shows whether the
 * engine is signed in. The helpers chain by returning the device, and they wait with until rather
 * than assuming a screen is ready.
 */
package com.zalrebex.vauxtalk.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.zalrebex.host.Device;
import com.zalrebex.host.Server;
import com.zalrebex.host.ShadowZangiWrapper;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.register.RegistrationActivity;
import com.zalrebex.zangi.ServiceEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-5: the start, sign-up, sign-in, the intro pages and sign-out, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Server server = Server.get();

    /**
     * JUnit runs this after every test, including failed ones.
     */
    @After
    public void stopEngine() {
        // the app's engine threads would outlive the test and reach the next one through the engine stand-in
        ServiceEngine.getInstance().stop();
    }

    /** Boots a new user's app and taps through the intro pages to the number screen. */
    private static Device numberScreen() {
        Device device = new Device().boot();
        // Taps next at most five times and stops as soon as the number field exists, so it works
        // whether or not the intro is shown.
        for (int page = 0; page < 5 && device.find("user_id") == null; page++) device.tap("next_button_id");
        return device;
    }

    /** Enters the number (country code 374) and continues. */
    private static Device enter(Device device, String number) {
        // The number is taken to start with the three digits of code 374, so substring(3) leaves
        // the local part.
        device.type("country_code", "374").type("user_id", number.substring(3)).tap("continue_btn");
        // A new number brings up a confirm dialog, while a known number goes straight to the
        // password field; either one ends the wait.
        device.until(() -> device.find("android:button1") != null || device.find("password_edit_text") != null);
        return device;
    }

    private static Device typePasswords(Device device, String password, String confirm) {
        return device.type("password_edit_text", password).type("password_confirm_edit_text", confirm).tap("continue_btn");
    }

    /** The phone gets the code by SMS; its owner reads it and types it in. */
    private String pin(Device device, String number) {
        // Waits until both the server has sent the SMS and the PIN field is shown.
        device.until(() -> server.lastSms(number) != null && device.find("pin_code") != null);
        device.sms(number);
        // Keeps only the digits of the SMS text, so "Your code: 1234" gives "1234".
        return server.lastSms(number).replaceAll("\\D", "");
    }

    /** Waits until the screen shows this text (a new window is laid out in the next frame). */
    private static boolean sees(Device device, String text) {
        // Returns the result of until, which the tests assert.
        return device.until(() -> device.texts().contains(text));
    }

    private static boolean home(Device device) {
        return device.until(() -> device.current() instanceof HomeActivity);
    }

    @Test
    public void aSignedInUserStartsAtHome() {
        Device device = Owner.signedIn(Owner.number(), "secret");
        assertTrue(home(device));
        // and the engine signs in to the server
        assertTrue(device.until(() -> ShadowZangiWrapper.phone() != null));
    }

    @Test
    public void aNewNumberIsRegisteredWithAPasswordAndTheCodeFromTheSms() {
        String number = Owner.number();
        Device device = enter(numberScreen(), number);
        assertTrue(sees(device, "We will send a PIN code to " + number));
        // button1 confirms the dialog; the next line checks that it has closed.
        device.tap("android:button1");
        assertNull(device.find("android:button1"));
        // A new user picks a password before the PIN step.
        typePasswords(device, "secret12", "secret12");
        String code = pin(device, number);
        // the SMS can be sent again after a minute and a half, counted down in minutes and seconds
        assertTrue(((TextView) device.view("timer_text")).getText().toString().startsWith("Resend the SMS in 01:"));
        device.type("pin_code", code);
        assertTrue(home(device));
        // Registration stores the chosen password on the server.
        assertEquals("secret12", server.users.get(number).password);
    }

    @Test
    public void aBadNumberAWrongCodeAndUnlikePasswordsAreRefused() {
        String number = Owner.number();
        Device device = numberScreen();
        // A two-digit local number is refused before anything is sent.
        device.type("country_code", "374").type("user_id", "12").tap("continue_btn");
        assertTrue(device.until(() -> "The number is not valid".equals(device.toast())));
        enter(device, number).tap("android:button1");
        typePasswords(device, "secret12", "secret13");
        // Checked without waiting, so the mismatch has to be reported by the tap itself.
        assertEquals("The passwords do not match", device.toast());
        typePasswords(device, "secret12", "secret12");
        String code = pin(device, number);
        // Types a code that surely differs from the real one.
        device.type("pin_code", code.equals("0000") ? "1111" : "0000");
        assertTrue(sees(device, "The PIN code is not correct. Please try again."));
        // A wrong code leaves the number unregistered.
        assertFalse(server.users.containsKey(number));
    }

    @Test
    public void anExistingUserSignsInWithTheirPassword() {
        String number = Owner.number();
        server.user(number, "secret12");
        Device device = enter(numberScreen(), number);
        // A known number gets the password field with no dialog first.
        device.type("password_edit_text", "secret12").tap("continue_btn");
        assertTrue(home(device));
    }

    @Test
    public void aWrongPasswordIsRefusedAndAForgottenOneIsResetWithANewCode() {
        String number = Owner.number();
        server.user(number, "secret12");
        Device device = enter(numberScreen(), number);
        device.type("password_edit_text", "wrongpass").tap("continue_btn");
        assertTrue(sees(device, "The password is too short or not valid"));
        device.tap("android:button2"); // forgot password
        assertTrue(sees(device, "We will send a PIN code to " + number));
        device.tap("android:button1");
        typePasswords(device, "newpass12", "newpass12");
        device.type("pin_code", pin(device, number));
        assertTrue(home(device));
        // The reset replaces the stored password.
        assertEquals("newpass12", server.users.get(number).password);
    }

    @Test
    public void theIntroPagesGoForwardAndBack() {
        Device device = new Device().boot();
        ViewPager pages = (ViewPager) device.view("view_pager");
        assertTrue(device.texts().contains("Free calls and messages to other VauxTalk users"));
        // The first intro page has no back button.
        assertNull(device.find("prev_button_id"));
        device.tap("next_button_id").tap("next_button_id");
        assertEquals(2, pages.getCurrentItem());
        device.tap("prev_button_id");
        assertEquals(1, pages.getCurrentItem());
        device.tap("prev_button_id");
        assertEquals(0, pages.getCurrentItem());
        assertNull(device.find("prev_button_id"));
        // Five taps of next from the first page reach the number screen.
        for (int page = 0; page < 5; page++) device.tap("next_button_id");
        assertNotNull(device.find("user_id"));
    }

    @Test
    public void signingOutLeadsBackToTheNumberScreen() {
        Device device = Owner.signedIn(Owner.number(), "secret");
        assertTrue(home(device));
        // the owner swipes the drawer open
        ((DrawerLayout) device.view("drawer_layout")).openDrawer(GravityCompat.START, false);
        device.waitMs(500);
        device.tap("my_accaunt").tap("sign_out_btn");
        assertTrue(device.until(() -> device.find("user_id") != null));
        assertTrue(device.current() instanceof RegistrationActivity);
        // Signing out also ends the engine's link to the server.
        assertTrue(device.until(() -> ShadowZangiWrapper.phone() == null));
    }
}
