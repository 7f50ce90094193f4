/*
 * Builds and posts the app's Android notifications for chat messages, missed calls, contact joins
 * and ongoing calls, and serves as the app's ServiceEngine singleton. Each public show method
 * passes an integer command to showNotification, which asks buildNotification for the matching
 * notification and posts it under an id. That id is the command itself, except for chat messages,
 * whose id is the hash of the sender jid; those ids are also kept in messageNotificationIds so the
 * cancel methods can remove them later. Call notifications are only built and returned here, not
 * posted. The class also switches alarm schedules and audio and presence state between foreground
 * and background, and creates its helper objects lazily.
 */
package com.zalrebex.vauxtalk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.zalrebex.vauxtalk.alarm.AlarmReceiver;
import com.zalrebex.vauxtalk.screens.CallActivity;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.image.LetterTileProvider;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.ConnectionToastManager;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.vauxtalk.voice.VoiceMessageManager;
import com.zalrebex.vauxtalk.voice.impl.FragmentNavigatorImpl;
import com.zalrebex.vauxtalk.voice.impl.VoiceMessageManagerImpl;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiNativeService;
import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.audio.ProfileManager;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentRecord;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.github.nativehandler.NativeCrashHandler;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.Set;

public class NotificationController extends ServiceEngine {

    private static final String LOG_TAG = NotificationController.class.getCanonicalName();
    /**
     * Set once by getDataProvider using double-checked locking. Because the field is volatile, a
     * thread that reads it outside the lock sees the fully constructed instance.
     */
    private volatile VoiceMessageManager contactProvider;
    /**
     * Created on first use by getHelper, without locking.
     */
    private FragmentNavigator vauxStore;
    // The ids (jid hashes) of the chat message notifications posted, for cancelMessageNotification.
    private final Set<Integer> messageNotificationIds = new HashSet<Integer>();
    /**
     * This is the parent of the app's files directory. For example, a files dir of
     * /data/data/pkg/files gives /data/data/pkg. It is computed during class initialization, so
     * ZangiApplication's context must already exist when this class is first used. The same path
     * is passed to ZangiWrapper.init and to copyPemFiles.
     */
    public static final String dataDir = ZangiApplication.getContext().getFilesDir().getParent();
    private static final String libDir = String.format("%s/lib", dataDir);
    /**
     * Shared by all callers of showThrottledMessageNotification. Starting at -1 makes the first
     * time difference larger than 1000, so the first message is always shown.
     */
    private static long lastNotifyTime = -1;
    /**
     * Stays null until setAlarmReceiver is called. setBackground checks for null before switching
     * alarms.
     */
    private AlarmReceiver alarmReceiver;

    static {
        // Runs once at class initialization, so the library is loaded before any constructor runs.
        // A missing library (UnsatisfiedLinkError) only shows a toast.
        try {
            System.loadLibrary("zangicore");
        } catch (Throwable e) {
            Toast.makeText(ZangiApplication.getContext(), R.string.not_supported,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reached only through getInstance2, so native init and crash-handler registration run once
     * per process.
     */
    private NotificationController() {
        ZangiWrapper.init(dataDir);
        new NativeCrashHandler().registerForNativeCrash(ZangiApplication.getInstance());
    }

    /**
     * Uses the system notification sound unless the app is configured not to, or the system has no
     * default. In either of those cases it falls back to the sound bundled in the app's raw
     * resources.
     */
    private Uri getDefaultSoundUri() {
        Uri tmp = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (AppConstants.useDefaultNotificationSound == false || tmp == null) {
            tmp = Uri.parse("android.resource://com.zalrebex.vauxtalk/" + R.raw.sound_notifaction);
        }
        return tmp;
    }

    /**
     * Switches on the command and returns a ready notification. It returns null when join pushes
     * are disabled. For an unknown command, or a missed-call command with a null record, it
     * returns the preliminary notification created first. The obj argument must match the command:
     * a ZangiContact, a MsgNotification or a RecentRecord.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification buildNotification(int command, int imgRes, String title, Object obj) {
        // This is the starting value. Most cases replace it with a builder result, but the default
        // case returns it as is.
        Notification notification = new Notification(imgRes, "", System.currentTimeMillis());
        PendingIntent pendingNotifyIntent;
        NotificationCompat.Builder builder;
        Context mainContext = ZangiApplication.getContext();
        // Only the 19833895 case uses this intent and the flag set on it.
        Intent intent = new Intent(mainContext, MainZangiActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (command) {
        case 19833897: {
            // If the join push setting is off, the result is null, so showNotification posts
            // nothing.
            if (chatService.getBoolean(AppConstants.joinPushKey, AppConstants.joinPushDefault)) {
                Intent in = new Intent(mainContext, NavigationManagerActivity.class);
                ZangiContact profile = (ZangiContact) obj;
                in.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_CONTSHARE_SCREEN);
                // A null contact still yields a notification, but the intent then carries no
                // selected contact id.
                if (profile != null) {
                    in.putExtra(
                            "com.zalrebex.vauxtalk.selectedcontactextid",
                            profile.getExtId());
                }
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code. Tapping therefore always delivers the most recent contact id.
                PendingIntent mIntent = PendingIntent.getActivity(mainContext, command,
                        in, PendingIntent.FLAG_UPDATE_CURRENT);
                builder = new NotificationCompat.Builder(mainContext).setTicker(title)
                        .setColor(0x17a5de)
                        .setContentTitle("Messenger").setAutoCancel(true)
                        .setSmallIcon(imgRes).setContentIntent(mIntent)
                        .setContentText(title).setDefaults(6)
                        .setLights(Color.BLUE, 100, 3000);
                // No sound while a GSM call or an app call holds the audio; the same rule is repeated in
                // the cases below.
                if (!getCallService().isInGsmCall() && !getCallService().isAudioRouted()) {
                    builder.setSound(getDefaultSoundUri());
                }
                notification = builder.build();
            } else {
                notification = null;
            }
            break;
        }
        case 19833893: {
            MsgNotification msgObj = (MsgNotification) obj;
            Intent msgIntent = new Intent(mainContext, NavigationManagerActivity.class);
            Intent callIntent = new Intent(mainContext, CallActivity.class);
            Logger.d(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!mainContext=" + mainContext);
            // One id per conversation. A new message from the same jid replaces that chat's
            // notification rather than adding another. hideNotification cancels by the same jid
            // hash.
            int notifyId = msgObj.getJid().hashCode();

            msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The hide extra tells CallActivity that it was opened from a message notification.
            callIntent.putExtra(AppConstants.callingAction, msgObj.getNumber());
            callIntent.putExtra(AppConstants.hideMsgNotificationAction, true);
            msgIntent.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_SMS);
            msgIntent.putExtra(AppConstants.unreadMsgAction, msgObj);

            // these texts are looked up but not shown; only stickers get a localized text
            if (msgObj.getMessage().equals("location message")) {
                mainContext.getString(R.string.send_location_message);
            } else if (msgObj.getMessage().equals("photo message")) {
                mainContext.getString(R.string.send_image_message);
            } else if (msgObj.getMessage().equals("video message")) {
                mainContext.getString(R.string.send_video_message);
            } else if (msgObj.getMessage().equals("voice message")) {
                mainContext.getString(R.string.send_video_message);
            }
            String messageText;
            if (msgObj.getMessage().equals("sticker")) {
                messageText = mainContext.getString(R.string.send_sticker);
            } else {
                // Rewrites the literal token #[freeminutes]* into plain text. For example, "Use
                // #[freeminutes]* now" becomes "Use get free minutes now". Sticker messages get a
                // localized label instead.
                messageText = msgObj.getMessage().replaceAll("\\#\\[freeminutes\\]\\*", "get free minutes");
            }
            int unreadCount;
            // A conversation with a single unread message leaves the count at 0. Only two or more
            // unread messages set a number on the notification.
            if (chatService != null && chatService.getMessageCount(msgObj.getJid()) > 1) {
                unreadCount = chatService.getMessageCount(msgObj.getJid());
            } else {
                unreadCount = 0;
            }
            String ticker = msgObj.getDisplayName() + ": " + messageText;
            // Both PendingIntents share the request code notifyId, but they target different
            // activities, so the system keeps them separate. Using a per-jid request code also
            // keeps each chat's extras from overwriting another chat's.
            PendingIntent msgSenderIntent = PendingIntent.getActivity(mainContext, notifyId,
                    msgIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent callSenderIntent = PendingIntent.getActivity(mainContext, notifyId,
                    callIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            String senderName = msgObj.getDisplayName();
            ZangiContact contact;
            // The contact lookup is skipped when the contact service is not yet available.
            if (contactService != null) {
                contact = getInstance2().getContactService().getContactByNumber(msgObj.getNumber());
            } else {
                contact = null;
            }
            Bitmap largeIcon;
            // For a known contact, the avatar is picked in this order: the system contact photo,
            // then the saved profile picture, then a letter tile built from the name.
            if (contact != null && contact.getExtId() != null) {
                Bitmap photo = loadContactPhoto(mainContext, contact.getExtId().longValue());
                // The profile picture path is PROFILE_PICTURE_DIR + the contact's picture suffix +
                // "/avatar.png".
                if (photo == null && contact.getPpUriSuffix() != null) {
                    photo = BitmapFactory.decodeFile(StorageManager.PROFILE_PICTURE_DIR + contact.getPpUriSuffix() + "/avatar.png",
                            new BitmapFactory.Options());
                }
                if (photo != null) {
                    largeIcon = toCircleBitmap(photo);
                } else {
                    // The letter tile is built from the first name, last name and extId, then
                    // scaled to 40dp.
                    largeIcon = Bitmap.createScaledBitmap(getAvatarBitmap(contact.getFirstName(), contact.getLastName(),
                            contact.getExtId().longValue()), AppUtils.dpToPxSystem(40), AppUtils.dpToPxSystem(40), true);
                }
            } else if (msgObj.getNumber().equalsIgnoreCase("vauxtalk")) {
                // Messages from the special "vauxtalk" number, matched case-insensitively, show
                // the app icon.
                largeIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mainContext.getResources(),
                        R.drawable.zangi_icon), AppUtils.dpToPxSystem(40), AppUtils.dpToPxSystem(40), true);
            } else {
                // Unknown senders are matched by their digits, normalized with the configured zip
                // code. A stored profile can then supply both a display name and an avatar.
                String number = PhoneNumberUtils.getNumberDigits(msgObj.getNumber(),
                        configService.getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                Bitmap photo;
                if (number != null) {
                    Profile profile = getInstance2().getProfileService().getProfileByNumber(number);
                    if (profile != null) {
                        senderName = ProfileManager.resolveDisplayName(profile, senderName);
                        if (profile.getImg() != null && !profile.getImg().isEmpty()) {
                            // If the avatar file cannot be decoded, toCircleBitmap gets null and
                            // returns null, so the default avatar below is used.
                            photo = toCircleBitmap(BitmapFactory.decodeFile(StorageManager.PROFILE_PICTURE_DIR + number + "/avatar.png",
                                    new BitmapFactory.Options()));
                        } else {
                            photo = null;
                        }
                    } else {
                        photo = null;
                    }
                } else {
                    photo = null;
                }
                // Every branch ends with a 40dp large icon.
                largeIcon = Bitmap.createScaledBitmap(photo == null
                        ? BitmapFactory.decodeResource(mainContext.getResources(), R.drawable.chat_default_avatar)
                        : photo, AppUtils.dpToPxSystem(40), AppUtils.dpToPxSystem(40), true);
            }
            // The app's own sender gets a notification titled "Messenger" with no call or reply
            // actions.
            if (msgObj.getNumber().equalsIgnoreCase("vauxtalk")) {
                builder = new NotificationCompat.Builder(mainContext).setSmallIcon(imgRes).setDefaults(6)
                        .setColor(0x17a5de).setTicker("Messenger: " + messageText).setAutoCancel(true)
                        .setContentIntent(msgSenderIntent).setContentTitle("Messenger").setContentText(messageText)
                        .setLights(Color.BLUE, 100, 3000).setNumber(unreadCount).setLargeIcon(largeIcon);
            } else {
                // Other senders get call and message actions. Both actions carry the same notifyId
                // request code as the tap action.
                builder = new NotificationCompat.Builder(mainContext).setSmallIcon(imgRes).setDefaults(6)
                        .setTicker(senderName + ": " + messageText).setAutoCancel(true).setColor(0x17a5de)
                        .setContentIntent(msgSenderIntent).setContentTitle(senderName).setContentText(messageText)
                        .setLights(Color.BLUE, 100, 3000)
                        .addAction(R.drawable.notifications_call_button,
                                mainContext.getString(R.string.titel_call),
                                callSenderIntent)
                        .addAction(R.drawable.notifications_message_button,
                                mainContext.getString(R.string.text_message),
                                msgSenderIntent).setNumber(unreadCount).setLargeIcon(largeIcon);
            }
            if (!getCallService().isInGsmCall() && !getCallService().isAudioRouted()) {
                builder.setSound(getDefaultSoundUri());
            }
            notification = builder.build();
            break;
        }
        case 19833895:
            // Opens MainZangiActivity with action 3. The request code is the command.
            intent.putExtra("action", 3);
            notification.defaults |= Notification.DEFAULT_SOUND;
            pendingNotifyIntent = PendingIntent.getActivity(mainContext, command, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = new NotificationCompat.Builder(mainContext).setContentIntent(pendingNotifyIntent)
                    .setSmallIcon(imgRes)
                    .setColor(0x17a5de)
                    .setAutoCancel(true).setContentTitle("Messenger")
                    .setTicker(title).setDefaults(Notification.DEFAULT_SOUND).build();
            break;
        case 19833892:
        case 19833898: {
            // This case serves both call commands. It uses the engine's context rather than the
            // application context.
            Context context = getContext();
            Intent callingIntent = new Intent(context, CallingFragmentActivity.class);
            // A trailing space is appended to the title, so "Alice" becomes "Alice ". The result
            // is used as both ticker and text.
            title = String.format("%s ", title);
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            callingIntent.putExtra("action", 2);
            callingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // When no HomeActivity instance exists, the call screen opened from the notification
            // is kept out of the recents list.
            if (HomeActivity.sInstance == null) {
                callingIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            int notifyId = command;
            // The two call commands use different request codes, so each keeps its own
            // PendingIntent even though the intents are otherwise equal. The built notification is
            // ongoing and not auto-cancelled, so it stays until cancelCallNotifications,
            // cancelMissedCallNotifications or cancelAllNotifications removes it.
            PendingIntent activity = PendingIntent.getActivity(context, notifyId, callingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Set icon and text used in the notification bar
             notification = new NotificationCompat.Builder(context)
                            .setContentIntent(activity)
                            .setSmallIcon(imgRes)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setColor(0x17a5de)
                            .setContentTitle("Messenger")
                            .setTicker(title)
                            .setContentText(title).build();

            break;
        }
        case 19833899: {
            Intent recentCallIntent = new Intent(mainContext, NavigationManagerActivity.class);
            // If the record is null, nothing below runs and the preliminary notification is
            // returned.
            RecentRecord recentRecord = (RecentRecord) obj;

            if (recentRecord != null) {
                // This sound setting is checked again below, before the sound is attached.
                if (getConfigService().getBoolean(AppConstants.chatNotificationSoundKey, true)) {
                    int defaults = notification.defaults;
                    notification.defaults = defaults | 1;
                }

                String missedCallTitle = "";
                String missedCallContent = "";

                // The contact is looked up by the normalized number. The result decides both the
                // title and the chat jid built further down.
                ZangiContact contact = getContactService().getContactByNumber(recentRecord.getNormalizedNumber());
                if (recentRecord.getStatus().equals( "Missed call")) {
                    missedCallTitle = contact != null ? contact.getName() : recentRecord.getNormalizedNumber() != null  ? chatService.getConversation(recentRecord.getNormalizedNumber() + "@msg.chat.example") != null ? "+" + recentRecord.getNormalizedNumber() : (chatService
                            .getMessages(recentRecord.getNormalizedNumber() + "@msg.chat.example", 1, 0).size() > 0 ? "+"
                            + recentRecord.getNormalizedNumber() : recentRecord.getDisplayName()) : recentRecord.getDisplayName();
                    missedCallContent = mainContext.getString(R.string.missed_call_title);
                } else if (recentRecord.getStatus().substring(0, recentRecord.getStatus().indexOf("("))
                        .equals("Missed calls ")) {
                    // Statuses such as "Missed calls (3)" match here, because the text before "("
                    // is "Missed calls ". The count between the parentheses becomes the content,
                    // for example "3 " followed by the missed calls string.
                    missedCallTitle = contact != null ? contact.getName() : recentRecord.getNormalizedNumber() != null  ? chatService.getConversation(recentRecord.getNormalizedNumber() + "@msg.chat.example") != null ? "+" + recentRecord.getNormalizedNumber() : (chatService
                            .getMessages(recentRecord.getNormalizedNumber() + "@msg.chat.example", 1, 0).size() > 0 ? "+"
                            + recentRecord.getNormalizedNumber() : recentRecord.getDisplayName()) : recentRecord.getDisplayName();

                    if (missedCallTitle != null) {
                        missedCallContent = recentRecord.getStatus().substring(
                                recentRecord.getStatus().indexOf("(") + 1,
                                recentRecord.getStatus().indexOf(")"))
                                + " "
                                + mainContext.getString(R.string.missed_calls_title);
                    } else {
                        missedCallContent = recentRecord.getStatus().substring(
                                recentRecord.getStatus().indexOf("(") + 1,
                                recentRecord.getStatus().indexOf(")"))
                                + " "
                                + mainContext.getString(R.string.missed_calls_title);
                    }

                } else {
                    // Any other status still takes the text between the parentheses as the count.
                    // The title stays empty here.
                    missedCallContent = recentRecord.getStatus().substring(
                            recentRecord.getStatus().indexOf("(") + 1,
                            recentRecord.getStatus().indexOf(")"))
                            + " "
                            + mainContext.getString(R.string.missed_calls_title);
                }

                recentCallIntent.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_MISSED_CALL);
                recentCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingRecentIntent = PendingIntent.getActivity(mainContext,
                        command, recentCallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // An empty or one-character title, as in the branch above, gives a plain
                // notification with no call or message actions.
                if (missedCallTitle.length() > 1) {

                    // This MsgNotification lets the message action open the chat with this caller,
                    // just as a chat notification would.
                    MsgNotification msgObj = new MsgNotification();

                    if(recentRecord.getDisplayName().length()==0){
                        msgObj.setDisplayName(recentRecord.getNumber());
                    }else{
                        msgObj.setDisplayName(recentRecord.getDisplayName());
                    }
                    msgObj.setNumber(recentRecord.getNumber());

                    String jID = "";

                    // The jid gets its number either from the normalized number, when a contact or
                    // chat history exists, or from the raw number, dropping a leading "+".
                    if (contact != null) {
                        jID = recentRecord.getNormalizedNumber() + "@msg.chat.example";
                        msgObj.setDisplayName(contact.getName());
                        msgObj.setNumber("+" + recentRecord.getNormalizedNumber());
                    }  else if(recentRecord.getNormalizedNumber()!=null) {
                        if (chatService.getConversation(recentRecord.getNormalizedNumber() + "@msg.chat.example")!= null || chatService
                                .getMessages(recentRecord.getNormalizedNumber() + "@msg.chat.example", 1, 0).size() > 0) {
                            jID = recentRecord.getNormalizedNumber() + "@msg.chat.example";
                            msgObj.setNumber("+" + recentRecord.getNormalizedNumber());
                            msgObj.setDisplayName("+" + recentRecord.getNormalizedNumber());
                        } else {
                            if(recentRecord.getDisplayName().length()==0) {
                                if (recentRecord.getNumber().substring(0, 1).equals("+")) {
                                    jID = recentRecord.getNumber().substring(1, recentRecord.getNumber().length()) + "@msg.chat.example";
                                } else {
                                    jID = recentRecord.getNumber() + "@msg.chat.example";
                                }
                            }else{
                                if (recentRecord.getDisplayName().substring(0, 1).equals("+")) {
                                    jID = recentRecord.getDisplayName().substring(1) + "@msg.chat.example";
                                } else {
                                    jID = recentRecord.getNumber() + "@msg.chat.example";
                                }
                            }
                        }

                    }  else{
                        if(recentRecord.getDisplayName().length()==0) {
                            if (recentRecord.getNumber().substring(0, 1).equals("+")) {
                                jID = recentRecord.getNumber().substring(1, recentRecord.getNumber().length()) + "@msg.chat.example";
                            } else {
                                jID = recentRecord.getNumber() + "@msg.chat.example";
                            }
                        }else{
                            if (recentRecord.getDisplayName().substring(0, 1).equals("+")) {
                                jID = recentRecord.getNumber().substring(1, recentRecord.getNumber().length()) + "@msg.chat.example";
                            } else {
                                jID = recentRecord.getNumber() + "@msg.chat.example";
                            }
                        }

                    }

                    msgObj.setJid(jID);

                    Intent intent1 = new Intent(mainContext, NavigationManagerActivity.class);
                    Intent intent2 = new Intent(mainContext, CallActivity.class);
                    // The jid hash is the same id scheme the chat notifications use, so the
                    // message action's request code matches that conversation.
                    int notifyId = jID.hashCode();

                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent2.putExtra(AppConstants.callingAction, msgObj.getNumber());
                    intent1.putExtra(AppConstants.zangiAction, NavigationManagerActivity.ACTION_SHOW_SMS);
                    intent1.putExtra(AppConstants.unreadMsgAction, msgObj);
                    intent1.putExtra(AppConstants.hideCallNotificationAction, true);
                    intent2.putExtra(AppConstants.hideMsgNotificationFromMissedAction, true);

                    PendingIntent msgSenderIntent = PendingIntent.getActivity(mainContext, notifyId,
                            intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The call action's request code is the fixed command. With
                    // FLAG_UPDATE_CURRENT, the latest missed call's number replaces the extras of
                    // any earlier one.
                    PendingIntent callSenderIntent = PendingIntent.getActivity(mainContext, command,
                            intent2, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The notification title is the missed-call text, for example "3 missed
                    // calls". The caller's name or number is the content text.
                    builder = new NotificationCompat.Builder(mainContext)
                            .setDefaults(6)
                            .setTicker(missedCallContent).setSmallIcon(imgRes)
                            .setAutoCancel(true)
                            .setColor(0x17a5de)
                            .setContentTitle(missedCallContent)
                            .setContentIntent(pendingRecentIntent)
                            .setContentText(missedCallTitle)
                            .setLights(Color.BLUE, 100, 3000)
                            .addAction(R.drawable.notifications_call_button,
                                    mainContext.getString(R.string.titel_call),
                                    callSenderIntent)
                            .addAction(R.drawable.notifications_message_button,
                                    mainContext.getString(R.string.text_message),
                                    msgSenderIntent);

                } else {
                    builder = new NotificationCompat.Builder(
                            mainContext).setDefaults(6)
                            .setTicker(missedCallContent).setSmallIcon(imgRes)
                            .setAutoCancel(true)
                            .setContentTitle(missedCallContent).setColor(0x17a5de)
                            .setContentIntent(pendingRecentIntent)
                            .setContentText("")
                            .setLights(Color.BLUE, 100, 3000);
                }
                // Sound needs the chat sound setting on and no GSM call or app call holding audio.
                if (getConfigService().getBoolean(AppConstants.chatNotificationSoundKey, true)
                        && !getCallService().isInGsmCall() && !getCallService().isAudioRouted()) {
                    builder.setSound(getDefaultSoundUri());
                }
                notification = builder.build();
            }
            break;
        }
        default:
            break;
        }
        return notification;
    }

    /**
     * Scales the input to a 40dp square, which stretches non-square images. It then returns a copy
     * whose pixels outside the inscribed circle are transparent. A null input returns null.
     */
    private Bitmap toCircleBitmap(Bitmap bitmap) {
        if(bitmap == null)
            return  null;

        bitmap = Bitmap.createScaledBitmap(bitmap, AppUtils.dpToPxSystem(40), AppUtils.dpToPxSystem(40), true);

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas, so the corners outside the circle stay clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        // SRC_IN keeps the source bitmap only where the opaque circle was drawn. The circle's gray
        // color never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Creates the single NotificationController lazily, under the class lock. The second null
     * check inside the lock stops two racing threads from each running the native-init
     * constructor.
     */
    public static ServiceEngine getInstance2() {
        if (instance == null) {
            synchronized (NotificationController.class) {
                if (instance == null) instance = new NotificationController();
            }
        }

        return instance;
    }

    /**
     * Posts the built notification. For chat messages, the jid-hash id is recorded in the set
     * before posting.
     */
    private void showNotification(int command, int imgRes, String title, Object obj) {
        Notification notification = buildNotification(command, imgRes, title, obj);
        if (notification != null) {
            int notifyId = command;
            if (command == 19833893) {
                MsgNotification msgObj = (MsgNotification) obj;
                notifyId = msgObj.getJid().hashCode();
                // Guarded by the same lock that cancelMessageNotification uses to iterate and
                // clear the set.
                synchronized (messageNotificationIds) {
                    messageNotificationIds.add(notifyId);
                }
            }

            notificationManager.notify(notifyId, notification);
            ZangiApplication.acquirePartialWakeLock(100);
        }
    }

    /**
     * Builds the 19833892 ongoing call notification and returns it without posting. The caller
     * decides where to show it.
     */
    public Notification buildCallNotification(int imgRes, String title) {
        return buildNotification(
                19833892, imgRes, title, null);
    }

    /**
     * Reads the PHOTO column of the contact's photo sub-directory and decodes the first row's
     * blob. It returns null if there is no cursor, no row or a null blob.
     */
    public Bitmap loadContactPhoto(Context context, long contactId) {
        Uri uri = ContactsContract.Contacts.CONTENT_URI;
        Uri contactUri = Uri.withAppendedPath(ContentUris.withAppendedId(uri,
                contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor cursor = context.getContentResolver().query(contactUri,
                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    return BitmapFactory.decodeStream(new ByteArrayInputStream(
                            data));
                }
            }
        } finally {
            // The cursor is closed on every path once it is non-null, including when decoding
            // throws.
            cursor.close();
        }
        return null;
    }

    /**
     * The second argument is passed to the letter tile as its email input. The tile is then
     * cropped to a circle.
     */
    public Bitmap getAvatarBitmap(String displayName, String email, long personID) {
        LetterTileProvider mLetterTile = new LetterTileProvider(getContext(), true);
        Bitmap bitmap = mLetterTile.createLetterTile(displayName, email, personID);
        return AppUtils.toCircleBitmap(bitmap);
    }

    public void showRecentCallNotification(int imgRes, Object obj) {
        // Posts under id 19833899, so a newer missed-call notification replaces the previous one.
        showNotification(19833899, imgRes, null, obj);
    }

    public void showContactNotification(int imgRes, String uri, ZangiContact contact) {
        // The uri string becomes the ticker and content text of the contact notification.
        showNotification(19833897, imgRes, uri, contact);
    }

    public void copyAssets(AssetManager assets) {
        // Copies the bundled pem files into dataDir.
        ServiceEngine.copyPemFiles(dataDir, assets);
    }

    /**
     * The receiver is used immediately, so it must not be null. It cancels the alarm for the
     * opposite state and schedules the one matching the current background flag.
     */
    public void setAlarmReceiver(AlarmReceiver alarmReceiver) {
        this.alarmReceiver = alarmReceiver;
        if (background) {
            getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
            getAlarmReceiver().setAlarmIntentBackground(ZangiApplication.getContext());
        } else {
            getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
            getAlarmReceiver().setAlarmIntentForeground(ZangiApplication.getContext());
        }
    }

    /**
     * A null or empty jid is ignored. The id stays in messageNotificationIds; a later
     * cancelMessageNotification cancels it again, which does nothing.
     */
    public void hideNotification(String jid) {
        if (jid == null || "".equals(jid)) {
            return;
        }
        Logger.d(LOG_TAG, "!!!!!hide notification jid=" + jid);
        Logger.d(LOG_TAG, "!!!!!hide notification Id=" + jid.hashCode());
        notificationManager.cancel(jid.hashCode());
    }

    /**
     * The connecting toast is hidden whenever background is true, even if the state has not
     * changed.
     */
    @Override
    public synchronized void setBackground(final boolean background) {
        if (background) {
            ConnectionToastManager.getInstance().setConnectingToastVisible(false);
        }
        // The rest runs only on a real state change. this.background still holds the old value
        // here because super.setBackground is called last. Calling super first would make this
        // comparison always false.
        if (this.background != background) {
            getAudioService().setBackground(background);
            if (getAlarmReceiver() != null) {
                if (background) {
                    getAlarmReceiver().cancelAlarmForeground(ZangiApplication.getContext());
                    getAlarmReceiver().setAlarmIntentBackground(ZangiApplication.getContext());
                } else {
                    getAlarmReceiver().cancelAlarmBackground(ZangiApplication.getContext());
                    getAlarmReceiver().setAlarmIntentForeground(ZangiApplication.getContext());
                }
            }
            // The audio and presence callbacks run on a new thread, so the caller, which holds
            // this object's lock, does not wait for them.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    getAudioService().onBackgroundChanged(background);
                    getPresenceService().setNotificationsEnabled(background);
                }
            });
            thread.start();
        }
        super.setBackground(background);
    }

    public Notification buildIncomingCallNotification(int imgRes, String title) {
        // Builds the 19833898 ongoing call notification, unposted, in the same way as
        // buildCallNotification.
        return buildNotification(19833898, imgRes, title, null);
    }

    /**
     * Drops a message notification if one was shown less than 1000 ms earlier; the dropped one is
     * not queued. For example, messages at 5000, 5600 and 6000 ms show the first and third.
     */
    public void showThrottledMessageNotification(int imgRes, Object obj) {
        if (System.currentTimeMillis() - lastNotifyTime >= 1000) {
            lastNotifyTime = System.currentTimeMillis();
            showNotification(19833893, imgRes, null, obj);
        }
    }

    /**
     * A second call returns true without restarting the engine.
     */
    @Override
    public synchronized boolean start2() {
        if (started) return true;

        boolean isStarted = super.start2();
        // After startup, leftover call notifications are removed unless an AvSession is active.
        cancelCallNotifications();

        return isStarted;
    }

    @Override
    public boolean stop() {
        Logger.d(LOG_TAG, "!!!!!Engine stop");
        return super.stop();
    }

    protected void initServices() {
        registrationService.isAvailable();
    }

    /**
     * cancelAll already removes every notification. The call to cancelMessageNotification also
     * empties the tracked id set so no stale ids remain.
     */
    public void cancelAllNotifications() {
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
        notificationManager.cancel(19833899);
        notificationManager.cancelAll();
        cancelMessageNotification();
    }

    /**
     * Cancels the plain command id and every tracked jid-hash id, then forgets them.
     */
    public void cancelMessageNotification() {
        notificationManager.cancel(19833893);
        synchronized (messageNotificationIds) {
            for (int id : messageNotificationIds) {
                notificationManager.cancel(id);
            }
            messageNotificationIds.clear();
        }
    }

    public void cancelRecentCallNotification() {
        // Removes only the missed-call notification posted by showRecentCallNotification.
        notificationManager.cancel(19833899);
    }

    public FragmentNavigator getHelper() {
        if (vauxStore == null) {
            vauxStore = new FragmentNavigatorImpl();
        }
        return vauxStore;
    }
    public VoiceMessageManager getDataProvider() {
        // Reading the volatile field once into a local avoids a second volatile read on the fast
        // path.
        VoiceMessageManager et = contactProvider;
        if (et == null) {
            synchronized (NotificationController.class) {
                et = contactProvider;
                if (et == null) {
                    et = contactProvider = new VoiceMessageManagerImpl(ZangiApplication.getContext());
                }
            }
        }

        return et;
    }

    @Override
    public Class<? extends ZangiNativeService> getServiceClass() {
        return NativeService.class;
    }

    /**
     * Cancels both call notification ids unconditionally, unlike cancelCallNotifications.
     */
    public void cancelMissedCallNotifications() {
        notificationManager.cancel(19833892);
        notificationManager.cancel(19833898);
    }

    public void cancelContactNotification() {
        notificationManager.cancel(19833897);
    }

    public AlarmReceiver getAlarmReceiver() {
        return alarmReceiver;
    }

    /**
     * True while a call session is active.
     */
    public boolean isCallActive() {
        return AvSession.hasActiveSession();
    }

    public void cancelCallNotifications() {
        // Call notifications are kept while a session is active, so an ongoing call keeps its
        // notification.
        if (!AvSession.hasActiveSession()) {
            notificationManager.cancel(19833892);
            notificationManager.cancel(19833898);
        }
    }
}
