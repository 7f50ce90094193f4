/*
 * Shows the numbers the server reports as blocked and lets the user unblock one by tapping its
 * row, unblock all from the menu, or open a multi-select screen to block more. Each resume runs
 * loadBlockedContacts: a background request with the "get" action, a rebuild of the local block
 * service and of the ProfileInfo rows, then a new adapter and a refresh of the delete-all menu
 * item on the main thread. The single and all-removal paths run their own AsyncTasks and reload
 * the list only when the server answers ok. The menu field is filled by onCreateOptionsMenu, and
 * updateDeleteAllVisibility skips its work while it is still null.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.action.ContactMenuItem;
import com.zalrebex.vauxtalk.adapter.BlockContactsListAdapter;
import com.zalrebex.vauxtalk.model.ProfileInfo;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.contacts.MultiSelectFragment;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BlockContactsFragment extends ZangiBaseFragment {

    /**
     * Serves both as this screen's jid, set in the constructor, and as the log tag in
     * updateDeleteAllVisibility.
     */
    private static final String TAG = BlockContactsFragment.class.getCanonicalName();

    private ListView listView;
    private FrameLayout loaderProgressBar;
    private BlockContactsListAdapter adapter;

    /**
     * Recomputed after every successful load from the size of the returned list. It is the only
     * input to the delete-all item's visibility.
     */
    private boolean hasBlockedContacts = false;
    /**
     * Null until onCreateOptionsMenu runs. A load that finishes earlier leaves the delete-all item
     * as the menu XML declares it.
     */
    private Menu menu;

    /**
     * Rows hold ProfileInfo objects, so the cast relies on the footer never reaching this
     * listener.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ListView listView = (ListView)parent;
            // Reads the list's own adapter, which wraps the data adapter once a footer is added.
            // With no header views, position matches the data index directly.
            ListAdapter listAdapter = listView.getAdapter();
            ProfileInfo profileInfo = (ProfileInfo)listAdapter.getItem(position);
            String unblockNumber = profileInfo.getPhone();
            // The same phone string serves as the dialog title text and as the number sent to the
            // server.
            showUnblockDialog(unblockNumber, profileInfo.getPhone());
        }
    };

    public BlockContactsFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.block_contact_list_fragment, container, false);
        // Without this, onCreateOptionsMenu is not called and the menu field stays null.
        setHasOptionsMenu(true);
        listView = (ListView)view.findViewById(R.id.blocked_contact_list);
        loaderProgressBar = (FrameLayout) view.findViewById(R.id.loader_progress_bar);
        View v = inflater.inflate(R.layout.block_contact_list_footer, null);
        // Registering even a null listener makes the footer clickable, so a tap on it is handled
        // by the footer and does not reach itemClickListener.
        v.setOnClickListener(null);

        // The footer is added here, before loadBlockedContacts first calls setAdapter, which keeps
        // to the ordering older ListView implementations require.
        listView.addFooterView(v);
        listView.setOnItemClickListener(itemClickListener);
        return view;
    }

    /**
     * Passes ContactMenuItem.BLOCK_CONTACTS to MultiSelectFragment. When the user comes back,
     * onResume reloads the list, so newly blocked numbers appear.
     */
    private void openBlockContactsScreen() {
        Intent intent = new Intent();
        intent.putExtra(AppConstants.loadOnlyNotAppContactsKey, ContactMenuItem.BLOCK_CONTACTS);
        getFragmentNavigator().showFragment(MultiSelectFragment.class, intent, null, false);
    }

    private void loadBlockedContacts() {
        // Both branches of onPostExecute hide the loader again, so it never stays up after a
        // finished load.
        loaderProgressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<ProfileInfo>>() {
            @Override
            protected List<ProfileInfo> doInBackground(Void... params) {
                try {
                    // The "get" request is sent with a one-element list holding a fixed number,
                    // the same list deleteAllBlockContacts sends. The body is a list of blocked
                    // number strings.
                    List<String> myNumber = new ArrayList<>();
                    myNumber.add("66666666");
                    ServiceResult<List<String>> result = ZangiHttpService.getInstance().updateBlockedContacts(myNumber, "get", true);
                    // A null result or body falls through to return null, which onPostExecute
                    // turns into a toast and goBack.
                    if (result != null && result.getBody() != null) {

                        // The local block store is cleared only after the server has answered, so
                        // a failed request leaves the old local entries in place.
                        getVauxApp().getBlockService().clearBlockedNumbers();

                        List<ProfileInfo> blockContacts = new ArrayList<ProfileInfo>();
                        for (int i = 0; i < result.getBody().size(); i++) {
                            ProfileInfo profileInfo = new ProfileInfo();

                            ZangiBlockNumber blockNumber = new ZangiBlockNumber();

                            ZangiContact contact = getContactService().getContactByNumber(result.getBody().get(i));
                            profileInfo.setPhone(result.getBody().get(i));
                            // The numeric id is derived from the number and a country value read
                            // from config, with "" as the default.
                            long id = PhoneNumberUtils.toLongNumber(result.getBody().get(i), getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", ""));
                            blockNumber.setId(id);
                            blockNumber.setBlockedExField("");
                            // For a known contact the row shows its name and the label of its
                            // first number. The contact therefore needs at least one entry in
                            // getNumbers().
                            if (contact != null) {
                                getContactService().updateContact(contact, false);
                                profileInfo.setName(contact.getName());
                                blockNumber.setBlockedNumber(result.getBody().get(i));
                                profileInfo.setEmail("(" + AppUtils.getPhoneTypeLabel(contact.getNumbers().get(0).getLabel(), getActivity()) + ")");
                            } else {
                                profileInfo.setPhone(result.getBody().get(i));
                                blockNumber.setBlockedNumber(result.getBody().get(i));
                                // getString needs an attached fragment. If the screen was
                                // destroyed mid-load, the row is added without a label rather than
                                // throwing.
                                if(!isDestroyed()){
                                    profileInfo.setEmail("(" + getString(R.string.title_mobile) + ")");
                                }
                            }

                            // Re-adding each server number keeps the local block store equal to
                            // the server list. For example, 3 returned numbers give 3 stored
                            // entries and 3 rows.
                            getVauxApp().getBlockService().addBlockedNumber(blockNumber);

                            blockContacts.add(profileInfo);
                        }
                        return blockContacts;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<ProfileInfo> profileInfos) {
                super.onPostExecute(profileInfos);
                loaderProgressBar.setVisibility(View.GONE);
                if (profileInfos != null) {
                    // A new adapter is built on every load from the application context, replacing
                    // the previous rows rather than merging them.
                    adapter = new BlockContactsListAdapter(profileInfos, ZangiMainApplication.getContext());
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    // An empty server list gives false, which hides the delete-all item. One or
                    // more entries show it.
                    hasBlockedContacts = profileInfos.size() > 0;
                    updateDeleteAllVisibility(menu);
                } else {
                    showToast(R.string.not_connected_server_error);
                    goBack();
                }
            }
        }.execute();
    }

    /**
     * data only forms the title, shown as "+" followed by the formatted number. unblockNumber is
     * what the positive button sends.
     */
    private void showUnblockDialog(String data, final String unblockNumber) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.unbloc_button) + " +" + AppUtils.formatPhoneNumber(data));
        builder.setMessage(R.string.unblock_contact_text);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.unbloc_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> list = new ArrayList<>();
                list.add(unblockNumber);
                // The country value is read when the user confirms, not when the dialog opens, and
                // is handed to removeBlockContacts together with the one-number list.
                String deviceCountryIso = getConfigService().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
                removeBlockContacts(list, deviceCountryIso);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Styling is applied after show(), once the dialog's views exist.
        DialogUtils.styleDialog(alertDialog);
    }

    /**
     * Sends the list with the "removeall" action and reloads only on an ok result. Unlike
     * removeBlockContacts, a null result shows no toast here.
     */
    private void removeAllBlockContacts(final List<String> list) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> booleanServiceResult = null;
                try {
                    booleanServiceResult = ZangiHttpService.getInstance().blockContacts(list, "removeall", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return booleanServiceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> booleanServiceResult) {
                super.onPostExecute(booleanServiceResult);
                if (booleanServiceResult != null) {
                    if (booleanServiceResult.isOk()) {
                        loadBlockedContacts();
                    }
                }
            }
        }.execute();
    }

    /**
     * Sends the list with the "remove" action. An ok result reloads the list, a non-ok result does
     * nothing, and a null result, from an IOException, shows a server error toast.
     */
    private void removeBlockContacts(final List<String> list, final String countryCode) {
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                ServiceResult<Boolean> booleanServiceResult = null;
                try {
                    booleanServiceResult = ZangiHttpService.getInstance().blockContacts(list, "remove", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return booleanServiceResult;
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> booleanServiceResult) {
                super.onPostExecute(booleanServiceResult);
                if (booleanServiceResult != null) {
                    if (booleanServiceResult.isOk()) {
                        loadBlockedContacts();
                    }
                } else {
                    showResourceToast(R.string.not_connected_server_error);
                }
            }
        }.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass call below, and its return value
        // is passed back unchanged.
        switch (item.getItemId()) {
            case R.id.block_contact: {
                openBlockContactsScreen();
            }
            break;

            case R.id.delete_all_block_contacts: {
                deleteAllBlockContacts();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the same single fixed-number list that loadBlockedContacts uses for "get", and sends
     * it with the "removeall" action.
     */
    public void deleteAllBlockContacts() {
        List<String> list = new ArrayList<>();
        list.add("66666666");
        removeAllBlockContacts(list);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.block_contact, menu);
        // Only stores the menu. The delete-all item's visibility is set when the next load
        // completes.
        setMenu(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume also picks up changes made in MultiSelectFragment.
        loadBlockedContacts();
    }

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void updateDeleteAllVisibility(Menu menu) {
        if (menu == null) {
            Logger.log(TAG, "BLOCK_NULL");
            return;
        }
        MenuItem item = menu.findItem(R.id.delete_all_block_contacts);
        // Assumes the inflated block_contact menu contains delete_all_block_contacts. findItem
        // returns null otherwise.
        item.setVisible(hasBlockedContacts);
    }
}
