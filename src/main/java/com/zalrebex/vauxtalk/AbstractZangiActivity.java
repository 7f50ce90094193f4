/*
 * Base activity shared by the app's screens, built on the NotificationController singleton from
 * which every service getter fetches its service. On each onPause it marks the app as background
 * and starts a thread that rechecks about 3 seconds later and reports the result to the
 * controller; onResume clears the flag at once. A static generation counter makes a recheck from
 * an older pause do nothing. Receivers registered through the overrides are kept in a set that
 * onDestroy unregisters. Placing a call runs from makeCall(String) through validation into
 * makeCall(contact, number, fileTransfer), which creates the session, and then into the private
 * makeCall(av), which opens the call screen.
 */
package com.zalrebex.vauxtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.service.AudioService;
import com.zalrebex.zangi.core.service.ConfigurationService;
import com.zalrebex.zangi.core.service.ContactService;
import com.zalrebex.zangi.core.service.MessageService;
import com.zalrebex.zangi.core.service.PlaybackService;
import com.zalrebex.zangi.core.service.RecentService;
import com.zalrebex.zangi.core.service.StorageService;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class AbstractZangiActivity extends AppCompatActivity {
    /**
     * Static, so all subclass instances share one flag; it is read and written under the class
     * lock in onPause, onResume and BackgroundStateThread.
     */
    private static boolean onBackground = true;
    /**
     * Incremented in every onPause; a delayed check acts only if no later pause has started one.
     */
    private static int backgroundGeneration;
    private static Toast toast;
    protected static String TAG = AbstractZangiActivity.class.getCanonicalName();
    private static final class BackgroundStateThread extends Thread {
        private final WeakReference<AbstractZangiActivity> activityRef;
        /**
         * Captured at construction, after onPause has incremented the counter. Pause A takes 5; a
         * resume and pause B raise it to 6; A's check then sees 5 != 6 and does nothing.
         */
        private final int generation = backgroundGeneration;

        public BackgroundStateThread(AbstractZangiActivity activity) {
            activityRef = new WeakReference<AbstractZangiActivity>(activity);
        }

        @Override
        public void run() {
            super.run();
            // The recheck runs only when the controller has a current activity, which onResume
            // sets; otherwise the thread ends at once.
            if (NotificationController.getInstance().getCurrentActivity() != null) {
                try {
                    synchronized (this) {
                        // Waits up to 3000 ms on the thread's own monitor, giving a quick resume
                        // time to clear onBackground before the recheck.
                        wait(3000);
                    }
                    synchronized (AbstractZangiActivity.class) {
                        // Acts only if no resume has cleared the flag and no later pause has
                        // started a newer check.
                        if (onBackground && generation == backgroundGeneration) {
                            // screenOn holds the negation of isDeviceScreenOn, so when the screen
                            // is off onBackground stays true; otherwise it takes
                            // isAppInBackground().
                            boolean screenOn = !ZangiApplication.isDeviceScreenOn();
                            onBackground = screenOn ? true : ZangiApplication.isAppInBackground();
                            Logger.debug(TAG, "BACKGROUND: value= " + onBackground);
                            NotificationController.getInstance().setBackground(onBackground);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception, including an interrupt during the wait, is printed and the
                    // recheck is dropped.
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Filled by the registerReceiver overrides; being a set, a receiver registered twice is stored
     * once.
     */
    HashSet<BroadcastReceiver> receivers = new HashSet<>();

    /**
     * Only the latest thread is kept; older ones run to their timeout and are neutralised by the
     * generation check.
     */
    private BackgroundStateThread pwThread;
    protected static final int PICK_CONTACT = 15681;

    protected AbstractZangiActivity() {
    }

    /**
     * Non-cancelable dialog: Unblock passes a one-number list and the stored zip code to the block
     * service, and Cancel does nothing.
     */
    private void blockedContactCallOrSendMessageAlert(final String number) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(this);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(R.string.block_contact_call_or_send_message_text);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> numbers = new ArrayList<String>();
                numbers.add(number);
                NotificationController.getInstance().getBlockService().unblockNumbers(numbers,
                        getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        DialogUtils.showDialog(alertDialog);
    }

    /**
     * Sends the home intent through the controller's context; FLAG_ACTIVITY_NEW_TASK lets it start
     * from a context that is not an Activity.
     */
    public static void goToBackground() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        NotificationController.getInstance().getContext().startActivity(intent);
    }

    /**
     * Stores the session key and callScreenAction 1 in MainZangiActivity's arguments, then asks
     * the screen service to show the call screen with a bundle holding the key; it returns true on
     * every path.
     */
    private boolean makeCall(AvSession av) {
        MainZangiActivity.getArguments().putString("com.zalrebex.vauxtalk.AV_SESSION_ID", av.getSessionKey());
        synchronized (AvSession.LOCK) {
            MainZangiActivity.getArguments().putInt(AppConstants.callScreenAction, 1);
            Intent intent = new Intent(ZangiApplication.getContext(), CallingFragmentActivity.class);
            Bundle b = new Bundle();
            b.putString("com.zalrebex.vauxtalk.AV_SESSION_ID", av.getSessionKey());
            intent.putExtras(b);
            getScreenService().showCallScreen(b);
            return true;
        }
    }

    /**
     * Changes the JVM default locale and the app configuration together, sets the layout direction
     * on API 17 and up, and applies the stored FONT_SCALE_SIZE, falling back to the current scale.
     */
    public static void setLocaleEn(Context context, String en) {
        Locale locale = new Locale(en);
        Locale.setDefault(locale);
        Configuration config = context.getApplicationContext().getResources().getConfiguration();
        config.locale = locale;
        if (Build.VERSION.SDK_INT >= 17) {
            config.setLayoutDirection(locale);
        }
        float fontScaleSize = NotificationController.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", config.fontScale);
        config.fontScale = fontScaleSize;

        context.getApplicationContext().getResources().updateConfiguration(config, null);
    }

    /**
     * These getters look up the NotificationController singleton on each call rather than caching
     * a reference.
     */
    protected ConfigurationService getConfigurationService() {
        return NotificationController.getInstance().getConfigurationService();
    }

    protected ContactService getContactService() {
        return NotificationController.getInstance().getContactService();
    }

    protected NotificationController getEngine() {
        return (NotificationController) NotificationController.getInstance();
    }

    protected MessageService getMessagingService() {
        return NotificationController.getInstance().getMessagingService();
    }

    protected RecentService getRecentService() {
        return NotificationController.getInstance().getRecentService();
    }

    protected FragmentNavigator getScreenService() {
        return getEngine().getHelper();
    }

    protected AudioService getSignallingService() {
        return NotificationController.getInstance().getSignallingService();
    }

    protected PlaybackService getSoundService() {
        return NotificationController.getInstance().getSoundService();
    }

    protected StorageService getStorageService() {
        return NotificationController.getInstance().getStorageService();
    }

    /**
     * True only for receivers added through the overrides below and not since removed by the
     * one-argument unregisterReceiver.
     */
    public boolean isReceiverRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }

    /**
     * Returns null and shows an alert if any session already exists; otherwise it creates the
     * session inside AvSession.LOCK and fills in its remote details outside it.
     */
    public AvSession makeCall(String contact, String number, boolean fileTransfer) {
        Logger.debug(TAG, "!!!!!Calling to " + number);
        final AvSession av ;
        synchronized (AvSession.LOCK) {
            if (AvSession.getSessionCount() > 0) {
                showCustomAlert(R.string.is_on_anoter_call);
                return null;
            }
            // The value from getSecondCheckPhaseActualDuration is passed to the session factory as
            // its event id.
            long eventId = NotificationController.getInstance().getSignallingService().getSecondCheckPhaseActualDuration();
            if (fileTransfer) {
                // File transfer uses an audio-only session with the zero-padded number; a normal
                // call uses an AudioVideo outgoing session.
                av = AvSession.createAudioSession(AppUtils.padWithZeros(number), eventId);
            } else {
                av = AvSession.createOutgoing(MediaType.AudioVideo, number, eventId);
            }
        }
        if (av != null) {
            // The remote id gets a plus prefix: number "37400" becomes "+37400".
            av.setRemoteId("+" + number);
            av.setRemoteName(contact);
            av.setContactName(contact);
            makeCall(av);
            return av;
        }
        return null;
    }

    /**
     * Returns true only when a session is created. Empty input returns false without any alert,
     * and each other rejection shows one toast.
     */
    public boolean makeCall(String callTo) {
        boolean made = false;
        if (!StringUtils.isEmpty(callTo)) {
            // Reduces the input to digits, using the stored zip code; the checks below use this
            // value, not callTo.
            String number = PhoneNumberUtils.getNumberDigits(callTo, getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
            // A number on the block list gets the unblock dialog, and no call is made.
            if (NotificationController.getInstance().getBlockService().getBlockedNumber(number) != null) {
                blockedContactCallOrSendMessageAlert(number);
                return made;
            }
            // When isOnline() returns false, the not-connected alert is shown and no call is
            // placed.
            if (getSignallingService().isOnline()) {
                if (number != null) {
                    // A number equal to the stored IDENTITY_DISPLAY_NAME value is refused with the
                    // same-number alert.
                    if (number.equals(getConfigurationService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", ""))) {
                        showCustomAlert(R.string.same_number_as_registred);
                    } else {
                        synchronized (AvSession.LOCK) {
                            if (AvSession.getSessionCount() > 0) {
                                showCustomAlert(R.string.is_on_anoter_call);
                                return made;
                            }
                        }
                        // The raw callTo becomes the contact name and the normalised digits the
                        // number to dial.
                        AvSession av = makeCall(callTo, number, false);
                        // A null session shows the calling alert and made stays false.
                        if (av == null) showCustomAlert(R.string.calling);
                        else made = true;
                    }
                } else showCustomAlert(R.string.invalid_number);
            } else showCustomAlert(R.string.not_connected_system_error);
        }
        return made;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TAG is static, so each onCreate overwrites it for every instance; log lines use the
        // class name of the most recently created activity.
        TAG = this.getLocalClassName();
        Logger.debug(TAG, "!!!!!onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "!!!!!onDestroy");

        // Passing true keeps unregisterReceiver from removing from the set while it is being
        // iterated, which would throw ConcurrentModificationException; the set is cleared after
        // the loop.
        for (BroadcastReceiver r : receivers) {
            try {
                unregisterReceiver(r,true);
            } catch (Throwable e) {
                Logger.error(TAG, e.getMessage() + r);
            }
        }
        receivers.clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // processKeyDown gets the first chance; only keys it does not consume reach the default
        // handling.
        boolean handled = processKeyDown(keyCode, event);
        if (handled) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debug(TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (getConfigurationService().getBoolean(AppConstants.firstLoginSuccessKey, false)) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd:MMMM:yyyy");
            String format = simpleDateFormat.format(c.getTime());
        }

        // The increment happens under the lock before the thread is built, so the new thread
        // captures the new generation and earlier threads see a mismatch.
        synchronized (AbstractZangiActivity.class) {
            onBackground = true;
            backgroundGeneration++;
        }
        Logger.debug(TAG, "!!!!!onPause");
        // A new thread is started on every pause; the generation check decides which of them may
        // act.
        pwThread = new BackgroundStateThread(this);
        pwThread.start();

    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.debug(TAG, "!!!!!onResume");
        // Clearing the flag and notifying the engine in one locked block keeps a pending recheck
        // from running between the two.
        synchronized (AbstractZangiActivity.class) {
            onBackground = false;
            getEngine().setBackground(onBackground);
        }
        // Setting the current activity is what lets later BackgroundStateThread runs do their
        // recheck.
        getEngine().setCurrentActivity(this);
        getEngine().getContactService().refreshContacts();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        Logger.debug(TAG, "!!!!!!!!TRIM ON LOW MEMORY!!!!!!!!");

    }

    /**
     * The back key on its first press is consumed: HomeActivity goes to the home screen and other
     * activities call onBackPressed, except on the HOME_T1 screen, where false passes it on.
     * Volume keys are never consumed.
     */
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (TAG != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getRepeatCount() == 0) {
                	// On this screen, returning false leaves the back key to the default
                	// onKeyDown.
                	if (ZangiBaseFragment.getCurrentScreen() == ZangiBaseFragment.ScreenType.HOME_T1){
                		return false;
                	}
                    if (this instanceof HomeActivity) {
                        goToBackground();
                    } else {
                        onBackPressed();
                    }
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (ZangiBaseFragment.getCurrentScreen() == ZangiBaseFragment.ScreenType.AV_T) {
                    Logger.info(TAG, "intercepting volume changed event");
                }
                return false;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Only the first menu press is consumed; its repeats fall through to false.
                if (event.getRepeatCount() == 0) return true;
            }
        }
        return false;
    }

    // Tracks registered receivers so they can be unregistered in onDestroy
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        return super.registerReceiver(receiver, filter);
    }

    // The flags form (RECEIVER_NOT_EXPORTED) and the permission form (the call broadcasts) are
    // tracked too, so isReceiverRegistered and the onDestroy clean-up see receivers registered
    // through them.
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        receivers.add(receiver);
        return super.registerReceiver(receiver, filter, flags);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler) {
        receivers.add(receiver);
        return super.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // The one-argument form also drops the receiver from the tracked set.
        unregisterReceiver(receiver, false);
    }

    /**
     * A receiver that is not registered raises IllegalArgumentException, which is logged and not
     * rethrown.
     */
    public void unregisterReceiver(final BroadcastReceiver receiver, boolean isCalledOnActivityDestroy) {
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "!!!!!Can't remove receiver " + receiver + e.getMessage() + " onDestroy=" + isCalledOnActivityDestroy);
        }
        // During onDestroy the set is being iterated, so removal is skipped and the set is cleared
        // afterwards.
        if (!isCalledOnActivityDestroy) {
            receivers.remove(receiver);
        }
    }

    /**
     * Shows one custom long toast at a time, inflated from the application context with the given
     * string id.
     */
    public void showCustomAlert(int text) {
        Context cnt = ZangiMainApplication.getContext();
        LayoutInflater inflater = LayoutInflater.from(cnt);
        final View toastRoot = inflater.inflate(R.layout.toast_layout, null);
        TextView message = (TextView) toastRoot.findViewById(R.id.toast_layout_text);
        message.setText(text);
        // The toast is static, so a new alert from any activity cancels the one still showing.
        if (toast != null) toast.cancel();
        toast = new Toast(cnt);
        toast.setView(toastRoot);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Opens the system insert-contact screen with the phone prefilled; its result comes back with
     * request code PICK_CONTACT.
     */
    public void startNativeContactActivity(boolean sendTo, String number) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        String phone = PhoneNumberUtils.getNumberDigits(number, getConfigurationService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
        if (phone != null) {
            // If the normalised number matches a known profile, its resolved display name is
            // prefilled as well.
            Profile contact = NotificationController.getInstance().getProfileService().getProfileByNumber(phone);
            if (contact != null)
                intent.putExtra(ContactsContract.Intents.Insert.NAME, ProfileManager.resolveDisplayName(contact, ""));
        }
        intent.putExtra("finishActivityOnSaveCompleted", true);
        startActivityForResult(intent, PICK_CONTACT);

    }
}
