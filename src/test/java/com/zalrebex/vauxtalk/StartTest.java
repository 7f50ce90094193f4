package com.zalrebex.vauxtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalrebex.vauxtalk.screens.register.RegistrationActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start as Android does it: the manifest's application, then its launcher activity, which
 * sends a new user through registration to the screen where the phone number is entered. The
 * config gives it a sandbox of its own, a fresh process as Android starts one: the engine
 * singleton that other tests leave behind in the shared sandbox does not carry over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalrebex.vauxtalk")
public class StartTest {

    @Test
    public void aNewUserIsAskedForTheNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class, next).setup().get();
        // a first start shows the five intro pages before the number screen
        for (int page = 0; page < 5 && registration.findViewById(R.id.user_id) == null; page++) {
            registration.findViewById(R.id.next_button_id).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View number = registration.findViewById(R.id.user_id);
        assertTrue(number != null && number.isShown());
    }
}
