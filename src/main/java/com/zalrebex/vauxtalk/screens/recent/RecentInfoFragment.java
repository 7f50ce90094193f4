/*
 * Shows the detail screen for one recent-call group: its filtered call list, the caller's contact
 * and numbers, presence status, and buttons for calling, video calling, chat, invite, block,
 * favorites, shared media and chat background. The RecentGroup comes from MainZangiActivity's
 * argument bundle, or from the host activity's intent if the bundle has none. onCreateView caches
 * views and attaches listeners. Each onResume reruns refreshData and registers broadcast
 * receivers, which onPause removes. refreshData fills the shared contact field and numbers array,
 * and the click listeners, block label and options menu read them later. Actions that need one
 * number out of several open a bottom sheet, and the chosen number goes to handleAction.
 */
package com.zalrebex.vauxtalk.screens.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.action.ContactAction;
import com.zalrebex.vauxtalk.adapter.ContactNumbersAdapter;
import com.zalrebex.vauxtalk.adapter.NumbersBottomSheetAdapter;
import com.zalrebex.vauxtalk.adapter.RecentInfoAdapter;
import com.zalrebex.vauxtalk.listeners.PositionListener;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivity;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.SharedMediaFragmentActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.contacts.CallTypeBottomSheet;
import com.zalrebex.vauxtalk.screens.sms.ScreenChooseBackground;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallType;
import com.zalrebex.zangi.core.model.recent.RecentGroup;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactHelper;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Fragment for the recent-call details screen. onCreateView must run before onResume, because
 * refreshData writes into the views and adapters created there.
 */
public class RecentInfoFragment extends ZangiBaseFragment {

    /**
     * Root layout that showContent re-enables recursively.
     */
    private View mainLayout;
    /**
     * Options menu saved by setOptionsMenu. It stays null until onCreateOptionsMenu runs, and
     * updateMenuItems does nothing while it is null, so refreshData can call it safely before the
     * menu exists.
     */
    private Menu menu;
    /**
     * Used both as the log tag and as the value passed to setJid in the constructor.
     */
    private static final String TAG = ChatFragment.class.getCanonicalName();

    /**
     * Add and edit start the contact screens. The call to super runs for every item, handled or
     * not, and its result is what gets returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.recent_add_contact_button:
                addContact();
                break;
            case R.id.recent_edit_contact_button:
                editContact();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The group being shown, reloaded on every refreshData. When it is null, refreshData leaves
     * the screen unchanged.
     */
    private RecentGroup recentItem;
    /**
     * Calls handed to recentAdapter. The list is cleared and refilled on each refresh, so repeated
     * resumes don't add duplicate rows.
     */
    private List<RecentCall> recentMessages = new ArrayList<>();

    private TextView nameTexeView;
    private TextView dateTextView;
    private ListView numbersList;
    private ImageView contactImageView;

    private RecentInfoAdapter recentAdapter;

    /**
     * Contact for the group's number. When refreshData finds no contact for a group, it builds a
     * new one holding only the group's number, so later code reads contact.getNumbers() without a
     * null check.
     */
    private ZangiContact contact;
    private ContactNumbersAdapter numbersAdapter;
    private TextView statusTextView;
    private LinearLayout buttonsLayout;
    private View nonZangiButtonsLayout;
    private ImageView dividerLine;

    private ProgressBar progressBar;
    private LinearLayout callOutLayout;

    private int progress;

    /**
     * Each receiver field is null while unregistered. registerReceivers creates only the ones that
     * are null, and unregisterReceivers nulls them again, so every resume after a pause registers
     * each receiver once.
     */
    private BroadcastReceiver instantMessageReceiver = null;
    private BroadcastReceiver contactListReceiver = null;
    private BroadcastReceiver makeCallReceiver = null;
    private BroadcastReceiver profilePictureReceiver = null;
    private RelativeLayout progressLayout;
    private View statusContainer;

    /**
     * Block entry for the first of the contact's numbers found in the block list. Set by
     * updateBlockButton, which uses it to pick the block or unblock label.
     */
    private ZangiBlockNumber blockNumber;

    private LinearLayout inviteButton;

    /**
     * Feature flags read from AppConstants when the fragment is created. onCreateView uses them to
     * show or hide the call-out and video-call buttons.
     */
    private boolean showCallOutButton = AppConstants.callOutEnabled;
    private boolean showVideoCallButton = AppConstants.videoCallEnabled;
    private TextView blockContactText;
    private LinearLayout addToFavoriteButton, callButtonLayout, messageButtonLayout;
    private LinearLayout videoCallLayout, sharedMediaHolder, chatBackgroundHolder;
    /**
     * Raw numbers of a found contact, filled by refreshData. While it is null, the chat-background
     * and invite listeners fall back to the group's own number.
     */
    private String[] numbers;
    private ScrollView scrollView;

    /**
     * Resolved once in the constructor. updateStatus uses mainColor for online and grayColor for
     * every other status.
     */
    private int grayColor;
    private int mainColor;

    /**
     * Colors come from the application context because the fragment has no activity attached while
     * it is being constructed.
     */
    public RecentInfoFragment() {
        super();
        this.setJid(TAG);
        setCurrentScreen(ScreenType.TAB_HISTORY_T);
        grayColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_gray_1);
        mainColor = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_main_color);
    }

    /**
     * Rebuilds the screen from the current RecentGroup. It filters the calls, resolves the
     * contact, requests presence, fills the numbers list and the block, favorite and menu state,
     * and shows the shared-media and chat-background rows only when stored files or messages
     * exist. Called from onResume and from the contact-list receiver.
     */
    private void refreshData() {

        // The argument bundle takes precedence. The activity intent is consulted only when the
        // bundle holds no group.
        recentItem = (RecentGroup) MainZangiActivity.getArguments().getSerializable(AppConstants.recentGroupClassName);
        if (recentItem == null) {
            recentItem = (RecentGroup) getActivity().getIntent().getSerializableExtra(AppConstants.recentGroupClassName);
        }

        if (recentItem != null) {
            recentMessages.clear();
            for (RecentCall current : recentItem.getCalls()) {
                // an outgoing call without duration was never answered
                if (current.getDuration() == 0 && current.getType() == RecentCallType.OUTGOING) {
                    // The type is changed on the call object held by the group, not on a copy.
                    current.setType(RecentCallType.CANCELED);
                }
                // Only six types are kept: OUTGOING, CANCELED and ZANGI_OUT in this branch, and
                // INCOMING, MISSED and CALLBACK in the next. Any other type is left out. Because
                // of the rewrite above, every OUTGOING call kept here has a non-zero duration.
                boolean isCancelCall = (current.getType() == RecentCallType.OUTGOING || current.getType() == RecentCallType.CANCELED || current.getType() == RecentCallType.ZANGI_OUT);
                if (isCancelCall) {
                    recentMessages.add(current);
                } else {
                    boolean isVisable = (current.getType() == RecentCallType.INCOMING || current.getType() == RecentCallType.MISSED || current.getType() == RecentCallType.CALLBACK);
                    if (isVisable) {
                        recentMessages.add(current);
                    }

                }
            }
            recentAdapter.update(recentMessages);

            // With no calls kept, the date line is hidden. Otherwise it shows the group's date
            // rather than any single call's date.
            if (recentMessages.isEmpty()) {
                dateTextView.setVisibility(View.GONE);
            } else {
                dateTextView.setText(DateTimeUtils.formatLongDate(recentItem.getDate()));
            }
            // The lookup uses the group's number exactly as stored, before any digit
            // normalisation.
            contact = getSignalManager().getContactByNumber(recentItem.getNumber());
            // Numbers are loaded before any use: the prefix loop below is the first to read them.
            if (contact != null && contact.getNumbers() == null) {
                contact = ContactHelper.loadContactNumbers(ZangiApplication.getContext(), contact);
            }

            // For a found contact, presence is requested for each number's digit form. Empty or
            // null results are skipped, as is any result equal to the string stored under the
            // display-name key. For example, three numbers where one yields an empty string give a
            // list of two. Without a contact, the group's own number is added as returned.
            ArrayList<String> userPrefixes = new ArrayList<>();
            if (contact != null) {
                for (ZangiNumber zangiNumber : contact.getNumbers()) {
                    String number = PhoneNumberUtils.getNumberDigits(zangiNumber.getNumber(), getAccountManager().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                    if ((number != null) && (number.length() > 0) && (!number.equals(getAccountManager().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "")))) {
                        userPrefixes.add(number);
                    }
                }
            } else {
                String number = PhoneNumberUtils.getNumberDigits(recentItem.getNumber(), getAccountManager().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                userPrefixes.add(number);
            }
            getSmsService().requestUsersStatus(userPrefixes);

            // Title for the group's number. Below, it is compared with each contact number's title
            // to find which of the contact's numbers the group belongs to.
            String displayName = ContactHelper.getZangiTitle(recentItem.getNumber(), loadFavoriteContacts());
            // Avatar and name come from the contact, or from the normalised group number when
            // contact is still null at this point. The status container is then sized against the
            // name, with 110 passed as given.
            bindContactView(contact, contactImageView, null, null, nameTexeView, PhoneNumberUtils.normalizeNumber(recentItem.getNumber(), loadFavoriteContacts()), R.drawable.default_contact_avatar);
            setWidthToText(statusContainer, nameTexeView, 110);
            boolean isZangi = false;
            String number = null;
            if (contact != null) {
                isZangi = contact.isZangi();
                // The array is sized to all of the contact's numbers. Only non-null numbers are
                // written, packed from index 0.
                numbers = new String[contact.getNumbers().size()];
                int i = 0;
                for (ZangiNumber num : contact.getNumbers()) {
                    if (num.getNumber() != null) {
                        numbers[i] = num.getNumber();
                        i++;
                    }
                }
                // The first contact number whose title equals displayName becomes the one marked
                // in the numbers list. If none matches, number stays null and the group's own
                // number is used below.
                for (ZangiNumber num : contact.getNumbers()) {
                    if (displayName != null && displayName.equals(ContactHelper.getZangiTitle(num.getNumber(), loadFavoriteContacts()))) {
                        number = num.getNumber();
                        break;
                    }
                }

            } else {
                // With no contact, a one-number contact is built so the numbers list, the block
                // lookup and the listeners work the same way in both cases. Stored number data for
                // the digits decides isZangi. Without stored data, a new number labelled as mobile
                // is used and isZangi stays false. In both cases the number is set to the group's
                // raw number.
                contact = new ZangiContact();
                List<ZangiNumber> zangiNumbers = new ArrayList<>();
                String MobileNumber = PhoneNumberUtils.getNumberDigits(recentItem.getNumber(), getAccountManager().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                ZangiNumber zangiNumber = NotificationController.getInstance2().getStorageService().getNumber(MobileNumber);
                if (zangiNumber != null) {
                    isZangi = zangiNumber.isZangi();
                } else {
                    zangiNumber = new ZangiNumber();
                    zangiNumber.setLabel(getString(R.string.title_mobile));
                }
                zangiNumber.setNumber(recentItem.getNumber());
                zangiNumbers.add(zangiNumber);
                contact.setNumbers(zangiNumbers);
            }
            // These run once contact is non-null. updateBlockButton needs that because it iterates
            // contact.getNumbers().
            updateBlockButton();
            setZangiButtons(isZangi);
            updateMenuItems(menu);
            // Shown only when isAnyNotFavoriteNumber is true and the contact has a non-null
            // getExtId; hidden otherwise.
            if (contact == null || (contact.isAnyNotFavoriteNumber() && contact.getExtId() != null)) {
                addToFavoriteButton.setVisibility(View.VISIBLE);
            } else {
                addToFavoriteButton.setVisibility(View.GONE);
            }
            // Number to mark in the list: the matched contact number, else the group's number,
            // else an empty string, so the adapter never receives null.
            String recentNumber = number;
            if (recentNumber == null) {
                recentNumber = recentItem.getNumber();
            }
            if (recentNumber == null) {
                recentNumber = "";
            }
            // A new adapter is built on each refresh, bound to the contact object chosen above.
            numbersAdapter = new ContactNumbersAdapter(getActivity(), numbersList, contact, this);
            numbersList.setAdapter(numbersAdapter);
            numbersAdapter.setRecentNumber(recentNumber);
            numbersAdapter.update(contact.getNumbers());

            // Gathers stored media files and messages for a chat id built from each number's
            // digits plus a fixed chat-domain suffix. Only whether the totals are non-empty
            // matters, since that decides the two rows below. The trailing query arguments are
            // passed as given.
            List<ZangiMessageFile> zangiMessageFiles = new ArrayList<>();
            List<ZangiMessage> zangiMessages = new ArrayList<>();
            String jid = null;
            if (numbers != null) {
                String regionCode = loadFavoriteContacts();
                for (String str : numbers) {
                    jid = PhoneNumberUtils.getNumberDigits(str, regionCode) + "@msg.chat.example";
                    List<ZangiMessageFile> zangiMessageFileList = NotificationController.getInstance2().getStorageService().getMessageFiles(jid, null, 1, 2, 4, 6);
                    if (zangiMessageFileList != null) {
                        zangiMessageFiles.addAll(zangiMessageFileList);
                    }

                    List<ZangiMessage> zangiMessageList = NotificationController.getInstance2().getStorageService().getMessages(jid, 1, 0);
                    if (zangiMessageList != null) {
                        zangiMessages.addAll(zangiMessageList);
                    }
                }
            } else {
                String regionCode = loadFavoriteContacts();
                String str = recentItem.getNumber();
                jid = PhoneNumberUtils.getNumberDigits(str, regionCode) + "@msg.chat.example";
                List<ZangiMessage> zangiMessageList = NotificationController.getInstance2().getStorageService().getMessages(jid, 1, 0);
                if (zangiMessageList != null) {
                    zangiMessages.addAll(zangiMessageList);
                }
            }

            // Queries media for jid as the branch above left it: the group's own id, or the id of
            // the last number in the loop. The result only feeds the non-empty check below.
            List<ZangiMessageFile> zangiMessageFileList = NotificationController.getInstance2().getStorageService().getMessageFiles(jid, null, 1, 2, 4, 6);
            if (zangiMessageFileList != null) {
                zangiMessageFiles.addAll(zangiMessageFileList);
            }

            // Each row is shown when at least one file, or one message, was found for any of the
            // ids.
            if (zangiMessageFiles.size() > 0) {
                sharedMediaHolder.setVisibility(View.VISIBLE);
            } else {
                sharedMediaHolder.setVisibility(View.GONE);
            }

            if (zangiMessages.size() > 0) {
                chatBackgroundHolder.setVisibility(View.VISIBLE);
            } else {
                chatBackgroundHolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Picks the block label by checking the contact's digit-form numbers against the block
     * service, stopping at the first hit. contact must be non-null. blockClickListener reads the
     * label text to choose between block and unblock, so the label and the block state must stay
     * in step.
     */
    private void updateBlockButton() {
        String regionCode = loadFavoriteContacts();

        for (ZangiNumber zangiNumber : contact.getNumbers()) {
            String number = PhoneNumberUtils.getNumberDigits(zangiNumber.getNumber(), regionCode);
            blockNumber = getVauxApp().getBlockService().getBlockedNumber(number);
            if (blockNumber != null) {
                break;
            }
        }
        if (blockNumber == null) {
            blockContactText.setText(getActivity().getString(R.string.block_contact));
        } else {
            blockContactText.setText(getActivity().getString(R.string.unblock_contact));
        }
    }

    /**
     * Registers receivers on the host activity and skips any that are already registered. They
     * handle presence updates for this contact, contact-list refreshes, permission-guarded
     * make-call requests, and profile-picture changes.
     */
    private void registerReceivers() {
        if (instantMessageReceiver == null) {
            instantMessageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only presence for an alias that is one of the contact's numbers updates the
                    // status line. Presence for any other alias is ignored.
                    InstantMessage instantMsg = (InstantMessage) intent.getSerializableExtra("com.zalrebex.vauxtalk.INST_MESSAGE_OBJECT");
                    if (instantMsg != null && containsNumber(contact, instantMsg.getAlias())) {
                        updateStatus(instantMsg);
                        Logger.d(TAG, "!!!!!isOnline=" + instantMsg.getStatus());
                    }
                }
            };
            getActivity().registerReceiver(instantMessageReceiver, new IntentFilter("com.zalrebex.vauxtalk.INST_MESSAGES_RECEIVED"));
        }

        if (contactListReceiver == null) {
            contactListReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any contact-list change reruns the whole refresh, including a new presence
                    // request.
                    refreshData();
                }
            };
            getActivity().registerReceiver(contactListReceiver, new IntentFilter("com.zalrebex.vauxtalk.updateContactListUI"));
        }

        if (makeCallReceiver == null) {
            makeCallReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Starts a call to the broadcast's number with setFavoritesOnly(false). It
                    // then stores that number under the same account key the other call paths
                    // write.
                    setFavoritesOnly(false);
                    startCallByNumber(intent.getStringExtra("number"));
                    getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
                }
            };
            // The permission argument limits delivery to senders that hold
            // AppConstants.MAKE_CALL_PERMISSION.
            getActivity().registerReceiver(makeCallReceiver, new IntentFilter("makeCall"), AppConstants.MAKE_CALL_PERMISSION, null);
        }

        if (profilePictureReceiver == null) {
            profilePictureReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The contact field is read when the broadcast arrives, not when the receiver
                    // is created. For a contact with a device id, the avatar is rebound when the
                    // broadcast number resolves to a contact with the same id, so any of its
                    // numbers matches. Otherwise the number must equal the group's number exactly.
                    String recivedJid = intent.getStringExtra("com.zalrebex.vauxtalk.PROFILE_PICTURE_USER_NUMBER");
                    ZangiContact contact2 = getSignalManager().getContactByNumber(recivedJid);
                    if (contact != null && contact.getExtId() != null) {
                        if (contact2 != null && contact.getExtId() != null && contact2.getExtId() != null
                                && contact.getExtId().longValue() == contact2.getExtId().longValue()) {
                            bindContactView(contact, contactImageView, null, null, nameTexeView, recivedJid, R.drawable.default_contact_avatar);
                        }
                    } else if ((recentItem != null) && (recivedJid != null) && (recivedJid.equals(recentItem.getNumber()))) {
                        bindContactView(contact, contactImageView, null, null, nameTexeView, recivedJid, R.drawable.default_contact_avatar);
                    }
                }
            };
            getActivity().registerReceiver(profilePictureReceiver, new IntentFilter("com.zalrebex.vauxtalk.PROFILE_PICTURE_INTENT"));
        }
    }

    /**
     * Undoes registerReceivers and nulls each field so the next resume registers them again. It
     * needs the fragment still attached to its activity, which holds during onPause.
     */
    private void unregisterReceivers() {
        if (instantMessageReceiver != null) {
            getActivity().unregisterReceiver(instantMessageReceiver);
            instantMessageReceiver = null;
        }
        if (contactListReceiver != null) {
            getActivity().unregisterReceiver(contactListReceiver);
            contactListReceiver = null;
        }
        if (makeCallReceiver != null) {
            getActivity().unregisterReceiver(makeCallReceiver);
            makeCallReceiver = null;
        }

        if (profilePictureReceiver != null) {
            getActivity().unregisterReceiver(profilePictureReceiver);
            profilePictureReceiver = null;
        }
    }

    /**
     * Differs from the call button set up in onCreateView only in passing true to setFavoritesOnly
     * before callContact.
     */
    private OnClickListener videoCallClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setFavoritesOnly(true);
            callContact();
        }
    };

    /**
     * Call-out path. If the group's number is not blocked, callNumber validates it, requires the
     * signal to be online, and then places the call. If it is blocked, the unblock dialog is
     * offered with the raw number.
     */
    private OnClickListener callClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {

            if (recentItem != null) {
                ZangiBlockNumber number = NotificationController.getInstance2().getBlockService().getBlockedNumber(PhoneNumberUtils.getNumberDigits(recentItem.getNumber(), getAccountManager().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
                if (number == null) {
                    callNumber(recentItem.getNumber());
                    getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", recentItem.getNumber(), true);
                } else {
                    showUnblockDialog(recentItem.getNumber(), blockContactText);
                }

            }
        }
    };

    /**
     * Shared by the call and video buttons. An unblocked number goes to startCallByNumber in raw
     * form, and the number is stored under the call-number key. A blocked one goes to the unblock
     * dialog in digit form.
     */
    private void callContact() {
        if (recentItem != null) {
            ZangiBlockNumber number = (NotificationController.getInstance2().getBlockService()
                    .getBlockedNumber(PhoneNumberUtils.getNumberDigits(recentItem.getNumber(), getAccountManager().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""))));
            if (number == null) {
                startCallByNumber(recentItem.getNumber());
                getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", recentItem.getNumber(), true);
            } else {
                showUnblockDialog(PhoneNumberUtils.getNumberDigits(recentItem.getNumber(), getAccountManager().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""))
                        , blockContactText);
            }
        }
    }

    /**
     * Opens the conversation for the group's number and name. Does nothing when no group was
     * loaded.
     */
    private void openChat() {
        if (recentItem != null) {
            startConversation(recentItem.getNumber(), recentItem.getName(), null, false);
        }
    }

    /**
     * With several contact numbers, a bottom sheet lets the user pick one, and the choice reaches
     * openChatBackground through handleAction. With exactly one, the background screen opens for
     * it directly. With no contact numbers, the group's own number is used. An empty array opens
     * nothing.
     */
    private OnClickListener chatBackgroundClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent myIntent = new Intent(getActivity(), ScreenChooseBackground.class);
            if (numbers != null) {
                if (numbers.length > 1) {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.ContactsFilterMode.ALL);
                    showNumbersSheet(ContactAction.CHAT_BACKGROUND, (String) getResources().getText(R.string.chat_bg), adapter);
                } else if (numbers.length == 1) {
                    myIntent.putExtra(AppConstants.userIndividualBackgroundKey, numbers[0]);
                    startActivity(myIntent);
                }
            } else {
                myIntent.putExtra(AppConstants.userIndividualBackgroundKey, recentItem.getNumber());
                startActivity(myIntent);
            }

        }
    };

    /**
     * Passes the digit forms of all the contact's numbers to the shared-media screen as a string
     * array, in contact order. It reads contact as refreshData last set it.
     */
    private OnClickListener sharedMediaClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            String[] numbs = new String[contact.getNumbers().size()];
            for (int i = 0; i < contact.getNumbers().size(); i++) {
                ZangiNumber num = contact.getNumbers().get(i);
                numbs[i] = PhoneNumberUtils.getNumberDigits(num.getNumber(), loadFavoriteContacts());
            }

            Intent myIntent = new Intent(getActivity(), SharedMediaFragmentActivity.class);
            myIntent.putExtra(AppConstants.userPhoneNumberForMediaKey, numbs);
            startActivity(myIntent);

        }
    };

    /**
     * Collects the non-null digit form of every contact number and chooses between the block and
     * unblock dialogs by comparing the label text with the block string. Both dialogs receive the
     * label view along with the list.
     */
    private final OnClickListener blockClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            List<String> list = new ArrayList<>();
            if (contact != null) {
                for (int i = 0; i < contact.getNumbers().size(); i++) {
                    ZangiNumber num = contact.getNumbers().get(i);
                    String number2 = PhoneNumberUtils.getNumberDigits(num.getNumber(), getAccountManager().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                    if (number2 != null) {
                        list.add(number2);
                    }
                }
            }
            if (blockContactText.getText().equals(getActivity().getString(R.string.block_contact))) {
                showBlockDialog(list, blockContactText);
            } else {
                showUnblockListDialog(list, blockContactText);
            }

        }
    };

    /**
     * One number is invited directly and several open a picker. With numbers null or empty, the
     * group's own number is invited.
     */
    private final OnClickListener inviteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (numbers != null && numbers.length > 0) {
                if (numbers.length == 1) {
                    sendInviteSms(numbers[0]);
                } else {
                    NumbersBottomSheetAdapter adapter =
                            new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.ContactsFilterMode.ALL);
                    showNumbersSheet(ContactAction.INVITE, (String) getResources().getText(R.string.invite_by_SMS), adapter);
                }
            } else {
                sendInviteSms(recentItem.getNumber());
            }
        }
    };

    /**
     * With one number, it is made a favorite at once and the button is hidden. With several, the
     * sheet lists only non-favorite numbers, and when none remain the button is hidden instead of
     * opening the sheet.
     */
    private final OnClickListener favoriteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    setNumberFavorite(numbers[0], true);
                    addToFavoriteButton.setVisibility(View.GONE);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(), contact, NumbersBottomSheetAdapter.ContactsFilterMode.NO_FAVORITES);
                    if (adapter.getCount() > 0) {
                        showNumbersSheet(ContactAction.ADD_TO_FAVORITE, (String) getResources().getText(R.string.add_to_favorites), adapter);
                    } else {
                        addToFavoriteButton.setVisibility(View.GONE);
                    }
                }
            }

        }
    };

    /**
     * Applies a bottom-sheet choice. After adding a favorite, the button hides only once no
     * non-favorite number is left. For example, with three non-favorite numbers, the button stays
     * after the first and second picks and hides after the third.
     */
    private void handleAction(ContactAction action, String number) {
        switch (action) {
            case CHAT_BACKGROUND: {
                openChatBackground(number);
                break;
            }

            case ADD_TO_FAVORITE: {
                setNumberFavorite(number, true);
                if (!contact.isAnyNotFavoriteNumber()) {
                    addToFavoriteButton.setVisibility(View.GONE);
                }
                break;
            }

            case INVITE: {
                sendInviteSms(number);
                break;
            }
        }
    }

    /**
     * The listener maps the tapped position onto getZangiNumbers() of the same adapter the sheet
     * displays, so the positions and that list must line up.
     */
    private void showNumbersSheet(final ContactAction action, String title, final NumbersBottomSheetAdapter adapter) {
        final CallTypeBottomSheet callTypeBottomSheet = new CallTypeBottomSheet();
        callTypeBottomSheet.setListener(new PositionListener() {
            @Override
            public void onPositionChanged(int position) {
                handleAction(action, adapter.getZangiNumbers().get(position).getNumber());
            }
        });
        callTypeBottomSheet.setAdapter(adapter);
        callTypeBottomSheet.setContactName(title);

        callTypeBottomSheet.show(getActivity().getSupportFragmentManager(), "Numbers Bottom Sheet");
    }

    /**
     * Status 1 shows online in the main color. Status 0 shows the last-online time, or empty text
     * when getLastActivity is -1. Status 2 clears the text. Any other value leaves the line
     * unchanged.
     */
    private void updateStatus(InstantMessage instantMessage) {
        if (instantMessage.getStatus() == 1) {
            statusTextView.setText(R.string.online);
            statusTextView.setTextColor(mainColor);
        } else if (instantMessage.getStatus() == 0) {
            if (instantMessage.getLastActivity() != -1) {
                Calendar cal = new GregorianCalendar();
                // The activity value is taken as seconds ago. For example, 90 gives a time 90000
                // ms before now.
                cal.setTime(new Date(System.currentTimeMillis() - (instantMessage.getLastActivity() * 1000)));
                statusTextView.setText(DateTimeUtils.formatLastOnline(cal));
            } else {
                statusTextView.setText("");
            }
            statusTextView.setTextColor(grayColor);
        } else if (instantMessage.getStatus() == 2) {
            statusTextView.setText("");
            statusTextView.setTextColor(grayColor);
        }
    }

    /**
     * Marks every contact number whose string equals the given one, persists the contact,
     * broadcasts a favorite-added event and refreshes the numbers list. Matching is on the exact
     * stored string. Does nothing when contact is null.
     */
    private void setNumberFavorite(String number, boolean isFavorite) {
        if (contact != null) {
            for (ZangiNumber num : contact.getNumbers()) {
                if (num.getNumber().equals(number)) {
                    num.setFavorite(isFavorite);
                }
            }
            NotificationController.getInstance2().getStorageService().updateContact(contact, false);
            Intent intent = new Intent("com.zalrebex.vauxtalk.favoriteAdd");
            ZangiApplication.getContext().sendBroadcast(intent);
            numbersAdapter.update(contact.getNumbers());
        }
    }

    /**
     * Switches between the main button row with its divider and the other button layout, used when
     * isZangi is false.
     */
    private void setZangiButtons(boolean isZangi) {
        if (isZangi) {
            buttonsLayout.setVisibility(View.VISIBLE);
            nonZangiButtonsLayout.setVisibility(View.GONE);
            dividerLine.setVisibility(View.VISIBLE);
        } else {
            buttonsLayout.setVisibility(View.GONE);
            nonZangiButtonsLayout.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the chat-background screen keyed by the given number, as the sheet choice in
     * handleAction requires.
     */
    private void openChatBackground(String number) {
        Intent myIntent = new Intent(getActivity(), ScreenChooseBackground.class);
        myIntent.putExtra(AppConstants.userIndividualBackgroundKey, number);
        startActivity(myIntent);
    }

    /**
     * Inflates the layout, caches views, attaches listeners and applies the call-out and video
     * flags. Data is bound later, in refreshData on resume. If no group is found in the bundle or
     * the intent, it calls goBack and returns before the remaining listeners are attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_recent_info, container, false);

        mainLayout = (RelativeLayout) view.findViewById(R.id.main_recent_info_layout);
        nonZangiButtonsLayout = view.findViewById(R.id.layout_bottons_non_zangi);
        dividerLine = (ImageView) view.findViewById(R.id.divider_line_buttons);

        inviteButton = (LinearLayout) view.findViewById(R.id.invite_long_button);

        callOutLayout = (LinearLayout) view.findViewById(R.id.contact_info_call_out_layout);
        LinearLayout callOutButton = (LinearLayout) view.findViewById(R.id.call_out_include);
        LinearLayout callOutLOverlay = (LinearLayout) view.findViewById(R.id.contact_info_call_out_layout_zangi);
        callOutLOverlay.setOnClickListener(callClickListener);
        nonZangiButtonsLayout = view.findViewById(R.id.layout_bottons_non_zangi);
        LinearLayout videoCallButton = (LinearLayout) view.findViewById(R.id.video_call_layout_id);

        sharedMediaHolder = (LinearLayout) view.findViewById(R.id.shared_media_holder);
        blockContactText = (TextView) view.findViewById(R.id.block_contact_text);

        LinearLayout blockButton = (LinearLayout) view.findViewById(R.id.block_contact);
        blockButton.setOnClickListener(blockClickListener);

        callButtonLayout = (LinearLayout) view.findViewById(R.id.call_button_layout_id);
        messageButtonLayout = (LinearLayout) view.findViewById(R.id.message_button_layout_id);
        addToFavoriteButton = (LinearLayout) view.findViewById(R.id.add_to_favorite);

        numbersList = (ListView) view.findViewById(R.id.numbers_layout);
        numbersList.setBackgroundColor(Color.TRANSPARENT);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.layout_buttons);
        statusContainer = view.findViewById(R.id.status_container);
        statusTextView = (TextView) view.findViewById(R.id.status);
        videoCallLayout = (LinearLayout) view.findViewById(R.id.contact_info_video_call_layout);
        chatBackgroundHolder = (LinearLayout) view.findViewById(R.id.chat_background_holder);
        contactImageView = (ImageView) view.findViewById(R.id.recent_contact_image);
        scrollView = (ScrollView) view.findViewById(R.id.page_scroll_view);

        contactImageView.setBackgroundResource(R.drawable.default_contact_avatar);

        ListView outgoingList = (ListView) view.findViewById(R.id.recent_outgoing_calls_list);
        dateTextView = (TextView) view.findViewById(R.id.recent_outgoing_date);
        nameTexeView = (TextView) view.findViewById(R.id.recent_contact_name);

        recentAdapter = new RecentInfoAdapter(getActivity(), outgoingList);
        outgoingList.setAdapter(recentAdapter);

        progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        progress = 0;

        // Posted so the scroll to the top runs after layout, once the ScrollView has measured its
        // content.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        recentItem = (RecentGroup) MainZangiActivity.getArguments().getSerializable(AppConstants.recentGroupClassName);
        if (recentItem == null) {
            recentItem = (RecentGroup) getActivity().getIntent().getSerializableExtra(AppConstants.recentGroupClassName);
        }
        if (recentItem == null) {
            goBack();
            return view;
        }

        String jid = recentItem.getNumber();
        if (showCallOutButton) {
            callOutLOverlay.setVisibility(View.VISIBLE);
            callOutLayout.setVisibility(View.VISIBLE);
            callOutLayout.setOnClickListener(callClickListener);
        } else {
            callOutLOverlay.setVisibility(View.GONE);
            callOutLayout.setVisibility(View.GONE);
        }

        // With video disabled, both the layout and its button are hidden. With it enabled, only
        // the layout gets a listener.
        if (showVideoCallButton) {
            videoCallLayout.setVisibility(View.VISIBLE);
            videoCallLayout.setOnClickListener(videoCallClickListener);
        } else {
            videoCallLayout.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
        }

        chatBackgroundHolder.setOnClickListener(chatBackgroundClickListener);
        sharedMediaHolder.setOnClickListener(sharedMediaClickListener);

        inviteButton.setOnClickListener(inviteClickListener);
        addToFavoriteButton.setOnClickListener(favoriteClickListener);

        callButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavoritesOnly(false);
                callContact();
            }
        });
        messageButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openChat();
            }
        });

        return view;
    }

    /**
     * Declares an options menu so that onCreateOptionsMenu gets called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The menu is stored right after inflating, so updateMenuItems applies the current contact
     * state at once.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.recent_contact_info, menu);
        setOptionsMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Hands the group's number to the host's native contact screen. The cast requires the host to
     * be a BaseFragmentActivity.
     */
    public void addContact() {
        if (recentItem != null) {
            ((BaseFragmentActivity) getActivity()).startNativeContactActivity(true, recentItem.getNumber());
        }
    }

    /**
     * Opens the system contact editor for the contact's device id, appended to the contacts
     * content URI and also passed as an _id extra. updateMenuItems shows this item only when the
     * contact has an id.
     */
    public void editContact() {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + contact.getExtId()));
        Logger.d(TAG, "!!!!Edit contact extId=" + contact.getExtId());
        intent.putExtra("_id", contact.getExtId());
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(intent);
    }

    /**
     * Checks in order that a digit form can be derived and that the signal is online. On either
     * failure it shows a toast and starts no call. It then sets CALL_OUT_ACTION before starting
     * the call, and stores the number only when startCall returns a session.
     */
    public void callNumber(final String number) {
        if (PhoneNumberUtils.getNumberDigits(number, loadFavoriteContacts()) == null) {
            showToast(R.string.invalid_number);
            return;
        }

        if (!getSignalState().isOnline()) {
            showToast(R.string.not_connected_system_error);
            return;
        }

        getAccountManager().putBoolean("CALL_OUT_ACTION", true);
        AvSession destination = startCall(number, PhoneNumberUtils.getNumberDigits(number, loadFavoriteContacts()), true);
        if (destination != null) {
            getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
        }
    }

    /**
     * Keeps the menu so later refreshes can update it, and applies the current state right away.
     */
    public void setOptionsMenu(Menu menu) {
        this.menu = menu;
        updateMenuItems(menu);
    }

    /**
     * Hides the progress overlay and re-enables the home tabs and every view under mainLayout.
     */
    protected void showContent() {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setEnabledRecursive(mainLayout, true);
    }

    /**
     * Restores the content before the base class shows its dialog.
     */
    @Override
    protected void showCallBackDialog(int callId, int result) {
        showContent();
        super.showCallBackDialog(callId, result);
    }

    /**
     * Add is shown when there is no contact or it has no device id, and edit is shown otherwise,
     * so exactly one of the two items is visible.
     */
    public void updateMenuItems(Menu menu) {
        if (menu != null) {
            boolean isFavoriteContact = contact == null || contact.getExtId() == null;
            if (isFavoriteContact) {
                menu.findItem(R.id.recent_add_contact_button).setVisible(true);
                menu.findItem(R.id.recent_edit_contact_button).setVisible(false);
            } else {
                menu.findItem(R.id.recent_add_contact_button).setVisible(false);
                menu.findItem(R.id.recent_edit_contact_button).setVisible(true);
            }
        }
    }

    /**
     * Receivers stay removed while paused. The value 1 is written into the shared arguments bundle
     * under the current-tab key.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
        MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 1);
    }

    /**
     * Every resume rebuilds the screen from the current group and reattaches the receivers that
     * onPause removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshData();
        registerReceivers();
    }
}
