/*
 * Shows one address-book contact in a fragment: name, avatar, numbers, online status, block and
 * favorite state, and whether shared media or chat history exist, with buttons for free, video,
 * call-out and callback calls, messaging, SMS invites, chat background, blocking and favorites.
 * onCreateView only inflates the layout, finds views and attaches listeners; onResume loads the
 * contact through loadContact and then registers three broadcast receivers, which onPause
 * unregisters again. When a contact has one number, or exactly one number flagged isZangi, the
 * action runs directly. Otherwise showNumbersSheet lets the user pick a number, and the chosen
 * position goes to dispatchAction. Every call path first asks the block service about the
 * normalized number and shows an unblock dialog instead of calling when it is blocked. The numbers
 * array filled by fillNumbers and the block label text are shared state that most listeners read.
 */
package com.zalrebex.vauxtalk.screens.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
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
import com.zalrebex.vauxtalk.adapter.AledtDialogAdapter;
import com.zalrebex.vauxtalk.adapter.ContactNumbersAdapter;
import com.zalrebex.vauxtalk.adapter.NumbersBottomSheetAdapter;
import com.zalrebex.vauxtalk.action.ContactAction;
import com.zalrebex.vauxtalk.listeners.PositionListener;
import com.zalrebex.vauxtalk.screens.HomeActivity;
import com.zalrebex.vauxtalk.screens.SharedMediaFragmentActivity;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.sms.ScreenChooseBackground;
import com.zalrebex.vauxtalk.util.DateTimeUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ContactHelper;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.InstantMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ContactInfoScreen extends ZangiBaseFragment {

    /**
     * Used both as the logging tag and as the value the constructor passes to setJid.
     */
    private static String logTag = ContactInfoScreen.class.getCanonicalName();

    ListView numbersList;
    private TextView nameText;
    private ImageView avatarImage;

    private ZangiContact contact;
    /**
     * Raw number strings of the loaded contact, filled by fillNumbers in the order of
     * contact.getNumbers(); null numbers are skipped, so any such slots stay null at the end of
     * the array. Most click listeners index into this array.
     */
    private String[] numbers;

    private TextView blockText;
    /**
     * The first contact number that refreshBlockState finds in the block service, or null when
     * none of them is blocked.
     */
    private ZangiBlockNumber blockedNumber;

    private LinearLayout chatBackgroundHolder;

    /**
     * Set by openContactEditor so that the next loadContact re-reads the contact from the system
     * address book once; loadContact then clears it.
     */
    private boolean reloadAfterEdit = false;

    private LinearLayout addToFavoriteLayout;
    private View statusContainer;
    private TextView statusText;

    private ScrollView pageScrollView;

    private View mainInfoLayout;
    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private LinearLayout buttonsLayout;
    private ImageView dividerLine;
    private View nonZangiButtons;

    private View rootView;

    /**
     * Taken from the host activity's intent in onCreateView, with -1 when the extra is absent;
     * loadContact looks the contact up by this id.
     */
    private Long selectedContactExtId;
    private LinearLayout sharedMediaHolder;

    private ContactNumbersAdapter numbersAdapter;

    /**
     * Resolves colors through the application context because a fragment is not yet attached to an
     * activity while its constructor runs.
     */
    public ContactInfoScreen() {
        setJid(logTag);
        setCurrentScreen(ScreenType.TAB_INFO_T);

        isCallOutEnabled = AppConstants.IS_CALL_OUT_ENABLED;
        colorOffline = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_gray_1);
        colorOnline = ContextCompat.getColor(ZangiApplication.getContext(), R.color.app_main_color);
    }

    private BroadcastReceiver callReceiver;
    private BroadcastReceiver messageReceiver;
    BroadcastReceiver contactUpdateReceiver;

    /**
     * Each receiver is created and registered only while its field is null, so repeated onResume
     * calls never register twice. unregisterReceivers nulls the fields, which lets the next resume
     * register fresh instances.
     */
    private void registerReceivers() {

        if (callReceiver == null) {
            // Starts a call to the number carried in the intent and stores that number under the
            // account key used for the last called number.
            callReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    setFavoritesOnly(false);
                    startCallByNumber(intent.getStringExtra("number"));

                    getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", intent.getStringExtra("number"), true);
                }
            };
            // Passing a broadcast permission here means only senders that hold
            // AppConstants.MAKE_CALL_PERMISSION can deliver "makeCall" to this receiver.
            getActivity().registerReceiver(callReceiver, new IntentFilter("makeCall"), AppConstants.MAKE_CALL_PERMISSION, null);
        }
        if (messageReceiver == null) {
            messageReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The online status is applied only when the message alias belongs to one of
                    // this contact's numbers and the block label still reads "block contact", i.e.
                    // the contact is not blocked. Blocked contacts keep whatever status text they
                    // had.
                    final InstantMessage m = (InstantMessage) intent.getSerializableExtra("com.zalrebex.vauxtalk.INST_MESSAGE_OBJECT");
                    if (m != null) {
                        if (containsNumber(contact, m.getAlias())) {
                            if (blockText.getText().equals(getActivity().getString(R.string.block_contact))) {
                                updateOnlineStatus(m);
                                Logger.d(logTag, "!!!!!isOnline=" + m.getStatus());
                            }
                        }
                    }
                }
            };
            getActivity().registerReceiver(messageReceiver, new IntentFilter("com.zalrebex.vauxtalk.INST_MESSAGES_RECEIVED"));
        }
        if (contactUpdateReceiver == null) {
            contactUpdateReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // A missing contact, or one without an address-book id, closes the screen.
                    // Otherwise the adapter and button sets are refreshed at once, and loadContact
                    // then re-reads the contact and rebuilds the adapter.
                    if (contact == null || contact.getExtId() == null) {
                        goBack();
                    } else {
                        numbersAdapter.setZangiContact(contact);
                        numbersAdapter.notifyDataSetChanged();
                        if (!contact.isZangi()) {
                            buttonsLayout.setVisibility(View.GONE);
                            dividerLine.setVisibility(View.GONE);
                            nonZangiButtons.setVisibility(View.VISIBLE);
                        }
                        loadContact();
                    }
                }
            };
            this.getActivity().registerReceiver(contactUpdateReceiver, new IntentFilter("com.zalrebex.vauxtalk.updateContactListUI"));
        }
    }

    /**
     * Each receiver is unregistered only if it exists, then nulled so registerReceivers will
     * create it again on the next resume.
     */
    private void unregisterReceivers() {
        if (callReceiver != null) {
            getActivity().unregisterReceiver(callReceiver);
            callReceiver = null;
        }
        if (messageReceiver != null) {
            getActivity().unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        if (contactUpdateReceiver != null) {
            getActivity().unregisterReceiver(contactUpdateReceiver);
            contactUpdateReceiver = null;
        }
    }

    /**
     * Normalizes each number with the value from loadFavoriteContacts as zip code and stops at the
     * first one the block service reports as blocked. Example: numbers A (not blocked) and B
     * (blocked) leave blockedNumber set to B's entry and the label on "unblock contact". The label
     * text is later compared by blockListener and messageReceiver, so it doubles as the block
     * state.
     */
    private void refreshBlockState() {
        String zipCode = loadFavoriteContacts();
        for (ZangiNumber zn : contact.getNumbers()) {
            String number = zn.getNumber();
            String jid = PhoneNumberUtils.getNumberDigits(number, zipCode);
            blockedNumber = getVauxApp().getBlockService().getBlockedNumber(jid);
            if (blockedNumber != null)
                break;
        }
        if (blockedNumber == null) {
            blockText.setText(getActivity().getString(R.string.block_contact));
        } else {
            blockText.setText(getActivity().getString(R.string.unblock_contact));
        }
    }

    /**
     * The order matters: lookup, optional refresh after an edit, bail-out, adapter creation,
     * fillNumbers (which needs the adapter), avatar binding, status request, favorite row, block
     * label, and finally the shared-media and chat-background rows.
     */
    private void loadContact() {
        contact = getSignalManager().getContactById(selectedContactExtId);
        if (reloadAfterEdit && contact != null) {
            contact = ContactHelper.refreshContact(ZangiApplication.getContext(), contact);
            reloadAfterEdit = false;
        }
        // A contact that no longer exists, or has no numbers, leaves the screen before any view is
        // touched.
        if (contact == null || contact.getNumbers().isEmpty()) {
            goBack();
            return;
        }

        // A new adapter is built on every load so it holds the freshly read contact; fillNumbers
        // below calls numbersAdapter.update and would fail without it.
        numbersAdapter = new ContactNumbersAdapter(getActivity(), numbersList, contact, this);
        numbersList.setAdapter(numbersAdapter);
        nameText.setText(contact.getName());

        fillNumbers(contact);

        hideKeyboard(mainInfoLayout);

        bindContactView(contact, avatarImage, null, null, nameText, contact.getName(), R.drawable.default_contact_avatar);

        // Collects normalized numbers using the zip code stored in the account, skipping empty
        // results and any number equal to the user's own stored display value. The status request
        // covers only these; messageReceiver updates the status text when InstantMessage
        // broadcasts arrive.
        ArrayList<String> normalizedNumbers = new ArrayList<>();
        String zipCode = getAccountManager().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        String identityDisplayName = getAccountManager().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", "");
        for (ZangiNumber zn : contact.getNumbers()) {
            String number = zn.getNumber();
            number = PhoneNumberUtils.getNumberDigits(number, zipCode);
            if (number != null && number.length() > 0 && !number.equals(identityDisplayName)) {
                normalizedNumbers.add(number);
            }
        }
        getSmsService().requestUsersStatus(normalizedNumbers);

        // The add-to-favorites row is shown only when at least one number is not yet a favorite
        // and the contact has an address-book id.
        if (contact.isAnyNotFavoriteNumber() && contact.getExtId() != null) {
            addToFavoriteLayout.setVisibility(View.VISIBLE);
        } else {
            addToFavoriteLayout.setVisibility(View.GONE);
        }

        refreshBlockState();

        setWidthToText(statusContainer, nameText, 110);

        List<ZangiMessageFile> files = new ArrayList<>();
        List<ZangiMessage> messages = new ArrayList<>();
        // For each number, a chat id is built from the normalized digits plus a fixed domain
        // suffix, and storage is queried for message files of certain types and for stored
        // messages. A row is shown only when at least one result was found across all numbers.
        if (numbers != null) {
            String zip_code = loadFavoriteContacts();
            for (String number : numbers) {
                number = PhoneNumberUtils.getNumberDigits(number, zip_code);
                String jid = number + "@msg.chat.example";

                List<ZangiMessageFile> fileList = NotificationController.getInstance().getStorageService().getMessageFiles(jid, null, 1, 2, 4, 6);
                if (fileList != null) files.addAll(fileList);

                List<ZangiMessage> messageList = NotificationController.getInstance().getStorageService().getMessages(jid, 1, 0);
                if (messageList != null) messages.addAll(messageList);
            }
        }

        if (files.size() > 0) {
            sharedMediaHolder.setVisibility(View.VISIBLE);
        } else {
            sharedMediaHolder.setVisibility(View.GONE);
        }

        if (messages.size() > 0) {
            chatBackgroundHolder.setVisibility(View.VISIBLE);
        } else {
            chatBackgroundHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Goes through handleAction, which ends in callOrOpenChat, so the free-call and video-call
     * buttons differ only in the setFavoritesOnly flag, the sheet title and the action passed to
     * dispatchAction.
     */
    private View.OnClickListener freeCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFavoritesOnly(false);
            String title = getResources().getText(R.string.free_call).toString();
            handleAction(ContactAction.FREE_CALL, title);
        }
    };

    private View.OnClickListener videoCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setFavoritesOnly(true);
            String title = getResources().getText(R.string.video_call).toString();
            handleAction(ContactAction.FREE_VIDEO_CALL, title);
        }
    };

    /**
     * Picks the number to call: a contact with a single number calls it directly. With several
     * numbers, exactly one isZangi number is called directly, while zero or two-plus such numbers
     * open a sheet listing all numbers. Example: three numbers with one flagged calls the flagged
     * one; three with two flagged opens the sheet.
     */
    private void handleAction(ContactAction action, String title) {
        if (contact != null) {
            List<ZangiNumber> numbers = contact.getNumbers();
            if (numbers == null || numbers.isEmpty()) return;

            String zipCode = loadFavoriteContacts();
            if (numbers.size() == 1) {
                String number = numbers.get(0).getNumber();
                callOrOpenChat(number, zipCode);
            } else {
                List<ZangiNumber> zangiNumbersList = contact.getOnlyZangiNumbersList();
                if (zangiNumbersList == null || zangiNumbersList.isEmpty()) {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),
                            contact, NumbersBottomSheetAdapter.ContactsFilterMode.ALL);
                    showNumbersSheet(action, title, adapter);
                } else if (zangiNumbersList.size() != 1) {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),
                            contact, NumbersBottomSheetAdapter.ContactsFilterMode.ALL);
                    showNumbersSheet(action, title, adapter);
                } else {
                    String zangiNumber = zangiNumbersList.get(0).getNumber();
                    callOrOpenChat(zangiNumber, zipCode);
                }
            }
        }
    }

    /**
     * The tapped position indexes adapter.getZangiNumbers(), so the adapter's filter mode decides
     * which number a tap selects, not the order of the numbers array.
     */
    private void showNumbersSheet(final ContactAction action,
                                  String title,
                                  final NumbersBottomSheetAdapter adapter) {
        CallTypeBottomSheet numbersBottomSheet = new CallTypeBottomSheet();
        numbersBottomSheet.setListener(new PositionListener() {
            @Override
            public void onPositionChanged(int position) {
                dispatchAction(action, adapter.getZangiNumbers().get(position).getNumber());
            }
        });
        numbersBottomSheet.setAdapter(adapter);
        numbersBottomSheet.setContactName(title);
        numbersBottomSheet.show(getActivity().getSupportFragmentManager(), "Numbers Bottom Sheet");
    }

    /**
     * Status 1 shows "online" in the online color. Status 0 with a last-activity value shows a
     * formatted time that many seconds ago; for example 120 gives now minus 120000 ms. Status 0
     * with -1, and status 2, clear the text. Any other status leaves the text unchanged.
     */
    private void updateOnlineStatus(InstantMessage m) {
        if (m.getStatus() == 1) {
            statusText.setText(R.string.online);
            statusText.setTextColor(colorOnline);
        } else if (m.getStatus() == 0) {
            if (m.getLastActivity() != -1) {
                Calendar cal = new GregorianCalendar();
                cal.setTime(new Date(System.currentTimeMillis() - m.getLastActivity() * 1000L));
                statusText.setText(DateTimeUtils.formatLastOnline(cal));
                statusText.setTextColor(colorOffline);
            } else {
                statusText.setText("");
            }
        } else if (m.getStatus() == 2) {
            statusText.setText("");
        }
    }

    /**
     * Despite its name, this only calls: the raw number goes to startCallByNumber, while its
     * normalized form is checked against the block service. A blocked number opens the unblock
     * dialog instead and nothing is stored.
     */
    private void callOrOpenChat(String number, String zipCode) {
        String cleanedNumber = PhoneNumberUtils.getNumberDigits(number, zipCode);

        ZangiBlockNumber zbn = NotificationController.getInstance().getBlockService().getBlockedNumber(cleanedNumber);
        if (zbn == null) {
            startCallByNumber(number);

            getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
        } else {
            showUnblockDialog(cleanedNumber, blockText);
        }
    }

    /**
     * Marks every number whose string equals the given one, so the same number written in another
     * format is not matched. It then persists the numbers, broadcasts "favoriteAdd" app-wide and
     * refreshes the list. Does nothing when no contact is loaded.
     */
    private void setFavorite(String number, boolean isFavorite) {
        if (contact != null) {
            for (ZangiNumber n : contact.getNumbers()) {
                if (n.getNumber().equals(number)) {
                    n.setFavorite(isFavorite);
                }
            }
            NotificationController.getInstance().getStorageService().updateNumbers(contact, false);

            Intent intent = new Intent("com.zalrebex.vauxtalk.favoriteAdd");
            ZangiApplication.getContext().sendBroadcast(intent);
            numbersAdapter.update(contact.getNumbers());
        }
    }

    /**
     * Masks the size bits of screenLayout and compares them with LARGE, so both large and
     * extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Runs the action chosen in a numbers sheet on the selected number; FREE_CALL and
     * FREE_VIDEO_CALL share the same call path.
     */
    private void dispatchAction(ContactAction action, String number) {
        switch (action) {
            case FREE_CALL:
            case FREE_VIDEO_CALL:
                String zipCode = loadFavoriteContacts();
                callOrOpenChat(number, zipCode);
                break;
            case CALL_OUT:
                callOut(number);

                // CALL_OUT stores the number even when callOut returns early, for example when
                // offline or blocked.
                getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                break;
            case CALL_BACK:
                callNumber(number);
                break;
            case CHAT_BACKGROUND:
                openChatBackground(number);
                break;
            case MESSAGE:
                startConversation(number, contact.getName(), contact, false);
                break;
            case INVITE:
                sendInviteSms(number);
                break;
            case ADD_TO_FAVORITE:
                // After marking the number, the row is hidden once no non-favorite numbers remain;
                // execution then falls into default, which only breaks.
                setFavorite(number, true);
                if (!contact.isAnyNotFavoriteNumber()) {
                    addToFavoriteLayout.setVisibility(View.GONE);
                }
            default:
                break;
        }
    }

    /**
     * Loads numbers from the address book when the contact has none, then copies each non-null
     * number into the numbers array. It shows either the full button set or the reduced set for
     * contacts not flagged isZangi, depending on contact.isZangi(), and refreshes the adapter.
     */
    private void fillNumbers(ZangiContact contact) {
        if (contact.getNumbers() == null || contact.getNumbers().size() == 0) {
            contact = ContactHelper.loadContactNumbers(ZangiApplication.getContext(), contact);
        }
        numbers = new String[contact.getNumbers().size()];
        int i = 0;
        boolean hasZangiNumber = false;
        for (ZangiNumber zn : contact.getNumbers()) {
            String number = zn.getNumber();
            if (number != null) {
                numbers[i++] = number;
                if (!hasZangiNumber && zn.isZangi()) {
                    hasZangiNumber = true;
                }
            }
        }
        if (contact.isZangi()) {
            buttonsLayout.setVisibility(View.VISIBLE);
            nonZangiButtons.setVisibility(View.GONE);
        } else {
            buttonsLayout.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            nonZangiButtons.setVisibility(View.VISIBLE);
        }
        numbersAdapter.update(contact.getNumbers());
    }

    /**
     * The chosen number is handed to the background chooser as the per-user background extra.
     */
    private void openChatBackground(String line) {
        Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
        intent.putExtra(AppConstants.USER_INDIVIDUAL_BACKGROUND, line);
        startActivity(intent);
    }

    /**
     * Opens the system contact editor on the content URI for the contact's extId. It sets
     * reloadAfterEdit so that the onResume after returning re-reads the edited contact. It
     * requires a loaded contact.
     */
    public void openContactEditor() {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.getExtId() + ""));
        Logger.d(logTag, "!!!!Edit contact extId=" + contact.getExtId());
        intent.putExtra("_id", contact.getExtId());
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(intent);
        reloadAfterEdit = true;
    }

    /**
     * Undoes showProgress: hides the overlay and re-enables the home tabs and every view in the
     * main layout.
     */
    protected void hideProgress() {
        progressLayout.setVisibility(View.GONE);
        HomeActivity.tabLayout.setEnabled(true);
        setEnabledRecursive(mainInfoLayout, true);
    }

    /**
     * Hides the progress overlay first, so the dialog is not left behind a disabled screen.
     */
    @Override
    protected void showCallBackDialog(int title, int content) {
        hideProgress();
        super.showCallBackDialog(title, content);
    }

    /**
     * Does nothing when normalization yields null. Offline shows a toast, and a blocked number
     * opens the unblock dialog. Otherwise it sets CALL_OUT_ACTION before startCall and treats a
     * null result from startCall as an invalid number.
     */
    public void callOut(String number) {
        String jid = PhoneNumberUtils.getNumberDigits(number, loadFavoriteContacts());
        if (jid != null) {
            if (!getSignalState().isOnline()) {
                showToast(R.string.not_connected_system_error);
            } else {
                if (NotificationController.getInstance().getBlockService().getBlockedNumber(jid) == null) {
                    getAccountManager().putBoolean("CALL_OUT_ACTION", true);
                    if (startCall(number, jid, true) != null) {
                        getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
                    } else {
                        showToast(R.string.invalid_number);
                    }
                } else {
                    showUnblockDialog(jid, blockText);
                }
            }
        }
    }

    private boolean isCallOutEnabled;
    private int colorOffline;
    private int colorOnline;

    /**
     * The progress overlay is shown before makeCallBack and hidden at once when it returns false.
     * When it succeeds, the overlay stays up until something such as showCallBackDialog hides it.
     * The number is stored whether or not the callback started.
     */
    public void callNumber(String number) {
        String jid = PhoneNumberUtils.getNumberDigits(number, loadFavoriteContacts());
        ZangiBlockNumber zbn = NotificationController.getInstance().getBlockService().getBlockedNumber(jid);
        if (zbn == null) {
            showProgress(progressLayout, rootView, progressBar);
            if (!makeCallBack(number, progressLayout, rootView)) {
                hideProgress();
            }
            getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true);
        } else {
            showUnblockDialog(jid, blockText);
        }
    }

    /**
     * One number sends the invite SMS directly, several open a sheet of all numbers, and an empty
     * array does nothing.
     */
    private final View.OnClickListener inviteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (numbers.length > 0) {
                boolean isFirst = numbers.length == 1;
                if (isFirst) {
                    sendInviteSms(numbers[0]);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),
                            contact, NumbersBottomSheetAdapter.ContactsFilterMode.ALL);
                    showNumbersSheet(ContactAction.INVITE, getResources().getText(R.string.invite_by_SMS).toString(), adapter);
                }
            }
        }
    };

    /**
     * Needs a contact and at least one number. A single number calls out directly and is stored
     * again here even when callOut stops early; several open a sheet of all numbers.
     */
    private View.OnClickListener callOutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (contact != null && numbers != null && numbers.length > 0) {
                if (numbers.length == 1) {
                    callOut(numbers[0]);
                    getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[0], true);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),
                            contact, NumbersBottomSheetAdapter.ContactsFilterMode.ALL);
                    showNumbersSheet(ContactAction.CALL_OUT, getResources().getText(R.string.call_out).toString(), adapter);
                }
            }
        }
    };

    /**
     * For several numbers a plain dialog is used instead of a sheet, and `which` indexes the
     * numbers array. This relies on the dialog adapter listing numbers in the same order as that
     * array.
     */
    private View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (contact != null && numbers != null && numbers.length > 0) {
                if (numbers.length == 1) {
                    callNumber(numbers[0]);
                    getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[0], true);
                } else {
                    AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
                    builder.setTitle(R.string.titel_call);
                    builder.setAdapter(new AledtDialogAdapter(getActivity(), contact, AledtDialogAdapter.NumberFilter.ALL), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callNumber(numbers[which]);
                            getAccountManager().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", numbers[which], true);
                        }
                    });
                    builder.create().show();
                }
            }
        }
    };

    /**
     * Several numbers open a sheet, one opens the chooser directly, and none does nothing.
     */
    private View.OnClickListener chatBackgroundListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (numbers.length > 1) {
                NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),
                        contact, NumbersBottomSheetAdapter.ContactsFilterMode.ALL);
                showNumbersSheet(ContactAction.CHAT_BACKGROUND, getResources().getText(R.string.chat_bg).toString(), adapter);
            } else if (numbers.length == 1) {
                openChatBackground(numbers[0]);
            }
        }
    };

    /**
     * Builds the list of normalized numbers, dropping any that fail to normalize. The current
     * label text decides between the block and unblock dialogs, and both dialogs receive the label
     * so they can update it.
     */
    private final View.OnClickListener blockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            List<String> list = new ArrayList<>();
            String zipCode = loadFavoriteContacts();
            for (String number : numbers) {
                String jid = PhoneNumberUtils.getNumberDigits(number, zipCode);
                if (jid != null) {
                    list.add(jid);
                }
            }
            if (blockText.getText().equals(getActivity().getString(R.string.block_contact))) {
                showBlockDialog(list, blockText);
            } else {
                showUnblockListDialog(list, blockText);
            }
        }
    };

    /**
     * A single number is marked favorite and the row hidden. With several, the sheet lists only
     * non-favorite numbers; if that list is empty the row is simply hidden.
     */
    private final View.OnClickListener favoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (numbers.length > 0) {
                if (numbers.length == 1) {
                    setFavorite(numbers[0], true);
                    addToFavoriteLayout.setVisibility(View.GONE);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),
                            contact, NumbersBottomSheetAdapter.ContactsFilterMode.NO_FAVORITES);
                    if (adapter.getCount() > 0) {
                        showNumbersSheet(ContactAction.ADD_TO_FAVORITE, getResources().getText(R.string.add_to_favorites).toString(), adapter);
                    } else {
                        addToFavoriteLayout.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Uses the same selection rule as handleAction: a single number, or a single isZangi number
     * among several, opens the conversation directly; any other case opens a sheet of all numbers.
     */
    public View.OnClickListener messageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (contact == null) {
                return;
            }
            List<ZangiNumber> numbers = contact.getNumbers();
            if (numbers == null || numbers.isEmpty()) {
                return;
            }
            if (contact.getNumbers().size() == 1) {
                startConversation(numbers.get(0).getNumber(), contact.getName(), contact, false);
            } else {
                List<ZangiNumber> zangiNumbersList = contact.getOnlyZangiNumbersList();
                if (zangiNumbersList != null && !zangiNumbersList.isEmpty() && zangiNumbersList.size() == 1) {
                    startConversation(zangiNumbersList.get(0).getNumber(), contact.getName(), contact, false);
                } else {
                    NumbersBottomSheetAdapter adapter = new NumbersBottomSheetAdapter(getActivity(),
                            contact, NumbersBottomSheetAdapter.ContactsFilterMode.ALL);
                    showNumbersSheet(ContactAction.MESSAGE, getResources().getText(R.string.message_from_message).toString(), adapter);
                }
            }
        }
    };

    /**
     * Only binds views and listeners; the contact is not loaded here but in onResume, which always
     * runs after the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.screen_contact_info, container, false);

        numbersList = (ListView) rootView.findViewById(R.id.contact_numbers_list_info);
        numbersList.setBackgroundColor(Color.TRANSPARENT);

        nonZangiButtons = rootView.findViewById(R.id.layout_bottons_non_zangi);

        LinearLayout videoCallLayout = (LinearLayout) rootView.findViewById(R.id.video_call_layout_id);

        dividerLine = (ImageView) rootView.findViewById(R.id.divider_line);

        selectedContactExtId = getActivity().getIntent().getLongExtra("com.zalrebex.vauxtalk.selectedcontactextid", -1);

        LinearLayout contactInfoVideoCallLayout = (LinearLayout) rootView.findViewById(R.id.contact_info_video_call_layout);
        // With video calling disabled, both the video button in the contact header and the one in
        // the button bar are hidden.
        if (AppConstants.IS_VIDEO_CALL_ENABLED) {
            contactInfoVideoCallLayout.setVisibility(View.VISIBLE);
            contactInfoVideoCallLayout.setOnClickListener(videoCallListener);
        } else {
            contactInfoVideoCallLayout.setVisibility(View.GONE);
            videoCallLayout.setVisibility(View.GONE);
        }
        pageScrollView = (ScrollView) rootView.findViewById(R.id.page_scroll_view);

        chatBackgroundHolder = (LinearLayout) rootView.findViewById(R.id.chat_background_holder);

        statusContainer = rootView.findViewById(R.id.status_container);
        nameText = (TextView) rootView.findViewById(R.id.contact_name);
        statusText = (TextView) rootView.findViewById(R.id.status);
        addToFavoriteLayout = (LinearLayout) rootView.findViewById(R.id.add_to_favorite);
        blockText = (TextView) rootView.findViewById(R.id.block_contact_text);
        LinearLayout block = (LinearLayout) rootView.findViewById(R.id.block_contact);
        block.setOnClickListener(blockListener);
        addToFavoriteLayout.setOnClickListener(favoriteListener);
        avatarImage = (ImageView) rootView.findViewById(R.id.contact_image);

        sharedMediaHolder = (LinearLayout)rootView.findViewById(R.id.shared_media_holder);
        LinearLayout callOutZangi = (LinearLayout) rootView.findViewById(R.id.contact_info_call_out_layout_zangi);
        LinearLayout callOut = (LinearLayout) rootView.findViewById(R.id.contact_info_call_out_layout);
        LinearLayout messageButtonLayout = (LinearLayout) rootView.findViewById(R.id.message_button_layout_id);
        LinearLayout callButtonLayout = (LinearLayout) rootView.findViewById(R.id.call_button_layout_id);
        LinearLayout inviteLongButton = (LinearLayout) rootView.findViewById(R.id.invite_long_button);

        // Both call-out entries, in the full and the reduced button sets, follow the same flag and
        // share one listener.
        if (isCallOutEnabled) {
            callOut.setVisibility(View.VISIBLE);
            callOutZangi.setVisibility(View.VISIBLE);
        } else {
            callOut.setVisibility(View.GONE);
            callOutZangi.setVisibility(View.GONE);
        }

        callOutZangi.setOnClickListener(callOutListener);
        callOut.setOnClickListener(callOutListener);
        messageButtonLayout.setOnClickListener(messageListener);
        callButtonLayout.setOnClickListener(freeCallListener);
        inviteLongButton.setOnClickListener(inviteListener);

        mainInfoLayout = (RelativeLayout) rootView.findViewById(R.id.main_contact_info_layout);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.layout_buttons);
        progressLayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setProgress(0);

        boolean isTablet = isTablet(getActivity());

        // Posted to the view queue so the scroll to the top runs after the first layout pass, when
        // the content height is known.
        pageScrollView.post(new Runnable() {
            public void run() {
                pageScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        chatBackgroundHolder.setOnClickListener(chatBackgroundListener);

        // Passes every number normalized for the media screen; entries are not filtered, so a
        // number that fails normalization leaves a null slot in the array.
        sharedMediaHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] ids = new String[numbers.length];
                String favCode = loadFavoriteContacts();
                for (int i = 0; i < numbers.length; ++i) {
                    String number = PhoneNumberUtils.getNumberDigits(numbers[i], favCode);
                    ids[i] = number;
                }

                Intent mediaIntent = new Intent(getActivity(), SharedMediaFragmentActivity.class);
                mediaIntent.putExtra(AppConstants.USER_PHONE_NUMBER_FOR_MEDIA, ids);
                startActivity(mediaIntent);
            }
        });

        return rootView;
    }

    /**
     * Receivers are dropped while paused, and the shared arguments record tab position 2 for the
     * main activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceivers();
        MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 2);
    }

    /**
     * loadContact runs before registerReceivers, so the contact and adapter that
     * contactUpdateReceiver uses already exist when it first fires.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadContact();
        registerReceivers();
    }
}
