/*
 * Lets the user check phone numbers in a list and then block them, mark or unmark them as
 * favorites, or invite them; the action comes from an intent extra. loadNumbers reads numbers from
 * the contact service on a background thread for a filter and the search text, and each finished
 * load replaces the shown list, while every row ever shown is also kept in selections by number.
 * The confirm button copies selections, runs the action on a background thread and then returns to
 * the previous screen. Tapping a row toggles both the model and its checkbox.
 */
package com.zalrebex.vauxtalk.screens.contacts;

import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.action.ContactMenuItem;
import com.zalrebex.vauxtalk.adapter.MultiSelectListAdapter;
import com.zalrebex.vauxtalk.model.ContactSelection;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectFragment extends ZangiBaseFragment {
    private static final String TAG3 = MultiSelectFragment.class.getCanonicalName();
    private ListView listView;
    private MultiSelectListAdapter multiSelectAdapter;
    /**
     * The running confirm task, cancelled before a new one starts.
     */
    AsyncTask confirmTask;
    /**
     * Numbers that were favorites when their rows were first built; it grows across loads and is
     * the baseline saveSelection compares checks against.
     */
    private List<ZangiNumber> favoriteNumbers = new ArrayList<ZangiNumber>();
    /**
     * Rows of the last finished load; the click handler indexes this list by position.
     */
    private List<ContactSelection> items = new ArrayList<ContactSelection>();
    // Every row a load has shown, by number, so checks made before another search are kept and
    // confirmed with the rest. Written on the main thread.
    private final Map<String, ContactSelection> selections = Collections.synchronizedMap(new LinkedHashMap<String, ContactSelection>());
    /**
     * The current load; starting another load cancels it.
     */
    private AsyncTask loadTask;
    private FrameLayout progressLayout;
    /**
     * Set in onDestroy so that a load finishing afterwards does not touch the views.
     */
    private boolean destroyed2 = false;
    private ContactMenuItem actionType = ContactMenuItem.BLOCK_CONTACTS;
    private String countryCode;
    /**
     * Registers the screen id and type with the base class and reads the country code once; the
     * block action uses that code to reduce numbers to digits.
     */
    public MultiSelectFragment() {
        super();
        setJid(TAG3);
        setCurrentScreen(ScreenType.MULTISELECT_LIST);
        countryCode = getCountryCode();
    }
    /**
     * cancel(false) lets a running doInBackground finish, but AsyncTask then skips onPostExecute,
     * so a stale load never replaces the list.
     */
    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(false);
        }
    }

    /**
     * Each call cancels the previous load, so with fast typing only the latest query's result
     * reaches the list. query is null for the first load and the search text after that.
     */
    private void loadNumbers(final ContactMenuItem type, final ContactFilter filter, final String query) {
        cancelLoad();
        loadTask = new AsyncTask<Void, Void, List<ContactSelection>>() {
            // Favorites found by this load; stays null when the service returns null.
            private List<ZangiNumber> loadedFavorites;

            // Builds new lists on the background thread; items, favoriteNumbers and selections are
            // updated together on the main thread. If the service returns null, the previous lists
            // stay.
            protected List<ContactSelection> loadInBackground(Void... param) {
                List<ZangiNumber> numbers = NotificationController.getInstance2().getContactService().getNumbers(filter, query);
                // Falls back to the current rows, so a null answer from the service leaves the
                // list unchanged.
                List<ContactSelection> result = items;
                if (numbers != null) {
                    result = new ArrayList<ContactSelection>();
                    loadedFavorites = new ArrayList<ZangiNumber>();
                    for (ZangiNumber number : numbers) {
                        // A number an earlier search showed keeps its row, and so its check.
                        ContactSelection kept = selections.get(number.getNumber());
                        if (kept != null) {
                            result.add(kept);
                            continue;
                        }
                        ContactSelection contactSelection = new ContactSelection();
                        contactSelection.setNumber(number);
                        // Only the favorite actions precheck rows, from the number's favorite
                        // flag; block and invite rows start unchecked.
                        switch (type) {
                            case ADD_TO_FAVORITES_All:
                            case ADD_TO_FAVORITES_ZANGI:
                                contactSelection.setSelected(number.isFavorite());
                                if (number.isFavorite()) {
                                    // Recorded only for rows made here, so a kept row is never
                                    // added to the favorites twice.
                                    loadedFavorites.add(number);
                                }
                                break;
                        }
                        result.add(contactSelection);
                    }
                }
                return result;
            }

            protected void applyResult(List<ContactSelection> items) {
                super.onPostExecute(items);
                // destroyed2 guards against a result after onDestroy, and the getActivity check
                // guards against a detached fragment, since the adapter needs a context.
                if (!destroyed2) {
                    progressLayout.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        MultiSelectFragment.this.items = items;
                        if (loadedFavorites != null) {
                            favoriteNumbers.addAll(loadedFavorites);
                        }
                        for (ContactSelection selection : items) {
                            // Keying by the number string makes repeated loads overwrite entries
                            // rather than duplicate them; a kept row goes back in as the same
                            // object.
                            selections.put(selection.getNumber().getNumber(), selection);
                        }
                        // A new adapter is made for each result, so the shown rows always match
                        // items, which the click handler indexes.
                        multiSelectAdapter = new MultiSelectListAdapter(getActivity(), items);
                        listView.setAdapter(multiSelectAdapter);
                        multiSelectAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected List<ContactSelection> doInBackground(Void... param) {
                return loadInBackground(param);
            }

            @Override
            protected void onPostExecute(List<ContactSelection> items) {
                applyResult(items);
            }
        }.execute();
    }


    /**
     * Sets the flag on the shown number and writes it to storage: the stored copy, looked up by
     * number string, is updated if there is one, otherwise the shown number is inserted.
     */
    private void setNumberFavorite(ZangiNumber userSelectedNumber, boolean favorite) {
        userSelectedNumber.setFavorite(favorite);
        ZangiNumber ownNumber = NotificationController.getInstance2().getStorageService().getNumber(userSelectedNumber.getNumber());
        if (ownNumber == null) {
            NotificationController.getInstance2().getStorageService().insertNumber(userSelectedNumber);
        } else {
            ownNumber.setFavorite(favorite);
            NotificationController.getInstance2().getStorageService().updateNumber(ownNumber);
        }
    }

    /**
     * Writes only numbers whose checkbox differs from their favorite state at load time.
     * favoriteNumbers holds the same instances as the rows those loads made, so contains finds them.
     */
    private void saveSelection(List<ContactSelection> items) {
        for (ContactSelection item : items) {
            ZangiNumber number = item.getNumber();
            boolean isFavorite = item.isSelected();
            // For example, a number that was a favorite at load and is now unchecked is unset, one
            // that was not and is now checked is set, and an unchanged one gets no storage write.
            if (favoriteNumbers.contains(number) && !isFavorite) {
                setNumberFavorite(number, false);
            } else if (!favoriteNumbers.contains(number) && isFavorite) {
                setNumberFavorite(number, true);
            }
        }
        // Sent once, after every write, so receivers see the final state.
        Intent intent = new Intent("com.zalrebex.vauxtalk.favoriteAdd");
        ZangiApplication.getContext().sendBroadcast(intent);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.multyselect_list_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(getActivity().SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search field's text color, hint color and hint are set by finding the SearchView's
        // inner text view through its id.
        SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete) searchView.findViewById(com.zalrebex.vauxtalk.R.id.search_src_text);
        theTextArea.setTextColor(getResources().getColor(R.color.def_text_color));
        theTextArea.setHintTextColor(getResources().getColor(R.color.def_text_color_2));
        theTextArea.setHint(R.string.search);
        // Each text change starts a new load with the same filter onCreateView chose; loadNumbers
        // cancels the previous load. Both favorite types precheck rows the same way.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                switch (actionType) {
                    case BLOCK_CONTACTS:
                        loadNumbers(actionType, ContactFilter.ALL, query);
                        break;
                    case ADD_TO_FAVORITES_All:
                        loadNumbers(actionType, ContactFilter.ALL, query);
                        break;
                    case ADD_TO_FAVORITES_ZANGI:
                        loadNumbers(actionType, ContactFilter.ZANGI, query);
                        break;
                    case INVITE_FRIENDS:
                        loadNumbers(actionType, ContactFilter.NON_ZANGI, query);
                        break;
                }
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu runs and the search view appears.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.multi_select_list_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.listview);
        final TextView functionalButton = (TextView) view.findViewById(R.id.multi_select_functional_button);
        progressLayout = (FrameLayout) view.findViewById(R.id.progress_layout);
        // The action is read from the hosting activity's intent under
        // AppConstants.loadOnlyNotZangiContactsKey; the switch below picks the filter and the
        // button label from it.
        actionType = (ContactMenuItem) getActivity().getIntent().getSerializableExtra(AppConstants.loadOnlyNotZangiContactsKey);
        switch (actionType) {
            case BLOCK_CONTACTS:
                loadNumbers(actionType, ContactFilter.ALL, null);
                functionalButton.setText(R.string.bloc_button);
                break;
            case ADD_TO_FAVORITES_All:
                loadNumbers(ContactMenuItem.ADD_TO_FAVORITES_All, ContactFilter.ALL, null);
                functionalButton.setText(R.string.add_to_favorites);
                break;
            case ADD_TO_FAVORITES_ZANGI:
                // Loaded with the ADD_TO_FAVORITES_All type, which loadNumbers handles the same
                // way as ADD_TO_FAVORITES_ZANGI; the ZANGI filter limits which numbers are listed.
                loadNumbers(ContactMenuItem.ADD_TO_FAVORITES_All, ContactFilter.ZANGI, null);
                functionalButton.setText(R.string.add_to_favorites);
                break;
            case INVITE_FRIENDS:
                loadNumbers(actionType, ContactFilter.NON_ZANGI, null);
                functionalButton.setText(R.string.send_invite_btn);
                break;
        }
        functionalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirm still running is cancelled, so its onPostExecute is skipped and only
                // the newest run returns to the previous screen.
                if (confirmTask != null && !confirmTask.isCancelled()) {
                    confirmTask.cancel(false);
                }
                // The confirm acts on the rows of every search, not only the one shown now.
                final List<ContactSelection> items = new ArrayList<ContactSelection>(selections.values());
                // The copy is made on the main thread, so the background loop walks a fixed list
                // even if the map changes meanwhile.
                confirmTask = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progressLayout.setVisibility(View.VISIBLE);
                        // Disabling the button blocks further taps until onSaveFinished enables it
                        // again.
                        functionalButton.setEnabled(false);
                    }

                    @Override
                    protected Void doInBackground(Void... param) {
                        switch (actionType) {

                            case BLOCK_CONTACTS:
                                // Only checked rows are blocked; each number is reduced to digits
                                // with the country code, numbers that give null are left out, and
                                // all the rest go in one blockNumbers call.
                                List<String> blockedContacts = new ArrayList<String>();
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).isSelected()) {
                                        String number = PhoneNumberUtils.getNumberDigits(items.get(i).getNumber().getNumber(),countryCode);
                                        if(number != null){
                                            blockedContacts.add(number);
                                        }
                                    }
                                }
                                getVauxApp().getBlockService().blockNumbers(blockedContacts,countryCode);
                                break;
                            case ADD_TO_FAVORITES_All:
                            case ADD_TO_FAVORITES_ZANGI:
                                saveSelection(items);
                                break;
                            case INVITE_FRIENDS:
                                // Joins the checked numbers with commas and a leading comma:
                                // checked rows 111 and 222 give ",111,222".
                                String selectedIds = "";
                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).isSelected()) {
                                        selectedIds = selectedIds + "," + items.get(i).getNumber().getNumber();
                                    }
                                }
                                sendInviteSms(selectedIds);
                                break;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        onSaveFinished(result);
                    }
                    // Runs on the main thread after the action: hides the progress view, enables
                    // the button again and leaves the screen.
                    void onSaveFinished(Void result) {
                        super.onPostExecute(result);
                        progressLayout.setVisibility(View.GONE);
                        functionalButton.setEnabled(true);
                        goBack();
                    }
                }.execute();
            }
        });

        // position indexes items, the rows the adapter shows; items holds the same objects as
        // selections, so the toggle is what confirm later reads. Setting the model and the
        // checkbox together keeps the row right without redrawing the list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                CheckBox c = (CheckBox) view.findViewById(R.id.checkbox);
                ContactSelection item = items.get(position);
                if (item.isSelected()) {
                    item.setSelected(false);
                    c.setChecked(false);
                } else {
                    item.setSelected(true);
                    c.setChecked(true);
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // The flag is set before the load is cancelled, so any result that still arrives sees it
        // and leaves the views alone.
        destroyed2 = true;
        cancelLoad();
        super.onDestroy();
    }
}
