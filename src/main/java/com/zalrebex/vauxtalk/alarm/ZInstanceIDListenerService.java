/*
 * Reacts to an InstanceID token refresh by starting RegistrationIntentService, which fetches the
 * new token and registers it if it changed.
 */
package com.zalrebex.vauxtalk.alarm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class ZInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "ZInstanceIDListenerService";

    /**
     * Called if the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
