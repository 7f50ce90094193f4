/*
 * Contact list that fills its adapter from the storage service's contact set during creation, with
 * no background task and with favoritesOnly set to false. initAdapter keeps the base rule of doing
 * nothing once an adapter exists.
 */
package com.zalrebex.vauxtalk.screens.contacts;

import android.os.Bundle;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.adapter.ContactsAdapter;

public class SimpleContactsFragment extends ContactListFragment {
    public SimpleContactsFragment() {
        super();
        this.setFavoritesOnly(false);
    }

    @Override
    public void initAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            adapter.update(NotificationController.getInstance2().getStorageService().getContactSet(0));
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        initAdapter();
    }
}
