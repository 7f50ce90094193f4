package com.zalrebex.vauxtalk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.host.Device;
import com.zalrebex.vauxtalk.screens.register.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as Android does it: the manifest's application, then its launcher activity, which
 * sends a new user through registration to the screen where the phone number is entered.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void aNewUserIsAskedForTheNumber() {
        Device device = new Device().boot();
        // a first start shows the five intro pages before the number screen
        for (int page = 0; page < 5 && device.find("user_id") == null; page++) device.tap("next_button_id");
        assertTrue(device.current() instanceof RegistrationActivity);
        assertNotNull(device.find("user_id"));
    }
}
