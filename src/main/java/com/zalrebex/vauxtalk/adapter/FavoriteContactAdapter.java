package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.image.ContactAvatarLoader;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiFavoriteNumber;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Shows favorite numbers with name, number and avatar. update() must run before the list is
 * displayed, because zangiFavoriteContacts starts null and getCount reads it.
 */
public class FavoriteContactAdapter extends BaseAdapter {

    /** The zangi favorite contacts */
    private ArrayList<ZangiFavoriteNumber> zangiFavoriteContacts;

    /** The initial avatar loader */
    private ContactAvatarLoader avatarInitialLoader = null;
    /** The context */
    private Context context;
    /**
     * Instantiates a new contact adapter.
     *
     * @param context
     *            the context
     */
    public FavoriteContactAdapter(Context context) {
        this.context = context;
        avatarInitialLoader = new ContactAvatarLoader(this.context, R.drawable.chat_default_avatar);
    }

    @Override
    public int getCount() {
        return zangiFavoriteContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiFavoriteContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final FavoriteItemHolder holder;
        LayoutInflater inflater = LayoutInflater.from(context);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_item, parent, false);
            holder = new FavoriteItemHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.contact_name);
            holder.numberView = (TextView) convertView.findViewById(R.id.number);
            holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_icon);
            convertView.setTag(holder);
        } else {
            holder = (FavoriteItemHolder) convertView.getTag();
        }

        final String fullName = zangiFavoriteContacts.get(position).getContactName();
        final String number = zangiFavoriteContacts.get(position).getNumber();
        // The stored ext id is parsed with Long.valueOf, so it must be numeric. The contact may
        // no longer be in storage, so the result is checked for null before use.
        final ZangiContact contact = NotificationController.getInstance2().getStorageService().getContactByExtId(Long.valueOf(zangiFavoriteContacts.get(position).getContactExtId()));
        
        // Only contacts with an ext id start an avatar load. Otherwise the default avatar is
        // shown, so a recycled row does not keep the previous contact's picture.
        if (contact != null && contact.getExtId() != null) {
        	
        	avatarInitialLoader.loadImage(contact, holder.avatarView, R.drawable.chat_default_avatar);
        } else {
            holder.avatarView.setImageResource(R.drawable.chat_default_avatar);
        }
        		
        holder.nameView.setText(fullName);
        holder.numberView.setText(number);

        return convertView;
    }

    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
    }

    /**
     * Update.
     *
     * @param zangiFavoriteContacts the zangi contacts
     */
    public void update (Collection<ZangiFavoriteNumber> zangiFavoriteContacts) {
        // The same list instance is kept and refilled. A null collection makes addAll throw after
        // the old contents are already cleared.
        if(this.zangiFavoriteContacts == null) {
            this.zangiFavoriteContacts = new ArrayList<ZangiFavoriteNumber>();
        } else {
            this.zangiFavoriteContacts.clear();
        }

        this.zangiFavoriteContacts.addAll(zangiFavoriteContacts);

        notifyDataSetChanged();
    }

    /**
     * Item holder.
     */
    private class FavoriteItemHolder {

        /** The title view. */
        public TextView nameView;

        /** The number view. */
        public TextView numberView;

        /** The avatar bitmap view. */
        public ImageView avatarView;
    }
}
