/*
 * Lists chat conversations, contacts and messages that match the search text, loading them with a
 * background search and showing them in a RecyclerView through SearchResultsAdapter. The query
 * field keeps the latest search text, and every refresh runs search(query) again: on resume, on
 * each text change, after a delete-all, and from the chat, seen and update broadcasts. A tap opens
 * a conversation, a contact or a message, and a long press offers to delete a conversation.
 * onCreateView must run before onResume, because it creates seenReceiver and updateReceiver, which
 * onResume registers. The four receivers registered in onResume are unregistered again in onPause.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.SearchResultsAdapter;
import com.zalrebex.vauxtalk.listeners.ViewClickListener;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.util.ContactSearch;
import com.zalrebex.vauxtalk.util.DialogUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumberUtils;
import com.zalrebex.zangi.core.util.TypedItem;

import java.util.ArrayList;
import java.util.List;

public class ChatsTabFragment extends ZangiBaseFragment  {
    /**
     * Also passed to setJid in the constructor, so it serves as this screen's jid as well as its
     * log tag.
     */
    private static final String TAG = ChatsTabFragment.class.getCanonicalName();
    private SearchResultsAdapter adapter;
    private MenuItem searchItem;
    private MenuItem deleteHistoryItem;
    /**
     * Remembers the enabled state of the delete-all item, because search results can arrive before
     * the menu exists; onCreateOptionsMenu applies it once the item is inflated.
     */
    private boolean menuEnabled = false;
    ViewClickListener itemListener;
    /**
     * Starts empty, so the first search on resume loads the unfiltered list, and that result
     * decides whether delete-all is enabled.
     */
    private String query="";
    private AsyncTask searchTask;
    List<Object> items;
    private BroadcastReceiver seenReceiver;
    private BroadcastReceiver updateReceiver;
    BroadcastReceiver chatReceiver;
    BroadcastReceiver contactChangeReceiver;

    /**
     * cancel(false) does not interrupt a running doInBackground, but a cancelled AsyncTask never
     * calls onPostExecute, so an older, slower search cannot overwrite newer results.
     */
    private void cancelSearch(){
        if(searchTask != null && !searchTask.isCancelled())
            searchTask.cancel(false);
    }

    /**
     * The flag is stored even when the item is null, so a menu created later still gets the right
     * state.
     */
    private void setMenuItemEnabled(MenuItem item , boolean enabled){
        menuEnabled = enabled;
        if(item != null)
            item.setEnabled(enabled);
    }

    /**
     * Only CHAT_CONTACTS rows get a dialog; a long press on any other type does nothing.
     */
    private void showDeleteDialog(int position) {
        TypedItem item = (TypedItem) adapter.getItem(position);
        switch (item.getType()){
            case CHAT_CONTACTS:
                final SmsConversation conversation = (SmsConversation)item;
                // The number is normalized with getZipCode() before the contact lookup.
                final ZangiContact contact = getSignalManager().getContactByNumber(PhoneNumberUtils.normalizeNumber(conversation.getNumber(), getZipCode()));
                // Falls back in order: the contact's name, then the contact's display number, then
                // the raw conversation number when no contact matches.
                String title = conversation.getNumber();
                if(contact!=null){
                    if(contact.getName()!=null)
                        title = contact.getName();
                    else
                        title = contact.getDisplayNumber();
                }
                DialogUtils.createAlertDialogBuilder(getActivity())
                        .setTitle(title)
                        .setMessage(R.string.delete_conversation)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getStorageService().deleteChat(conversation.getJid());
                                // chatReceiver listens for this action, so besides updating the
                                // badge it also starts a new search that reloads the list.
                                getActivity().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenTabSms.badge"));
                                if(isSearchExpanded())
                                    collapseSearch();
                                // Redraws the current rows at once; the updated data arrives from
                                // the search that the broadcast triggers.
                                adapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            }
    }

    private void openItem(int position){
        TypedItem item = (TypedItem) adapter.getItem(position);
        switch (item.getType()){
            case CHAT_CONTACTS:
                final SmsConversation conversation = (SmsConversation)item;
                // Clears the unread count on the in-memory row so it stops showing a count before
                // the list reloads; markAllRead updates storage.
                if (conversation.getUnreadCount() > 0){
                    conversation.setUnreadCount(0);
                }
                getStorageService().markAllRead(conversation.getJid());
                openChatConversation(conversation);
                Logger.info(TAG,"CHAT_CONTACTS");
                break;
            case ZANGI_CONTACT:
                Logger.info(TAG,"OTHER_CONTACTS");
                startContactChat((ZangiContact)item);
                break;
            case ZANGI_MESSAGE:
                Logger.info(TAG,"MESSAGES");
                ZangiMessage msg = (ZangiMessage)item;
                // Looks up the conversation the message belongs to; if none is found, nothing
                // opens.
                SmsConversation c = getStorageService().getConversation(msg.getChat());
                if (c != null) {
                    if (c.getUnreadCount() > 0) {
                        c.setUnreadCount(0);
                    }
                    getStorageService().markAllRead(c.getJid());
                    // Opens the conversation positioned at this message instead of at the latest
                    // one.
                    openChatConversationAt(c, msg.getId());
                }
                break;
                default:Logger.info(TAG,"default");

        }

    }

    /**
     * After clearing, the search on the current query reloads the list; with an empty query and no
     * results left, this disables delete-all.
     */
    public void confirmDeleteAll() {
        DialogUtils.createAlertDialogBuilder(getActivity())
                .setTitle(R.string.delete_all)
                .setMessage(R.string.delete_all_conversations)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getStorageService().clearMessageCache();
                        getActivity().sendBroadcast(new Intent("com.zalrebex.vauxtalk.ScreenTabSms.badge"));
                        search(query);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public ChatsTabFragment(){
        setJid(TAG);
        setCurrentScreen(ScreenType.TAB_SMS_T);
    }

    public void openSettings(){
        reloadContacts().showFragment(SmsSettingsFragment.class);
    }

    public SearchResultsAdapter getAdapter(){
        return adapter;
    }

    /**
     * Both helpers return false until the menu has created searchItem.
     */
    public boolean isSearchExpanded(){
        return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
    }

    public boolean collapseSearch(){
        return searchItem != null && MenuItemCompat.collapseActionView(searchItem);
    }

    public void setItemListener(ViewClickListener itemListener) {
        this.itemListener = itemListener;
    }

    // Searches off the main thread; an empty query also decides whether "delete all" is enabled.
    public void search(final String query){
        cancelSearch();
        // doInBackground runs ContactSearch.search off the main thread; onPostExecute applies the
        // result on the main thread.
        searchTask = new AsyncTask<Void, Void, List<Object>>(){
            @Override
            protected List<Object> doInBackground(Void... params) {
                return ContactSearch.search(query);
            }

            @Override
            protected void onPostExecute(List<Object> objects) {
                super.onPostExecute(objects);
                // The adapter exists only after onCreateView, so results that arrive earlier are
                // dropped.
                if(adapter != null){
                    adapter.setData(objects, query);
                    // Only an unfiltered search shows whether any history exists. For example, an
                    // empty query with 0 results disables delete-all, 3 results enable it, and a
                    // null result also enables it. A non-empty query leaves the state unchanged.
                    if(query == null || query.isEmpty()){
                        setMenuItemEnabled(deleteHistoryItem, objects == null || objects.size() != 0);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_sms_menu, menu);
        // Applies the remembered state, because the search may have finished before the menu was
        // inflated.
        deleteHistoryItem  = menu.findItem(R.id.delete_history_list).setEnabled(menuEnabled);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView)searchItem.getActionView();
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
        // Reaches the SearchView's inner text field by its id to set the text colour, hint colour
        // and hint.
        SearchView.SearchAutoComplete autoComplete = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
        autoComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.def_text_color));
        autoComplete.setHintTextColor(ContextCompat.getColor(getContext(), R.color.def_text_color_2));
        autoComplete.setHint(R.string.search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Stores the text before searching so that later refreshes from broadcasts and
                // onResume keep the same filter; each keystroke cancels the previous search.
                query = text;
                search(query);
                return false;
            }
        });
        // Links the SearchView to the host activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.debug(TAG, "OnCreateView");
        Bundle args = getArguments();
        // Shows the options menu unless the arguments contain HAS_OPTIONS_MENU set to false; a
        // missing key means true.
        setHasOptionsMenu(args != null && args.containsKey("com.zalrebex.vauxtalk.HAS_OPTIONS_MENU") ? (args.getBoolean("com.zalrebex.vauxtalk.HAS_OPTIONS_MENU", true)) : true);
        View view = inflater.inflate(R.layout.screen_sms, container, false);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.tab_sms_recycler_view);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        // Keeps a listener set earlier through setItemListener; the default one is used only when
        // none was given.
        if(itemListener == null)
            itemListener = new ViewClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Hides the keyboard of the search field before opening the item, then closes
                    // an expanded search.
                    if(searchItem != null)
                        hideKeyboard(searchItem.getActionView());
                    openItem(position);
                    if(isSearchExpanded())
                        collapseSearch();
                }

                @Override
                public void onItemLongClick(View view, int position) {
                    showDeleteDialog(position);
                }
            };
        adapter = new SearchResultsAdapter(getActivity(), itemListener);
        recyclerView.setAdapter(adapter);

        // Created here but only registered in onResume; both receivers refresh the list with the
        // current query.
        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                search(query);
            }
        };
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                search(query);
            }
        };
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.settings_button:
                openSettings();
                break;
            case R.id.delete_history_list:
                confirmDeleteAll();
                break;


        }
        // Both handled items still fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, "!!! onPause");
        super.onPause();
        // Stops a pending search from delivering results while the fragment is paused.
        cancelSearch();
        // unregisterReceiver throws for a receiver that is not registered, so these calls depend
        // on onResume having registered all four.
        getActivity().unregisterReceiver(chatReceiver);
        getActivity().unregisterReceiver(contactChangeReceiver);
        getActivity().unregisterReceiver(seenReceiver);
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list with the current filter each time the screen becomes visible.
        search(query);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrebex.vauxtalk.XMPP_NOTIFICATION_UNREAD_MSG");
        filter.addAction("com.zalrebex.vauxtalk.XMPP_MESSAGES_RECEIVED");
        filter.addAction("com.zalrebex.vauxtalk.ScreenTabSms.badge");
        // A new receiver is created on every resume, replacing the one that onPause unregistered.
        chatReceiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                search(query);
                Logger.debug(TAG, "!!!!!Recive " + intent.getAction());
            }
        };
        getActivity().registerReceiver(chatReceiver, filter);
        contactChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.debug(TAG, "contct change recent update");
                if(adapter != null){
                    // A contact change only refreshes the adapter's rows and does not run a new
                    // search.
                    adapter.refresh();
                }
            }
        };
        getActivity().registerReceiver(contactChangeReceiver, new IntentFilter("com.zalrebex.vauxtalk.updateImageCache"));
        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.zalrebex.vauxtalk.INST_SEEN"));
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.zalrebex.vauxtalk.XMPP_MESSAGES_UPDATE"));
    }
}
