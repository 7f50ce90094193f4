/*
 * Shows the device contacts as a list with one row per phone number, filters the list as the user
 * types, and opens an SMS app with an invitation link when a row is tapped. loadContacts and the
 * search watcher each build a fresh list of ContactDetails on a background thread. On the main
 * thread they replace the contacts field and the adapter together, so the row position passed to
 * the click listener indexes the list last shown. The viewDestroyed flag is set in onCreateView
 * and onDestroyView, and it stops late background results from touching a view that is gone. The
 * sender id read in onCreateView goes into every invitation link.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.InviteContactListAdapter;
import com.zalrebex.vauxtalk.model.ContactDetails;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.FeedbackSender;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsFragment extends ZangiBaseFragment {

    private static final String logTag = InviteContactsFragment.class.getCanonicalName();
    private FrameLayout progressLayout;
    private InviteContactListAdapter adapter;
    private ListView listView;
    /**
     * Backing list of the adapter currently set on listView, replaced together with it in both
     * onPostExecute methods and indexed by row position on click; null until the first load
     * returns a list.
     */
    private List<ContactDetails> contacts;
    /**
     * Stickers group id from config, 0 when unset; it is the third field of every invitation
     * token.
     */
    private int senderId;
    /**
     * True from onDestroyView until the next onCreateView; background results are dropped while it
     * is set.
     */
    private boolean viewDestroyed;
    private EditText searchEditText;
    private ImageView clearSearchButton;

    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    /**
     * Shows the progress overlay and loads every contact off the main thread; the overlay is
     * hidden when the task ends, even if the result is null.
     */
    private void loadContacts() {
        progressLayout.setVisibility(View.VISIBLE);
        AsyncTask<Void, Void, List<ContactDetails>> task = new AsyncTask<Void, Void, List<ContactDetails>>() {
            @Override
            protected List<ContactDetails> doInBackground(Void... params) {
                List<ContactDetails> res = null;
                // A null answer from the contact service leaves res null, so onPostExecute keeps
                // whatever list is already shown.
                List<ZangiContact> contacts = NotificationController.getInstance().getContactService().getAllContacts();
                if (contacts != null) {
                    res = new ArrayList<ContactDetails>();
                    for (int i = 0; i < contacts.size(); i++) {
                        // Each number becomes its own row, so a contact with two numbers appears
                        // twice and a contact with none does not appear.
                        for (int j = 0; j < contacts.get(i).getNumbers().size(); j++) {
                            ContactDetails details = new ContactDetails();
                            // The fields are filled by position, not by their names: the contact
                            // name goes into phone, the raw number into email, and the digits-only
                            // form into address, which is the value the click listener sends to.
                            details.setPhone(contacts.get(i).getName());
                            details.setEmail(contacts.get(i).getNumbers().get(j).getNumber());
                            // getNumberDigits gets the raw number plus the string stored under the
                            // zip code config key, with an empty string when nothing is stored.
                            details.setAddress(PhoneNumberUtils.getNumberDigits(contacts.get(i).getNumbers().get(j).getNumber(), getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
                            res.add(details);
                        }
                    }
                }
                return res;
            }

            @Override
            protected void onPostExecute(List<ContactDetails> result) {
                super.onPostExecute(result);
                progressLayout.setVisibility(View.GONE);
                // Skips the update if loading failed or the view was destroyed meanwhile, since
                // listView and the activity may no longer be usable.
                if (result != null && !isViewDestroyed()) {
                    InviteContactsFragment.this.contacts = result;
                    // A new adapter is built over each result instead of updating the old one.
                    adapter = new InviteContactListAdapter(getActivity(), result);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        task.execute();
    }
    /**
     * Builds an invitation link that carries the display name, the target number and the sender
     * id, then opens an SMS composer prefilled with the message.
     */
    protected void sendInviteSms(String mobileNumber, int sender){
        // Plain comma-joined text; for example a display name "name", number 15551234 and sender 7
        // give "name,15551234,7".
        String uid = getConfigService().getString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b","") + "," + mobileNumber + "," + String.valueOf(sender);
        FeedbackSender.setKey("0123456789101112");
        FeedbackSender.encrypt(uid);
        // Swaps '+' for '-' and '/' for '_' in the encrypted result so the token can sit in the
        // URL path without escaping.
        String encrypt = FeedbackSender.getResult().replace("+", "-").replace("/", "_");
        // The link has the form <application_link>/i/<token>.
        String link = getActivity().getString(R.string.application_link) + "/i/" + encrypt;
        String message = String.format(getResources().getString(R.string.sticker_invite_message_text)) + " " + link;
        Logger.d("SEND GIFT FRAGMENT", "ENCRIPT STRING  === " + encrypt);
        Intent sendIntent = null;
        // From KitKat on, a SENDTO intent with an smsto: URI is pinned to the default SMS app when
        // one is set; otherwise the system picks a handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Getting the default sms app on this device so we can set as the package.
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
            // Uri.encode escapes characters such as '+' so the number survives URI parsing.
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(mobileNumber)));
            sendIntent.putExtra("sms_body", message);
            if (defaultSmsPackageName != null) {
                sendIntent.setPackage(defaultSmsPackageName);
            }
        } else {
            // Older releases use the legacy mms-sms view type and pass the number in the address
            // extra.
            sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setType("vnd.android-dir/mms-sms");
            sendIntent.putExtra("address", mobileNumber);
            sendIntent.putExtra("sms_body", message);
        }
        // startActivity throws when no activity handles the intent; the exception is only logged,
        // and the tap then has no other effect.
        try {
            startActivity(sendIntent);
        } catch (Exception e) {
            Logger.e(logTag, e.getMessage(), e);
        }
    }

    public void setViewDestroyed(boolean viewDestroyed) {
        this.viewDestroyed = viewDestroyed;
    }

    /**
     * Reloads the list on every text change: a non-empty query runs a contact search, and an empty
     * one, such as after the clear button, reloads all contacts.
     */
    private TextWatcher searchWatcher  = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, final int count) {
            // Reads the whole field text instead of the changed range given in the arguments.
            final String query = searchEditText.getText().toString();
            if (query.length() != 0) {
                AsyncTask<Void, Void, List<ContactDetails>> task = new AsyncTask<Void, Void, List<ContactDetails>>() {
                    @Override
                    protected List<ContactDetails> doInBackground(Void... params) {
                        List<ZangiContact> zContacts = getContactService().searchContacts(query, 0, false);
                        List<ContactDetails> contacts = null;
                        if (zContacts != null) {
                            contacts = new ArrayList<>();
                            for (int i = 0; i < zContacts.size(); i++) {
                                // Numbers come from the stored contact with the same external id,
                                // not from the search result object.
                                List<ZangiNumber> numbers = getStorageService().getContactByExtId(zContacts.get(i).getExtId()).getNumbers();
                                // Rows are expanded per number and filled the same way as in
                                // loadContacts.
                                for (int j = 0; j < numbers.size(); j++) {
                                    ContactDetails details = new ContactDetails();
                                    details.setPhone(zContacts.get(i).getName());
                                    details.setEmail(numbers.get(j).getNumber());
                                    details.setAddress(PhoneNumberUtils.getNumberDigits(numbers.get(j).getNumber(), getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "")));
                                    contacts.add(details);
                                }
                            }
                        }
                        return contacts;
                    }

                    @Override
                    protected void onPostExecute(List<ContactDetails> result) {
                        super.onPostExecute(result);
                        // Unlike loadContacts, this path never shows or hides the progress
                        // overlay.
                        if (result != null && !isViewDestroyed()) {
                            InviteContactsFragment.this.contacts = result;
                            adapter = new InviteContactListAdapter(getActivity(), result);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                };
                task.execute();
            } else {
                loadContacts();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Resets the destroyed flag first so the initial load is applied, attaches the search watcher
     * before that load, and reads the sender id before any row can be tapped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setViewDestroyed(false);
        View view = inflater.inflate(R.layout.send_invite_contact_list, container, false);
        progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
        listView = (ListView) view.findViewById(R.id.listview);
        searchEditText = (EditText) view.findViewById(R.id.contacts_search_et);
        clearSearchButton = (ImageView) view.findViewById(R.id.delete_search_key);
        searchEditText.addTextChangedListener(searchWatcher);
        senderId = getConfigService().getInt(AppConstants.stickersGroupIdKey,0);
        loadContacts();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without a digits-only form show an invalid-number toast instead of opening
                // the SMS composer.
                if (contacts.get(position).getAddress() != null) {
                    sendInviteSms(contacts.get(position).getAddress(), senderId);
                }else {
                    showToast(R.string.invalid_number);
                }

            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the search watcher, which reloads the full list.
                searchEditText.setText("");
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Marks the view gone so any pending task drops its result.
        setViewDestroyed(true);
        super.onDestroyView();
    }

}
