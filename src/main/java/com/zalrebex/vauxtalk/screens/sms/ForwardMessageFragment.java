/*
 * Lets the user pick a chat or a contact, then resends one or more messages to it as new outgoing
 * messages. The messages come from the host activity's intent: either a list of message ids loaded
 * from storage on a background thread, or one serialized message. A chat-list fragment and a
 * contacts fragment sit in tabbed holders. Their selection callbacks share the `busy` flag, so
 * only one forward starts at a time. A forward resolves a target jid, sends each message by type
 * through the message services, switches to the target chat, then finishes the host activity.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.adapter.AledtDialogAdapter;
import com.zalrebex.vauxtalk.listeners.ValueListener;
import com.zalrebex.vauxtalk.listeners.ViewClickListener;
import com.zalrebex.vauxtalk.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivitySingle;
import com.zalrebex.vauxtalk.screens.CallingFragmentActivity;
import com.zalrebex.vauxtalk.screens.ConversationActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.contacts.ContactsFragment;
import com.zalrebex.vauxtalk.screens.phone.PhoneScreenUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.core.audio.StorageManager;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ForwardMessageFragment extends ZangiBaseFragment {

    private static String FRAGMENT_TAG = ForwardMessageFragment.class.getCanonicalName();

    public ForwardMessageFragment() {
        setCurrentScreen(ScreenType.ABOUT_T);
        setJid(FRAGMENT_TAG);
    }

    private ChatsTabFragment chatListFragment;
    private ContactsFragment contactsFragment;

    private TextView contactsTab;
    private TextView recentTab;

    private RelativeLayout historyHolder;
    private RelativeLayout contactsHolder;
    /**
     * Messages to forward, in intent order. The loader thread replaces the whole list at once, and
     * the handlers skip it while busy is true.
     */
    private List<ZangiMessage> messages;
    /**
     * Non-null selects the background-loading path; null selects the single serialized message.
     */
    private List<String> messageIds;

    private View progressBar;
    private boolean busy;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.message_forward_fragment, container, false);
        Intent intent = getActivity().getIntent();

        messageIds = intent.getStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey);

        progressBar = returnView.findViewById(R.id.progress_bar_rel);
        if (messageIds != null) {
            // Empty placeholder until the loaded list is swapped in on the UI thread.
            messages = new ArrayList<>(messageIds.size());
            progressBar.setVisibility(View.VISIBLE);

            // The activity is captured on the UI thread so the worker can post its result back
            // through runOnUiThread.
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ids are looked up in order and each result is appended as returned. For
                    // example, ids [a, b] give [message(a), message(b)].
                    final List<ZangiMessage> loaded = new ArrayList<>(messageIds.size());
                    for (String id : messageIds) {
                        ZangiMessage message = NotificationController.getInstance2().getStorageService().getMessageById(id);
                        loaded.add(message);
                    }

                    // The list swap, the busy reset and hiding the spinner happen together on the
                    // UI thread, the same thread the click handlers run on.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messages = loaded;
                            busy = false;
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }).start();

        } else {
            progressBar.setVisibility(View.GONE);
            // Single-message path: the list holds exactly one element, whatever the extra
            // deserializes to.
            ZangiMessage forwordMessage = (ZangiMessage) intent.getSerializableExtra(AppConstants.forwardMessageObjectKey);
            messages = new ArrayList<>(1);
            messages.add(forwordMessage);
        }
        // Starts false for each new view, or true until the loader thread finishes. Both the
        // chat-list and contact handlers set it before forwarding, so later taps are ignored.
        busy = messageIds != null;
        contactsTab = (TextView) returnView.findViewById(R.id.contacts_list);
        recentTab = (TextView) returnView.findViewById(R.id.all_recent);

        historyHolder = (RelativeLayout) returnView.findViewById(R.id.msg_history_list_holder);
        contactsHolder = (RelativeLayout) returnView.findViewById(R.id.contacts_list_holder);
        // Both child fragments are added into their holders in one transaction. Tab switching
        // later only toggles holder visibility.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        chatListFragment = new ChatsTabFragment();
        contactsFragment = new ContactsFragment();

        // Contact picks arrive through contactSelectedListener.
        contactsFragment.setListener(contactSelectedListener);
        contactsFragment.setZangiOnly(true);
        chatListFragment.setItemListener(new ViewClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap while loading or forwarding is in progress is dropped.
                if (!busy) {

                    busy = true;
                    // Only SmsConversation items are forwarded. Any other adapter item releases
                    // the flag at once.
                    Object conv = chatListFragment.getAdapter().getItem(position);
                    if (conv instanceof SmsConversation) {
                        forwardToConversation((SmsConversation) conv);
                    } else {
                        busy = false;
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        Bundle bundle = new Bundle();
        // The chat list receives false under this options-menu key in its arguments, set before
        // the transaction commits.
        bundle.putBoolean("com.zalrebex.vauxtalk.HAS_OPTIONS_MENU", false);
        chatListFragment.setArguments(bundle);

        ft.add(R.id.msg_history_list_holder, chatListFragment);
        ft.add(R.id.contacts_list_holder, contactsFragment);
        ft.commit();

        contactsTab.setOnClickListener(contactsTabClickListener);
        recentTab.setOnClickListener(recentTabClickListener);
        // The contacts menu starts hidden. Only contactsTabClickListener turns it on.
        contactsFragment.setMenuVisibility(false);

        return returnView;
    }

    /**
     * Only a Long value is treated as a contact user id. Other values, and picks made while busy,
     * are ignored.
     */
    private ValueListener contactSelectedListener = new ValueListener() {

        @Override
        public void accept(Object number) {
            if ((number instanceof Long) && !busy) {
                busy = true;
                Long contactId = (Long) number;

                forwardToContact(contactId);
            }
        }
    };

    /**
     * Resolves a contact's number to a chat jid and forwards there. With more than one number, the
     * user picks one from a dialog; otherwise the first array entry is used. Every exit that does
     * not finish the activity clears busy, so another target can be chosen.
     */
    private void forwardToContact(Long contactId) {
        ZangiContact contact = getContactService().getContactByUserId(contactId);
        // The array length equals the contact's number count. Non-null numbers are copied into it
        // from index 0 upward.
        final String[] numbers = new String[contact.getNumbers().size()];
        int i = 0;
        for (ZangiNumber zNumber : contact.getNumbers()) {
            if (zNumber.getNumber() != null) {
                numbers[i] = zNumber.getNumber();
                i++;
            }
        }
        // The count tested here includes null numbers, the same count used to size the array.
        if (contact.getNumbers().size() > 1) {
            AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.indicator_messages);
            builder.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.NumberFilter.ALL), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In this branch the blocked-number check runs before the own-number check. A
                    // blocked number shows the unblock prompt and does nothing else.
                    String id = PhoneNumberUtils.getNumberDigits(numbers[which], loadFavoriteContacts());
                    // The user's own identity is read from the account store under this key,
                    // defaulting to empty. A match means the user picked their own number.
                    String myId = getAccountManager().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
                    // isUnknownNumber returns false for a blocked number and has already shown the
                    // unblock prompt, so the else branch only resets busy.
                    if (isUnknownNumber(id)) {
                        if (id != null && id.equals(myId)) {
                            busy = false;
                            showToast(R.string.send_message_same_number);
                            return;
                        } else if (id != null) {
                            // The jid is the digit string followed by a fixed chat domain.
                            String userJid = id + "@msg.chat.example";

                            // Messages are sent before any screen changes.
                            forwardMessages(userJid, messages);
                            // Routing after sending: an open conversation screen is reloaded with
                            // the new jid. Otherwise, during a visible video call, a broadcast
                            // asks the call screen to show the chat. Otherwise a new conversation
                            // is started for the chosen number.
                            if (ConversationActivity.sInstance != null) {
                                Intent intent = new Intent();
                                intent.putExtra("com.zalrebex.vauxtalk.user_jid", userJid);
                                ConversationActivity.sInstance.initChatDataFromIntent(intent);
                            } else if (CallingFragmentActivity.sInstance != null && PhoneScreenUtils.videoCallVisible) {
                                ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.vauxtalk.user_jid", userJid).putExtra("show", true));
                                Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ","FORVARDtrue");
                            } else {
                                ForwardMessageFragment.this.startConversation(numbers[which], contact.getName(), contact, false);
                            }
                            // Closes the gallery browser and this host activity. busy stays true
                            // because the screen is going away.
                            closeGalleryBrowser();
                            getActivity().finish();
                        } else {
                            busy = false;
                            showToast(R.string.invalid_number);
                        }
                    } else {
                        busy = false;
                    }
                }
            });
            // Cancelling the dialog releases the flag. A chosen item is handled in onClick above.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    busy = false;
                }
            });
            builder.create().show();
        } else {
            // Here the null and own-number checks come before the block-list lookup, so the unblock
            // prompt appears only for a valid foreign number.
            String id = PhoneNumberUtils.getNumberDigits(numbers[0], loadFavoriteContacts());
            String myId = getAccountManager().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
            if (id != null && id.equals(myId)) {
                busy = false;
                showToast(R.string.send_message_same_number);
                return;
            } else if (id != null) {
                // A blocked number stops here with busy reset; the prompt was already shown inside
                // isUnknownNumber.
                if (isUnknownNumber(id)) {
                     String userJid   = id + "@msg.chat.example";

                    forwardMessages(userJid, messages);
                    // Same three-way routing as in the dialog branch.
                    if (ConversationActivity.sInstance != null) {
                        Intent intent = new Intent();
                        intent.putExtra("com.zalrebex.vauxtalk.user_jid", userJid);
                        ConversationActivity.sInstance.initChatDataFromIntent(intent);
                    } else if (CallingFragmentActivity.sInstance != null && PhoneScreenUtils.videoCallVisible) {
                        ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.vauxtalk.user_jid", userJid).putExtra("show", true));
                        Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ","FORVARD_instrue");
                    } else {
                        ForwardMessageFragment.this.startConversation(numbers[0], contact.getName(), contact, false);
                    }
                    closeGalleryBrowser();
                    getActivity().finish();
                } else {
                    busy = false;
                }
            } else {
                // A null id means getNumberDigits could not produce digits from the number, so the
                // invalid-number toast is shown.
                busy = false;
                showToast(R.string.invalid_number);
            }
        }
    }

    /**
     * Builds and sends one outgoing copy of the message to userJid, chosen by type ordinal. Every
     * matched branch calls prepareChat on the target first. A type not matched by any branch is
     * skipped without sending.
     */
    private void forwardMessage(String userJid, ZangiMessage message) {
        // types 2 and 1 carry a local file and are resent as file messages
        if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO || message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
            ZangiMessageFile zm = new ZangiMessageFile();
            // One value serves as both send time and id suffix. For example, time 42 gives id
            // "msgId42".
            long time = nextMsgTime();
            zm.setTime(time);
            zm.setMsgId("msgId" + String.valueOf(time));

            zm.setTo(userJid);
            zm.setChat(userJid);

            zm.setFileDescription(message.getMsg());
            zm.setFrom(getUsername());
            // Only the path string is passed, so the copy refers to the same local file.
            zm.setFilePath(((ZangiMessageFile) message).getFilePath());
            zm.setMsgTypeByInt(message.getMsgTypeOrdinal());
            zm.setIncoming(false);
            zm.setGroup(false);

            NotificationController.getInstance2().getMessageService().prepareChat(userJid);
            // Types 2 and 1 go through `sendFile`, while type 4 below uses `sendVoiceMessage`.
            NotificationController.getInstance2().getMessageService().sendFile(zm);
        } else if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_FILE) {
            ZangiMessageFile f = (ZangiMessageFile) message;
            ZangiMessageFile zm = new ZangiMessageFile();
            zm.setTo(userJid);
            zm.setChat(userJid);
            zm.setIncoming(false);
            zm.setGroup(false);
            // A received file is located under StorageManager.FILES_DIR by name and type. For
            // example, name "report" and type "pdf" give FILES_DIR + "report.pdf". A sent file
            // keeps its recorded path.
            String fileName = message.isIncoming() ? StorageManager.FILES_DIR + f.getZangiFileInfo().getFileName() + "." + f.getZangiFileInfo().getFileType() : ((ZangiMessageFile) message).getFilePath();
            zm.setFilePath(fileName);
            long time = nextMsgTime();
            zm.setTime(time);
            // The message text becomes the full file name, and msgInfo is carried over from the
            // original.
            zm.setMsg(f.getZangiFileInfo().getFullFileName());
            zm.setMsgInfo(f.getMsgInfo());
            zm.setMsgId("msgId" + String.valueOf(time));
            zm.setMsgTypeByInt(ZangiMessage.MESSAGE_TYPE_FILE);
            NotificationController.getInstance2().getMessageService().prepareChat(userJid);
            // File-type messages go through the SMS service's sendMessageFile rather than the
            // message service.
            getSmsService().sendMessageFile(zm);
        } else if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VOICE) {
            ZangiMessageFile zm = new ZangiMessageFile();
            long time = nextMsgTime();
            zm.setTime(time);
            zm.setMsgId("msgId" + String.valueOf(time));
            zm.setTo(userJid);
            zm.setChat(userJid);
            // Voice copies keep the original text, msgInfo and description alongside the file
            // path.
            zm.setMsg(message.getMsg());
            zm.setMsgInfo(message.getMsgInfo());
            zm.setFileDescription(message.getMsg());
            zm.setFrom(getUsername());
            zm.setFilePath((((ZangiMessageFile) message).getFilePath()));
            zm.setMsgTypeByInt(message.getMsgTypeOrdinal());
            zm.setIncoming(false);
            zm.setGroup(false);

            NotificationController.getInstance2().getMessageService().prepareChat(userJid);
            NotificationController.getInstance2().getMessageService().sendVoiceMessage(zm);
        } else if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_TEXT) {
            NotificationController.getInstance2().getMessageService().prepareChat(userJid);
            // Text and sticker copies pass only the target jid and the content, with the same
            // false flag.
            NotificationController.getInstance2().getMessageService().sendTextMessage(userJid, message.getMsg(), false);
        } else if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_STICKER) {
            NotificationController.getInstance2().getMessageService().prepareChat(userJid);
            NotificationController.getInstance2().getMessageService().sendStickerMessage(userJid, message.getMsgInfo(), false);
        } else if (message.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_LOCATION) {
            NotificationController.getInstance2().getMessageService().prepareChat(userJid);
            // Locations forward only their `msgInfo`, with an empty final argument.
            NotificationController.getInstance2().getMessageService().sendLocationMessage(userJid, message.getMsgInfo(), false, "");
        }
    }

    /**
     * Sends every message in list order to one jid, with the spinner shown around the loop. The
     * method is synchronized on this fragment, so two calls cannot interleave their sends.
     */
    private synchronized void forwardMessages(String userJid, List<ZangiMessage> messages) {

        progressBar.setVisibility(View.VISIBLE);
        for (ZangiMessage message : messages) {
            forwardMessage(userJid, message);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Forwards to an existing chat using the same routing as the contact path, with two
     * differences. An open conversation screen first finishes any BaseFragmentActivitySingle
     * instance. The fallback marks the conversation resolved before opening it.
     */
    private void forwardToConversation(SmsConversation conv) {
        // Null or dirty conversations are ignored. So are blocked numbers, which get the
        // unblock prompt instead.
        if (conv != null && !conv.isDirty() && isUnknownNumber(conv.getNumber())) {
            forwardMessages(conv.getJid(), messages);

            if (ConversationActivity.sInstance != null) {
                Intent intent = new Intent();
                intent.putExtra("com.zalrebex.vauxtalk.user_jid", conv.getJid());
                if (BaseFragmentActivitySingle.sInstance != null) {
                    BaseFragmentActivitySingle.sInstance.finish();
                }
                ConversationActivity.sInstance.initChatDataFromIntent(intent);

            } else if (CallingFragmentActivity.sInstance != null && PhoneScreenUtils.videoCallVisible) {
                ZangiMainApplication.getContext().sendBroadcast(new Intent(AppConstants.showChatInVideoCallAction).putExtra("com.zalrebex.vauxtalk.user_jid", conv.getJid()).putExtra("show", true));
                Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ","FORVARD_rtom videotrue");
            } else {
                conv.setResolved(true);
                openChatConversation(conv);
            }
            closeGalleryBrowser();
            getActivity().finish();
        } else {
            busy = false;
        }
    }

    /**
     * Finishes the gallery browser if one is alive. Each successful forward path calls this before
     * finishing the host activity.
     */
    private void closeGalleryBrowser() {
        if (ApplicationGalleryBrowser.sInstance != null) {
            ApplicationGalleryBrowser.sInstance.finish();
        }
    }

    /**
     * Switches back to the chat list and hides the contacts menu.
     */
    private View.OnClickListener recentTabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            updateTabColors(false);
            showContactsHolder(false);
            contactsFragment.setMenuVisibility(false);
        }
    };

    /**
     * Shows the contacts list and enables its menu.
     */
    private View.OnClickListener contactsTabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            updateTabColors(true);
            showContactsHolder(true);
            contactsFragment.setMenuVisibility(true);
        }
    };

    /**
     * Exactly one holder is visible after each call.
     */
    private void showContactsHolder(boolean contacts) {
        if (contacts) {
            contactsHolder.setVisibility(View.VISIBLE);
            historyHolder.setVisibility(View.GONE);
        } else {
            historyHolder.setVisibility(View.VISIBLE);
            contactsHolder.setVisibility(View.GONE);
        }
    }

    /**
     * The selected tab gets the app_main_color background with white text. The other tab gets
     * background_color with black text.
     */
    private void updateTabColors(boolean contacts) {
        int active = getResources().getColor(R.color.color_white);
        int nonActive = getResources().getColor(R.color.color_black_text_color);
        int backgroundActive = getResources().getColor(R.color.background_color);
        int backgroundNonActive = getResources().getColor(R.color.app_main_color);
        if (contacts) {
            contactsTab.setBackgroundColor(backgroundNonActive);
            contactsTab.setTextColor(active);
            recentTab.setBackgroundColor(backgroundActive);
            recentTab.setTextColor(nonActive);
        } else {
            recentTab.setBackgroundColor(backgroundNonActive);
            recentTab.setTextColor(active);
            contactsTab.setBackgroundColor(backgroundActive);
            contactsTab.setTextColor(nonActive);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the list releases the messages held for forwarding.
        if (messages != null) {
            messages.clear();
        }
    }

    // a blocked number gets the unblock prompt instead of being forwarded to
    private boolean isUnknownNumber(String number) {
        boolean res = true;
        // A non-null block record means the number is blocked. The unblock confirmation is shown
        // for it before false is returned.
        ZangiBlockNumber blocked = NotificationController.getInstance2().getBlockService().getBlockedNumber(number);
        if (blocked != null) {
            res = false;
            showUnblockConfirm(number, null);
        }
        return res;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
