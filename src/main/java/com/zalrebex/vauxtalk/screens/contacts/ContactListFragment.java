/*
 * Shows contacts in a list that a background task fills once, with either all contacts or only
 * favorites from the contact service, and opens a contact's info screen when a row is tapped.
 * onCreate builds the avatar loader, sized from the theme's list row height, and then calls
 * initAdapter, which makes the adapter and starts the load that favoritesOnly chooses. The three
 * task classes hold the service and adapter only weakly, fetch on a background thread and hand the
 * list to the adapter on the main thread. A fling pauses avatar loading, and pausing the fragment
 * resumes it.
 */
package com.zalrebex.vauxtalk.screens.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.voice.FragmentNavigator;
import com.zalrebex.vauxtalk.adapter.ContactsAdapter;
import com.zalrebex.vauxtalk.screens.BaseFragmentActivitySingle;
import com.zalrebex.vauxtalk.screens.image.AvatarLoader;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.service.ContactService;

import java.lang.ref.WeakReference;
import java.util.List;

public class ContactListFragment extends ListFragment {

    private static final String TAG = ContactListFragment.class.getSimpleName();
    /**
     * Public so subclasses can make and fill it; it stays null until initAdapter runs, and the
     * load methods do nothing while it is null.
     */
    public ContactsAdapter adapter;
    /**
     * When true, tapping a row does not open the contact info screen.
     */
    private boolean selectionMode;
    private AvatarLoader avatarLoader;
    /**
     * Read only once, by initAdapter, so it must be set before onCreate to choose the favorites
     * load.
     */
    private boolean favoritesOnly = false;

    /**
     * Converts the theme's preferred list item height to pixels with the current display metrics;
     * for example a 64dp height on a display of density 2 gives 128. onCreate passes the result to
     * AvatarLoader.
     */
    private int getListItemHeight() {
        TypedValue tv = new TypedValue();
        try {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        } catch (Exception e) {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // getDimension returns a float and the cast drops any fraction, so 127.5 becomes 127.
        return (int) tv.getDimension(metrics);
    }

    /**
     * Both helpers go through the NotificationController singleton; getNavigator casts it to reach
     * getHelper.
     */
    private ContactService getContactService() {
        return NotificationController.getInstance2().getContactService();
    }

    private FragmentNavigator getNavigator() {
        return ((NotificationController) NotificationController.getInstance2()).getHelper();
    }

    /**
     * Looks up the tapped contact in the list adapter by position and, unless selectionMode is
     * set, opens ContactInfoScreen through the navigator with the contact's ext id as an intent
     * extra.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            ZangiContact contact = (ZangiContact) ContactListFragment.this.getListAdapter().getItem(position);
            if (!selectionMode) {
                Intent i = new Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle.class).putExtra("com.zalrebex.vauxtalk.selectedcontactextid", contact.getExtId());
                getNavigator().showFragment(ContactInfoScreen.class, i, getActivity(), true);
            }
        }
    };

    /**
     * Runs only while no adapter exists, so later calls do nothing. When favoritesOnly is true,
     * FavoritesLoadTask fills the adapter; when it is false, ContactsRefreshTask does.
     */
    public void initAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            if(!favoritesOnly) {
                refreshContacts();
            } else {
                loadFavoriteContacts();
            }
        }
    }

    /**
     * Replaces the adapter's contents with the given list and search key; the adapter must already
     * exist, so call this only after initAdapter.
     */
    public void updateContacts(List<ZangiContact> contacts, String searchKey) {
        adapter.update(contacts, searchKey);
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;
    }

    /**
     * Each of the three loaders clears the search key and starts a new task, and none does
     * anything before initAdapter has made the adapter. This one asks for favorites only.
     */
    public void loadFavoriteContacts() {
        if (adapter != null) {
            adapter.setSearchKey("");
            new FavoritesLoadTask(getContactService(), adapter).execute();
        }
    }

    /**
     * Loads every contact through ContactsReloadTask.
     */
    public void reloadContacts() {
        if (adapter != null) {
            adapter.setSearchKey("");
            new ContactsReloadTask(getContactService(), adapter).execute();
        }
    }

    /**
     * Loads every contact through ContactsRefreshTask; initAdapter uses this when favoritesOnly is
     * false.
     */
    public void refreshContacts() {
        if (adapter != null) {
            adapter.setSearchKey("");
            new ContactsRefreshTask(getContactService(), adapter).execute();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // avatarLoader is set in onCreate, which runs before this callback, so it exists by the
        // time scrolling starts.
        this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Avatar loading is paused only while the list is flinging
                if (scrollState == SCROLL_STATE_FLING) {
                    avatarLoader.setPaused(true);
                } else {
                    avatarLoader.setPaused(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Needs getActivity, so the fragment must already be attached; the row height comes from
        // getListItemHeight.
        avatarLoader = AvatarLoader.newInstance(getActivity(), getListItemHeight(), R.drawable.chat_default_avatar);
        initAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any pause left by a fling, so avatar loading does not stay stopped when the user
        // leaves the screen mid-fling.
        avatarLoader.setPaused(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The click listener is attached here, once the list view exists in the inflated layout.
        this.getListView().setOnItemClickListener(itemClickListener);
        this.getListView().setVisibility(View.VISIBLE);
    }
    /**
     * Fetches favorite contacts in the background and gives them to the adapter. The weak
     * references let the service and adapter be collected while the task runs; if the service is
     * gone the result is null, and if the adapter is gone the result is dropped.
     */
    private static final class FavoritesLoadTask extends AsyncTask<Void, Void, List<ZangiContact>> {

        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public FavoritesLoadTask(ContactService service, ContactsAdapter adapter) {
            serviceRef = new WeakReference<>(service);
            adapterRef = new WeakReference<>(adapter);
        }

        protected List<ZangiContact> fetchContacts(Void... params) {
            ContactService service = serviceRef.get();
            return service == null ? null : service.getFavoriteContacts();
        }

        protected void applyContacts(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... params) {
            return fetchContacts(params);
        }

        @Override
        protected void onPostExecute(List<ZangiContact> contacts) {
            // Runs on the main thread, so the adapter is updated there; a null list from a
            // collected service is passed on as it is.
            applyContacts(contacts);
        }
    }

    /**
     * Works like FavoritesLoadTask but reads every contact through getAllContacts.
     */
    private static final class ContactsReloadTask extends AsyncTask<Void, Void, List<ZangiContact>> {

        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public ContactsReloadTask(ContactService service, ContactsAdapter adapter) {
            serviceRef = new WeakReference<>(service);
            adapterRef = new WeakReference<>(adapter);
        }

        protected List<ZangiContact> fetchContacts(Void... params) {
            ContactService service = serviceRef.get();
            return service == null ? null : service.getAllContacts();
        }

        protected void applyContacts(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... params) {
            return fetchContacts(params);
        }

        @Override
        protected void onPostExecute(List<ZangiContact> contacts) {
            applyContacts(contacts);
        }
    }

    /**
     * Works like ContactsReloadTask: getAllContacts in the background, then the adapter update on
     * the main thread.
     */
    private static final class ContactsRefreshTask extends AsyncTask<Void, Void, List<ZangiContact>> {

        private final WeakReference<ContactService> serviceRef;
        private final WeakReference<ContactsAdapter> adapterRef;

        public ContactsRefreshTask(ContactService service, ContactsAdapter adapter) {
            serviceRef = new WeakReference<>(service);
            adapterRef = new WeakReference<>(adapter);
        }

        protected List<ZangiContact> fetchContacts(Void... params) {
            ContactService service = serviceRef.get();
            return service == null ? null : service.getAllContacts();
        }

        protected void applyContacts(List<ZangiContact> contacts) {
            ContactsAdapter adapter = adapterRef.get();
            if (adapter != null) {
                adapter.update(contacts);
            }
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... params) {
            return fetchContacts(params);
        }

        @Override
        protected void onPostExecute(List<ZangiContact> contacts) {
            applyContacts(contacts);
        }
    }
}
