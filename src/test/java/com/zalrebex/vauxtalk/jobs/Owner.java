package com.zalrebex.vauxtalk.jobs;

import com.zalrebex.host.Device;
import com.zalrebex.host.Server;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.model.account.AccountSettings;

/**
 * The phone's owner for the job tests: a number of their own on the stand-in server, and a
 * device whose app was signed in before (the identity that sign-up stores), booted from the
 * launcher as Android starts it.
 */
final class Owner {
    private static int seq = (int) (System.currentTimeMillis() % 100000);

    private Owner() {
    }

    /** A number that no other test uses (Armenian mobile numbers: 374 and eight digits). */
    static synchronized String number() {
        return "3745" + String.format("%07d", ++seq);
    }

    /** Boots the app of a user signed in as this number with this password, which the server knows. */
    static Device signedIn(String number, String password) {
        Server.get().user(number, password);
        AccountSettings account = new AccountSettings();
        account.setUserId(number);
        account.setPassword(password);
        ServiceEngine.getInstance().getRegistrationService().saveIdentity(account, number, "374", "Armenia", true);
        return new Device().boot();
    }
}
