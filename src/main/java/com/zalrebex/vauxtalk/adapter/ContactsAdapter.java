/*
 * Shows a plain list of ZangiContact rows, each with an avatar, a zangiIcon badge and the name
 * with the search key highlighted. update replaces the data: a List is kept as given, and any
 * other collection is copied into an ArrayList. update then builds one first-letter section per
 * contact and refreshes the list. The two-argument update also resets flingingScroll and sets the
 * search key before delegating. The section index maps each position to itself.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.contacts.ContactListFragment;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.vauxtalk.screens.image.ContactViewHolder;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.contact.ZangiContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer {
    private final Context context;
    private final LayoutInflater mInflater;
    private static final String TAG = ContactsAdapter.class.getCanonicalName();
    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    private ContactListFragment listFragment;
    private Resources res;
    private String searchKey;
    String[] sections;
    /**
     * Set through its setter and reset to false by update(users, searchKey). getView here does not
     * read it.
     */
    private boolean flingingScroll;
    private ContactAvatarLoader avatarInitialLoader = null;

    public ContactsAdapter(ContactListFragment contactFragment, Context context) {
        this.context = context;
        this.mInflater = LayoutInflater.from(this.context);
        this.listFragment = contactFragment;

        this.res = context.getResources();
        this.avatarInitialLoader = new ContactAvatarLoader(context, R.drawable.chat_default_avatar);
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the index of the first contact whose ext id equals extId by value, or -1 when none
     * does.
     */
    public int getItemPosition(Long extId) {
        for (int i = 0; i < contacts.size(); i++) {
            if(contacts.get(i).getExtId().equals(extId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    /**
     * A convertView is reused only when its tag holds a holder; otherwise a new row is inflated
     * and tagged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ZangiContact item = (ZangiContact) getItem(position);

        ContactViewHolder holder = null;

        if (convertView != null) {
            holder = (ContactViewHolder) convertView.getTag();
        }

        if (holder == null) {
            convertView = mInflater.inflate(R.layout.contact_list_item, null);

            holder = new ContactViewHolder(convertView);

            convertView.setTag(holder);
        }

        // The avatar is loaded only for contacts with an ext id; others show the default avatar.
        if (item.getExtId() != null) {
            avatarInitialLoader.loadImage(item, holder.avatarView, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        }

        // Both branches set visibility, because the holder may come from a recycled row.
        if (item.isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }

        AppUtils.setHighlightedText(holder.nameText, item.getName(), searchKey, TextView.BufferType.SPANNABLE);

        return convertView;
    }

    public boolean isFlingingScroll() {
        return flingingScroll;
    }

    public void setFlingingScroll(boolean flingingScroll) {
        this.flingingScroll = flingingScroll;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * A null argument is ignored: the list, sections and display stay as they were. Each contact
     * name must be non-null and non-empty, since substring(0, 1) throws on an empty string; for
     * example "Bob" gives the section "B".
     */
    public void update(Collection<ZangiContact> users) {
        if(users != null) {
            if(users instanceof List){
                this.contacts = (List<ZangiContact>)users;
            } else {
                List<ZangiContact> zangiContacts = new ArrayList<ZangiContact>(users.size());
                zangiContacts.addAll(users);
                this.contacts=zangiContacts;
            }
            this.sections = new String[contacts.size()];
            for (int i = 0; i < contacts.size(); i++) {
                sections[i] = contacts.get(i).getName().substring(0, 1);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The search key is stored before update runs, so the refresh uses the new key. When users is
     * null the key still changes, but nothing is notified.
     */
    public void update(Collection<ZangiContact> users, String searchKey) {
        flingingScroll = false;
        this.searchKey = searchKey;
        update(users);
    }

}
