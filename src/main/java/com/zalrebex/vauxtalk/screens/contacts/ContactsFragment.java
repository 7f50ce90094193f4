/*
 * Shows a searchable contact-list tab. Its rows are built on a background thread and handed to
 * ContactTabAdapter on the main thread through a Handler. searchContacts interrupts any earlier
 * search thread, then assembles header, invite, favorite and contact rows for the current query
 * and searchMode. It posts them only if it was not interrupted, and the posted result also sets
 * listMode. An AsyncTask counts zangi contacts to decide whether the invite panel shows, and
 * scheduleCheck runs that count now or after a delay, depending on the account sync flag.
 * Broadcast receivers created in onViewCreated trigger rebuilds; row taps and favorite actions go
 * to an optional ValueListener or else open the contact info screen.
 */
package com.zalrebex.vauxtalk.screens.contacts;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.action.ContactMenuItem;
import com.zalrebex.vauxtalk.adapter.ContactTabAdapter;
import com.zalrebex.vauxtalk.listeners.ValueListener;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivitySingle;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.image.AvatarLoader;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.vauxtalk.util.ViewUtils;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ContactWrapper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TimerTask;

public class ContactsFragment extends ZangiBaseFragment {
    private static String TAG = ContactsFragment.class.getCanonicalName();
    private ListView contactList;
    private TextView abcLetterView;
    private RelativeLayout abcLetterContainer;
    private LinearLayout inviteLayout;
    private MenuItem searchItem;
    private AvatarLoader avatarLoader;
    private ContactTabAdapter contactAdapter;
    private Thread searchThread;

    /**
     * When true, scheduleCheck does nothing, the search hint changes, the search view is expanded
     * on menu creation, favorites are filtered to ZANGI, and an empty search result gets a
     * not-found row holding the typed query.
     */
    private boolean zangiOnly = false;
    /**
     * Set only when search results are posted: all or zangi for an empty query, search otherwise.
     * The receivers, onResume and the remove-favorite dialog read it to decide whether to
     * reschedule the invite check.
     */
    private ContactsFragment.ContactsMode listMode = ContactsMode.zangi;
    /**
     * 0 selects all contacts and 1 selects zangi contacts; it is passed to the signal manager's
     * search and chooses the favorites filter and the add-to-favorites menu item.
     */
    private int searchMode = 1;  // zangi
    /**
     * Created when the fragment is constructed, so its posts run on that thread's looper; search
     * threads use it to deliver results back for the adapter update.
     */
    private Handler handler = new Handler();

    /**
     * Applied to the search field in dip units, not sp.
     */
    private float textSize = 18;

    public ContactsFragment() {
        setJid(TAG);
        setCurrentScreen(ZangiBaseFragment.ScreenType.TAB_CONTACTS);
    }

    public void setZangiOnly(boolean zangiOnly) {
        this.zangiOnly = zangiOnly;
    }

    enum ContactsMode {all, zangi, favorite, search}

    private NamedTimer checkTimer;
    private AsyncTask loadTask;

    /**
     * cancel(false) does not interrupt a count already running, but AsyncTask then calls
     * onCancelled instead of onPostExecute, so a superseded count never changes the invite panel.
     */
    private void cancelLoad() {
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(false);
        }
    }

    /**
     * One-shot task: it runs the count once and then cancels and clears checkTimer, so a later
     * scheduleCheck starts from a null timer.
     */
    private TimerTask createCheckTask() {
        return new TimerTask() {
            @Override
            public void run() {
                loadContacts();
                if (checkTimer != null) {
                    checkTimer.cancel();
                    checkTimer = null;
                }
            }
        };
    }

    /**
     * Interruption only sets the flag that the search thread checks before and after posting; the
     * signal manager query itself keeps running to completion.
     */
    private void stopSearchThread() {
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }
    }

    /**
     * With the sync flag set, the count runs immediately. Otherwise any pending timer is replaced,
     * so repeated calls restart the delay rather than stacking counts; e.g. two calls 200 ms apart
     * with delay 500 give one count about 700 ms after the first. Nothing happens in zangiOnly
     * mode.
     */
    private void scheduleCheck(long delay) {
        if (!zangiOnly) {
            if (getAccountManager().getBoolean(AppConstants.syncDoneKey, false)) {
                loadContacts();
            } else {
                if (checkTimer != null) {
                    checkTimer.cancel();
                }
                checkTimer = new NamedTimer("CHECKING TIMER");
                checkTimer.schedule(createCheckTask(), delay);
            }
        }
    }

    private BroadcastReceiver loaderShowReceiver;
    private BroadcastReceiver loadFailedReceiver;
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver favoriteReceiver;
    private LinearLayout loaderBar;

    /**
     * Wraps each contact in order into a new ContactWrapper; an empty list gives an empty result,
     * and a null list throws on iteration.
     */
    public static List<ContactWrapper> toWrappers(List<ZangiContact> list) {
        List<ContactWrapper> r = new ArrayList<>();
        for (ZangiContact c : list) {
            ContactWrapper w = new ContactWrapper();
            w.setContactObj(c);
            r.add(w);
        }
        return r;
    }

    /**
     * Shows the invite panel only when the zangi-contact count is exactly 0 and the list is
     * currently in zangi mode; any other count or mode hides it.
     */
    private void updateInviteVisibility(int result) {
        boolean show = (result == 0) & (listMode == ContactsMode.zangi);
        if (show) {
            inviteLayout.setVisibility(View.VISIBLE);
        } else {
            inviteLayout.setVisibility(View.GONE);
        }
    }

    public boolean isSearchExpanded() {
        return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
    }

    /**
     * Returns an empty string when the menu has not been created or the action view is not a
     * SearchView, so callers can always pass the result to searchContacts.
     */
    public String getQueryText() {
        if (searchItem != null && searchItem.getActionView() != null && searchItem.getActionView() instanceof SearchView) {
            SearchView search = (SearchView) searchItem.getActionView();
            return search.getQuery().toString();
        }
        return "";
    }

    public boolean collapseSearch() {
        return searchItem != null && MenuItemCompat.collapseActionView(searchItem);
    }

    public boolean expandSearch() {
        return searchItem != null && MenuItemCompat.expandActionView(searchItem);
    }

    /**
     * Starts a fresh background count of zangi contacts after cancelling the previous one; the
     * result reaches updateInviteVisibility on the main thread.
     */
    public void loadContacts() {
        cancelLoad();

        loadTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void[] objects) {
                return countInBackground(objects);
            }

            protected Integer countInBackground(Void[] voids) {
                return getSignalManager().getZangiContactsCount();
            }

            @Override
            protected void onPostExecute(Integer result) {
                onCountLoaded(result);
            }

            protected void onCountLoaded(Integer result) {
                super.onPostExecute(result);
                updateInviteVisibility(result);
            }
        }.execute();
    }

    /**
     * Cancels any pending invite check and hides the invite panel before switching to all
     * contacts, because the panel only applies to zangi mode.
     */
    public void showAllContacts() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        if (inviteLayout.getVisibility() == View.VISIBLE) {
            inviteLayout.setVisibility(View.GONE);
        }
        searchMode = 0;
        searchContacts(getQueryText());
    }

    /**
     * Rebuilds the list in zangi mode with the current query, then schedules the invite check 500
     * ms later (or runs it at once if sync is done).
     */
    public void showZangiContacts() {
        searchMode = 1;
        searchContacts(getQueryText());
        scheduleCheck(500);
    }

    public interface FavoriteListener {
        void onRemove(ZangiFavoriteNumber item);

        void onOpen(ZangiFavoriteNumber item);
    }

    ContactsFragment.FavoriteListener favoriteListener = new ContactsFragment.FavoriteListener() {

        @Override
        public void onRemove(ZangiFavoriteNumber item) {
            showRemoveFavoriteDialog(item);
        }

        // Opens by the favorite's contact ext id, which may be null; openContact ignores null, but
        // an installed listener receives it as is.
        @Override
        public void onOpen(ZangiFavoriteNumber item) {
            Long contactExtId = item.getContactExtId();
            if (listener != null) {
                listener.accept(contactExtId);
            } else {
                openContact(contactExtId);
            }
        }
    };

    /**
     * The tapped row yields a Long ext id for contact and favorite rows, the query String for a
     * not-found row, and null for header, divider and marker rows. A listener receives any of
     * these, while without one only a Long opens a contact.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ContactWrapper item = (ContactWrapper) contactAdapter.getItem(position);
            Object extId;
            if (item.getContactObj() != null) {
                extId = item.getContactObj().getExtId();
            } else if (item.getFavoriteObj() != null) {
                extId = item.getFavoriteObj().getContactExtId();
            } else if (item.getNotFindedObj() != null) {
                extId = item.getNotFindedObj();
            } else {
                extId = null;
            }
            if (listener != null) {
                listener.accept(extId);
            } else if (extId instanceof Long) {
                openContact((Long) extId);
            }
        }
    };

    public FavoriteListener getFavoriteListener() {
        return favoriteListener;
    }

    public void inviteContacts() {
        showInviteOptions();
    }

    public void openAddFavorites() {
        Intent intent = new Intent();
        // Carries the zangi or all variant of the add-to-favorites item, chosen by searchMode,
        // under the load-only-not-zangi key for MultiSelectFragment.
        intent.putExtra(AppConstants.loadOnlyNotZangiContactsKey, searchMode == 1 ? ContactMenuItem.ADD_TO_FAVORITES_ZANGI : ContactMenuItem.ADD_TO_FAVORITES_All);
        ((NotificationController) NotificationController.getInstance2()).getHelper().showFragment(MultiSelectFragment.class, intent, null, false);
    }

    public int getMode() {
        return searchMode;
    }

    /**
     * Optional receiver of tapped-row ids; when set, taps no longer open the contact screen.
     */
    ValueListener listener;

    public void setListener(ValueListener l) {
        this.listener = l;
    }

    public void showRemoveFavoriteDialog(final ZangiFavoriteNumber item) {
        AlertDialog.Builder builder = DialogUtils.createAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.favorites);
        builder.setMessage(R.string.favorite_long_click_text);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The favorite is removed locally first and the list is rebuilt at once. The
                // server call runs on its own thread, and its success only sends a broadcast, so a
                // failed server call leaves the local removal in place and is just logged.
                if (item != null && item.getNumber() != null) {
                    getSignalManager().removeFavoriteNumber(item);
                    final ZangiContact contact = getSignalManager().getContactById(item.getContactExtId());
                    Thread th = new Thread("ContactFavorite") {
                        @Override
                        public void run() {
                            try {
                                // Passing false to addToFavorite asks the server to drop the
                                // favorite for the contact looked up by ext id.
                                ServiceResult<String> result = ZangiHttpService.getInstance().addToFavorite(contact, false);
                                if (result != null) {
                                    if (result.isOk()) {
                                        Intent intent = new Intent("com.zalrebex.vauxtalk.info_contact_delete_favorite_success");
                                        ZangiMainApplication.getContext().sendBroadcast(intent);
                                    }
                                }
                            } catch (IOException e) {
                                Logger.error(TAG, e.getMessage(), e);
                            }
                        }
                    };
                    th.start();

                    // Only zangi mode reruns the invite check, since removing a favorite can
                    // change what that mode shows.
                    switch (listMode) {
                        case zangi:
                            scheduleCheck(500);
                            break;
                    }

                    searchContacts(getQueryText());
                }
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        DialogUtils.styleDialog(dialog);
    }

    /**
     * Converts the adapter position to a child index by subtracting the first visible position.
     * getChildAt returns null for rows scrolled off screen, so only visible rows are re-rendered
     * in place. Clearing the tag comes before getView reuses the same view.
     */
    public void refreshItem(Long extId) {
        int position = contactAdapter.getItemPosition(extId);
        View currView = contactList.getChildAt(position - contactList.getFirstVisiblePosition());
        if (currView != null) {
            currView.setTag(null);
            contactAdapter.getView(position, currView, null);
            contactAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Flags a row as the start of a group when it is first or its getName differs, ignoring case,
     * from the previous row's; e.g. names "A", "a", "B" give true, false, true. Every row must
     * return a non-null name.
     */
    public void markGroupStarts(List<ContactWrapper> searchResult) {
        for (int i = 0; i < searchResult.size(); i++) {
            if (i == 0) {
                searchResult.get(i).setIsFirstInGroup(true);
            } else {
                String prevName = searchResult.get(i - 1).getName();
                String currName = searchResult.get(i).getName();
                if (prevName.equalsIgnoreCase(currName)) {
                    searchResult.get(i).setIsFirstInGroup(false);
                } else {
                    searchResult.get(i).setIsFirstInGroup(true);
                }
            }
        }
    }

    public void updateList(List<ContactWrapper> value, String qText, boolean hasFavorites) {
        contactAdapter.update(value, qText, hasFavorites);
    }

    /**
     * A null id does nothing; otherwise the ext id travels in the intent extra read by
     * ContactInfoScreen.
     */
    public void openContact(Long contactId) {
        if (contactId != null) {
            Intent intentDetail = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle.class).putExtra("com.zalrebex.vauxtalk.selectedcontactextid", contactId);
            reloadContacts().showFragment(ContactInfoScreen.class, intentDetail, getActivity(), true);
        }
    }

    /**
     * Final order for an empty query with two favorites and three contacts: header, invite marker,
     * favorite divider, fav1, fav2, favorites marker, ABC marker, c1, c2, c3 — ten rows. Each
     * insertion at index 0 pushes earlier ones down, so later inserts appear higher in the list.
     */
    public void searchContacts(final String query) {
        stopSearchThread();
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Thread current = Thread.currentThread();
                    boolean hasFavorites = false;
                    List<ZangiContact> contacts = getSignalManager().searchContacts(query, searchMode, false);
                    List<ContactWrapper> searchResult = toWrappers(contacts);
                    boolean hasContacts = !searchResult.isEmpty();
                    boolean hasQuery = !query.isEmpty();
                    // The not-found row is added before markGroupStarts; as the only row it sits
                    // at index 0, so its name is never compared.
                    if (zangiOnly && hasQuery && !hasContacts) {
                        ContactWrapper n = new ContactWrapper();
                        n.setNotFindedObj(query);
                        searchResult.add(n);
                    }
                    // Group starts are marked before any marker rows are inserted, so only contact
                    // rows, and a not-found row, are compared by name.
                    markGroupStarts(searchResult);
                    if (hasContacts) {
                        ContactWrapper m1 = new ContactWrapper();
                        m1.setABCObj();
                        searchResult.add(0, m1);
                    }
                    // Favorites appear only when no query is typed; zangiOnly forces the ZANGI
                    // filter regardless of searchMode.
                    if (!hasQuery) {
                        ContactFilter f;
                        if (zangiOnly) {
                            f = ContactFilter.ZANGI;
                        } else {
                            f = searchMode == 1 ? ContactFilter.ZANGI : ContactFilter.ALL;
                        }
                        SortedSet<ZangiFavoriteNumber> favorites = NotificationController.getInstance2().getContactService().getFavoriteNumbers(f);
                        hasFavorites = favorites.size() > 0;
                        List<ContactWrapper> favs = new ArrayList<>();
                        for (ZangiFavoriteNumber fv : favorites) {
                            ContactWrapper n = new ContactWrapper();
                            n.setFavoriteObj(fv);
                            favs.add(n);
                        }

                        // The favorites marker is added even when there are no favorites; only the
                        // divider above them depends on hasFavorites.
                        ContactWrapper n1 = new ContactWrapper();
                        n1.setSubListFavorite();
                        searchResult.add(0, n1);
                        searchResult.addAll(0, favs);
                        if (hasFavorites) {
                            ContactWrapper n2 = new ContactWrapper();
                            n2.setFavoriteDivider();
                            searchResult.add(0, n2);
                        }
                    }

                    ContactWrapper m1 = new ContactWrapper();
                    m1.setSubListInvite();
                    searchResult.add(0, m1);

                    ContactWrapper h = new ContactWrapper();
                    h.setHeaderObj();
                    searchResult.add(0, h);

                    // The interrupt flag is checked both here and inside the posted runnable, so a
                    // search superseded by a newer one, while still queued or already posted,
                    // never overwrites the newer list.
                    if (!current.isInterrupted() && getActivity() != null && handler != null) {
                        boolean rawResult = hasFavorites;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (!current.isInterrupted() && getActivity() != null) {
                                    updateList(searchResult, query, rawResult);
                                    // Nested ternary: a non-empty query gives search; otherwise
                                    // searchMode 0 gives all and any other value gives zangi.
                                    listMode = query.isEmpty() ? searchMode == 0 ? ContactsMode.all : ContactsMode.zangi : ContactsMode.search;
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure in the search, including a missing activity or service, is
                    // logged and the list keeps its previous contents.
                    Logger.error(TAG, "SearchContactThread " + e.toString());
                }
            }
        });
        searchThread.setPriority(Thread.NORM_PRIORITY);
        searchThread.setName("SearchContactThread");
        searchThread.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        contactList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int count, int total) {
                // The bound check keeps getItem in range when the adapter is empty or shrinking
                // (total 0 means nothing is read).
                if (firstVisibleItem < total) {
                    ContactWrapper contactWrapper = (ContactWrapper) view.getAdapter().getItem(firstVisibleItem);
                    // The floating letter shows only while a contact row is at the top; header,
                    // favorite and marker rows, or a blank or single-space name, hide it.
                    if (contactWrapper.getContactObj() != null) {
                        String name = contactWrapper.getName();
                        if (name.isEmpty() || name.equals(" ")) {
                            abcLetterContainer.setVisibility(View.GONE);
                        } else {
                            abcLetterView.setText(name);
                            abcLetterContainer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        abcLetterContainer.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // Avatar loading pauses only during a fling and resumes in every other scroll
                // state, so idle and touch scrolling load avatars.
                if (i == SCROLL_STATE_FLING) {
                    avatarLoader.setPaused(true);
                } else {
                    avatarLoader.setPaused(false);
                }

                switch (i) {
                    // Starting a touch scroll hides the soft keyboard opened by the search field.
                    case SCROLL_STATE_TOUCH_SCROLL:
                        hideKeyboard(searchItem.getActionView());
                        break;
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_contact_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchAutoComplete.setTextColor(getResources().getColor(R.color.def_text_color));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.def_text_color_2));
        // The search field keeps the app's text colours and the dip text size; zangiOnly shows a
        // name-or-number hint instead of the generic one.
        searchAutoComplete.setHint(zangiOnly ? R.string.enter_name_or_number : R.string.search);
        searchAutoComplete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke starts a new search, which interrupts the previous search
                // thread, so only the latest query's results reach the list.
                searchContacts(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // In zangiOnly mode the search field opens immediately for typing a name or number.
        if (zangiOnly) {
            expandSearch();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "OnCreateView");
        // Enables onCreateOptionsMenu, where searchItem is assigned; until then the search helpers
        // return false or an empty query.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.screen_tab_contacts, container, false);
        loaderBar = (LinearLayout) view.findViewById(R.id.loader_bar);
        contactList = (ListView) view.findViewById(R.id.contact_list_view);
        abcLetterView = (TextView) view.findViewById(R.id.abc_letter);
        abcLetterContainer = (RelativeLayout) view.findViewById(R.id.abc_letter_conteiner);
        inviteLayout = (LinearLayout) view.findViewById(R.id.invite_layout);

        Button inviteButton = (Button) view.findViewById(R.id.invite_button_contact_list);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteOptions();
            }
        });

        avatarLoader = AvatarLoader.newInstance(getActivity(), ViewUtils.getListItemHeight(getActivity()), R.drawable.chat_default_avatar);

        // The adapter gets this fragment and the zangiOnly flag; the empty search then fills the
        // list with header, favorites and all rows for the initial searchMode.
        contactAdapter = new ContactTabAdapter(this, getActivity(), zangiOnly);
        contactList.setAdapter(contactAdapter);
        searchContacts("");

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the search thread and the count task so neither delivers results after the
        // fragment is gone, then unregisters the receivers registered in onViewCreated.
        stopSearchThread();
        cancelLoad();
        getActivity().unregisterReceiver(favoriteReceiver);
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unpauses avatar loading in case the fragment is left mid-fling, so it does not stay
        // paused on return.
        avatarLoader.setPaused(false);
        Logger.d(TAG, "!!! onPause");
        if (isSearchExpanded()) {
            collapseSearch();
        }
        // These two receivers are registered in onResume, so they only react while the fragment is
        // in the foreground.
        getActivity().unregisterReceiver(loadFailedReceiver);
        getActivity().unregisterReceiver(loaderShowReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume");
        getActivity().registerReceiver(this.loadFailedReceiver, new IntentFilter("com.zalrebex.vauxtalk.info_contact_load_failed"));
        getActivity().registerReceiver(this.loaderShowReceiver, new IntentFilter("com.zalrebex.vauxtalk.contact_show_loader"));

        // Returning in zangi mode reruns the invite check, waiting 3000 ms unless sync is already
        // done.
        switch (listMode) {
            case zangi:
                scheduleCheck(3000);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.d(TAG, "!!!!!onViewCreated");

        contactList.setOnItemClickListener(itemClickListener);

        contactList.setVisibility(View.VISIBLE);
        contactList.setFastScrollEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contactList.setNestedScrollingEnabled(true);
        }

        // When the view is recreated, the receivers from the previous view are unregistered before
        // new ones replace the fields, so each action stays registered only once.
        if (this.favoriteReceiver != null) {
            getActivity().unregisterReceiver(this.favoriteReceiver);
            getActivity().unregisterReceiver(this.updateReceiver);
        }

        // A failed contact load hides the loader bar, rebuilds the list with the current query
        // and, in zangi mode, reschedules the invite check.
        this.loadFailedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "!!!!!INFO_CONTACT_LOAD_FAILED");
                switch (listMode) {
                    case zangi:
                        scheduleCheck(500);
                        break;
                }
                searchContacts(getQueryText());
                contactList.invalidateViews();
                loaderBar.setVisibility(View.GONE);
            }
        };

        this.favoriteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                searchContacts(getQueryText());
            }
        };

        this.loaderShowReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaderBar.setVisibility(View.VISIBLE);
            }
        };

        this.updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The -1 default marks a missing extra; only ids above -1 refresh their visible
                // row before the whole list is rebuilt.
                Long updatedContactExtId = intent.getLongExtra("com.zalrebex.vauxtalk.updatedcontactextid", -1);
                Logger.d(TAG, "!!!!!UPDATE_CONTACT_LIST_UI_KEY " + updatedContactExtId);
                if (updatedContactExtId > -1) {
                    refreshItem(updatedContactExtId);
                }
                switch (listMode) {
                    case zangi:
                        scheduleCheck(500);
                        break;
                }

                searchContacts(getQueryText());
                contactList.invalidateViews();
                loaderBar.setVisibility(View.GONE);
            }
        };

        getActivity().registerReceiver(this.favoriteReceiver, new IntentFilter("com.zalrebex.vauxtalk.favoriteAdd"));
        getActivity().registerReceiver(this.updateReceiver, new IntentFilter("com.zalrebex.vauxtalk.updateContactListUI"));
    }
}
