/*
 * Fetches the GCM registration token on a worker thread and, when it differs from the stored one,
 * registers it with the server and saves it with the app version, SDK level and an expiry time.
 * Saving happens only after the server accepts the token, so a failed attempt leaves the old
 * stored id in place. Any exception during the fetch or save is logged and the service ends.
 */
package com.zalrebex.vauxtalk.alarm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.util.Logger;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {
    /**
     * 1000 * 3600 * 24 is 86,400,000 ms, one day, and still fits in an int; multiplying by 6L
     * makes the result long, 518,400,000 ms for six days.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 6L;
    private static final String TAG = "RegistrationIntentService";

    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Reads versionCode of the installed package; a lookup failure is rethrown unchecked, which
     * the catch in onHandleIntent logs.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Token, app version, SDK level and expiry (now plus 6 days) are saved after the server call.
     * A failed server registration is logged and nothing is saved, so the token is registered again later.
     */
    private void saveNewDeviceToken(String token) {
        ConfigurationService configurationService = NotificationController.getInstance2().getConfigurationService();
        int currentVerion = getAppVersion(getApplicationContext());
        try {
            Logger.d(TAG, "AppHTTPServices.getInstance().registerPushNotification(regId)");
            ServiceResult<String> result = ZangiHttpService.getInstance().registerPush(token);
            // A network failure comes back as a null result, not as an IOException.
            if (result == null || !result.isOk()) {
                Logger.d(TAG, "Unable register GCM ID to App");
                return;
            }
        } catch (IOException e) {
            Logger.d(TAG, "Unable register GCM ID to App");
            return;
        }

        Logger.d(TAG,"GCM Saving regId= on app version " + currentVerion);

        configurationService.putString(PreferenceKeys.REGISTRATION_ID,token,true);
        configurationService.putInt(PreferenceKeys.APP_VERSION, currentVerion,true);

        configurationService.putInt(PreferenceKeys.SDK_VERSION, Build.VERSION.SDK_INT,true);

        // Expiry is the current time plus six days, stored as epoch milliseconds.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        Logger.d(TAG,"GCM Saved regId");
        configurationService.putLong(PreferenceKeys.SERVER_EXPIRATION_TIME_MS,expirationTime,true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String deviceToken = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM", null);

            Logger.d(TAG, "GCM Registration Token received");

            // A stored id of null never equals the token, so the first token is always sent to the
            // server; a null token throws here and lands in the catch.
            if (!deviceToken.equals(NotificationController.getInstance2().getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID, null))) {
                saveNewDeviceToken(deviceToken);
            } else {
                Logger.d(TAG, "!!!! PUSH TOKENS ARE IDENTICAL, NOT SAVING");
            }
        } catch (Exception e) {
            Logger.logException(TAG, "Failed to complete token refresh", e);
        }
    }
}
