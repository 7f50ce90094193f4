/*
 * Handles GCM push messages by moving them to the main thread, checking for a stored registration
 * id, a token in the payload and the isRegistred flag, then acting on the status_zangi field. Each
 * of the four recognised statuses takes a five-second wake lock and, on a background thread after
 * one second, starts NativeService and the notification controller when needed and registers with
 * signalling. A NewUser message also marks the joining number as a zangi user, refreshes the
 * contact photo and shows a notification. On some devices at API 21 and 22 a Call also launches
 * WakeUpActivity.
 */
package com.zalrebex.vauxtalk.alarm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.vauxtalk.NativeService;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.WakeUpActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.ContactHelper;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.google.android.gms.gcm.GcmListenerService;

public class ZGcmListener extends GcmListenerService {

    static final String TAG = ZGcmListener.class.getCanonicalName();
    /**
     * Context of the last message handled, set in onReceive.
     */
    Context ctx;
    /**
     * Bound to the main looper so onReceive runs on the UI thread rather than on the GCM worker
     * thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * startwakeactivity launches WakeUpActivity in a new, cleared task kept out of recents;
     * isFulWakeLock picks a full wake lock over a power lock, both held for 5000 ms, and every
     * shown caller passes false for it.
     */
    private void acquireLockForDevice(Context context, boolean startwakeactivity, boolean isFulWakeLock) {

        if (startwakeactivity) {
            Intent activityIntent = new Intent(this, WakeUpActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(activityIntent);
            Logger.d(TAG,"WAKE ACTIVITY IS ON");
        }
        if (isFulWakeLock) {
           ZangiApplication.acquireFullWakeLock(5000);
            Logger.d(TAG,"FULL WAKE UP REQUESTED");
        } else {
            ZangiApplication.acquirePowerLock(5000);
        }

        // Startup work runs off the main thread after a one-second sleep: NativeService starts
        // only if not running, the controller and its secondary part only if not started, and
        // signalling registration happens every time.
        new Thread(new Runnable() {

            @Override
            public void run() {

                synchronized (this) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!NativeService.isRunning()) {
                    ZangiApplication.getContext().startService(new Intent(ZangiApplication.getContext(), NativeService.class));
                }
                if (!NotificationController.getInstance2().isStarted()) {
                    NotificationController.getInstance2().start2();
                    NotificationController.getInstance2().startSecondary();
                }
                NotificationController.getInstance2().getSignallingService().register();

                Logger.d(TAG,String.format("Engine started = %b,  Signaling registered =%b",
                        NotificationController.getInstance2().isStarted(),NotificationController.getInstance2().getSignallingService().isRegistered()));
            }
        }).start();
    }

    @Override
    public void onMessageReceived(final String from, final Bundle data) {

        super.onMessageReceived(from, data);
        // Hands the payload to the main thread, so this method returns right away.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onReceive(getApplicationContext(), data);
            }
        });


    }

    public void onReceive(Context ctx, Bundle intent) {
        Logger.d(TAG,"PING-PONG onReceive  intent = " + intent);
        NotificationController.getInstance2();
        com.google.android.gms.gcm.a_2.a(ctx);
        this.ctx = ctx;

        String deviceToken = intent.getString("token");

        String registered_id = NotificationController.getInstance2().getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID, null);
        // With no stored registration id the message is only logged and dropped.
        if (registered_id == null) {
            Logger.error(TAG, "!!!!!Device ID is NULL logged out" + registered_id);
        } else {
            // A payload without a token is logged and otherwise ignored.
            if (deviceToken == null) {
                Logger.error(TAG, "!!!!!Invalid Device Token old");
                Logger.error(TAG, "!!!!!Invalid Device Token new " + deviceToken);

            } else {
                // Messages are acted on only when the stored isRegistred flag is true; otherwise
                // processing ends at the closing log.
                if (NotificationController.getInstance2().getConfigurationService().getBoolean("isRegistred", false)) {

                    Logger.d(TAG, "!!!!!GCM message status= " + intent.getString("status_zangi"));

                    if ("Call".equalsIgnoreCase(intent.getString("status_zangi"))) {
                        // The SDK range is 21 or 22 (at least 21, below 23); only there does a
                        // Call also open the wake activity.
                        if (ZangiApplication.isXiaomi() && (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT <23)) {
                            acquireLockForDevice(ctx, true, false);
                        } else {
                            acquireLockForDevice(ctx, false, false);
                        }
                    } else if ("Message".equalsIgnoreCase(intent.getString("status_zangi"))) {

                        acquireLockForDevice(ctx, false, false);
                    } else if ("NewUser".equalsIgnoreCase(intent.getString("status_zangi"))) {

                        acquireLockForDevice(ctx, false, false);

                        String jNumber = intent.getString("from_zangi");

                        Logger.d(TAG, "!!!!!Joined number=" + jNumber);

                        ZangiContact contact = NotificationController.getInstance2().getContactService().getContactByNumber(jNumber);

                        // Each number on the contact whose E.164 form equals the joined number is
                        // flagged and the contact saved, once per match.
                        if (contact != null && jNumber != null) {
                            for (ZangiNumber zn : contact.getNumbers()) {
                                if (jNumber.equals(zn.getE164Number())) {
                                    zn.setZangi(true);
                                    NotificationController.getInstance2().getContactService().updateContact(contact, true);
                                }
                            }
                        }

                        // Photo refresh and notification run whenever a contact was found, even if
                        // no number matched exactly.
                        if (contact != null) {
                            Bitmap b = ContactHelper.loadContactPhoto(contact);
                            ContactHelper.updateContactPhoto(contact, b, contact.getPpUriSuffix());
                            // Text is the contact name followed by the localized just_joined_to
                            // string.
                            String notificationText = contact.getName()
                                    + " " + ctx.getString(R.string.just_joined_to);
                            ((NotificationController) NotificationController.getInstance2()).showContactNotification(R.drawable.join_icon_notification,
                                    notificationText, contact);
                        }

                    } else if ("Missed".equalsIgnoreCase(intent.getString("status_zangi"))) {
                        // Missed only wakes the app; other statuses do nothing beyond logging.
                        acquireLockForDevice(ctx, false, false);
                    }
                }
                Logger.d(TAG,"PING-PONG onReceive END  intent = " + intent);
            }
        }
    }
}
