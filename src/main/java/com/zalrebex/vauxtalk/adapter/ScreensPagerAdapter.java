/*
 * Supplies the three fragments of a pager and keeps a handle on the live instance at each
 * position, so other code can reach it through getFragment. getItem builds a new fragment for
 * positions 0 to 2 and remembers it. instantiateItem then overwrites that handle with whatever the
 * base class returned, which can be a fragment the state adapter restored instead of the one
 * getItem built.
 */
package com.zalrebex.vauxtalk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.screens.recent.ChatFragment;
import com.zalrebex.vauxtalk.screens.contacts.ContactsFragment;
import com.zalrebex.vauxtalk.screens.sms.ChatsTabFragment;

public class ScreensPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page count reported to the pager. The caller sets it, and it is not tied to the three
     * positions the switch statements handle.
     */
    private int pageCount;

    private Fragment smsFragment;
    private Fragment chatFragment;
    private Fragment callsFragment;

    public ScreensPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    /**
     * Returns the remembered fragment for a position. It returns null for positions other than 0
     * to 2 and for a position not yet instantiated.
     */
    public Fragment getFragment(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = smsFragment;
                break;
            case 1:
                fragment = chatFragment;
                break;
            case 2:
                fragment = callsFragment;
                break;
            default:
                fragment = null;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return this.pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                ChatsTabFragment smsDialogsFragment = new ChatsTabFragment();
                fragment = smsDialogsFragment;
                smsFragment = fragment;

                break;
            case 1:
                ChatFragment fr = new ChatFragment();
                fragment = fr;
                chatFragment = fragment;
                break;
            case 2:
                ContactsFragment contactsFragment = new ContactsFragment();
                fragment = contactsFragment;
                callsFragment = fragment;
                break;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may hand back a fragment restored from saved state without calling
        // getItem, so the handle is refreshed here on every instantiation.
        Object object = super.instantiateItem(container, position);
        switch (position) {
            case 0:
                smsFragment = (Fragment) object;
                break;
            case 1:
                chatFragment = (Fragment) object;
                break;

            case 2:
                callsFragment = (Fragment) object;
                break;
        }
        return object;
    }
}
