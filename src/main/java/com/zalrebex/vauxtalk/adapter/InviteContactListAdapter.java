/*
 * Binds ContactDetails entries to invite_list_item rows and reuses rows through the
 * InviteViewHolder kept in each row's tag. The list is passed to ArrayAdapter and also kept in a
 * field, and getView reads the entries through that field.
 */
package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.ContactDetails;

import java.util.List;

public class InviteContactListAdapter extends ArrayAdapter<ContactDetails> {

    static class InviteViewHolder {
        protected TextView nameView;
        protected TextView numberView;
    }

    /**
     * The same list object given to the superclass; rows are read from here by position.
     */
    private List<ContactDetails> list;
    private LayoutInflater inflator;

    public InviteContactListAdapter(Activity context, List<ContactDetails> list) {
        super(context, R.layout.invite_list_item, list);
        this.list = list;
        this.inflator = context.getLayoutInflater();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        InviteViewHolder holder;
        // A null view means there is nothing to recycle, so the row is inflated and its two text
        // views are cached; otherwise the cached holder is taken from the tag.
        if (view == null) {
            view = inflator.inflate(R.layout.invite_list_item, null);

            holder = new InviteViewHolder();

            holder.nameView = (TextView) view.findViewById(R.id.contact_name);
            holder.numberView = (TextView) view.findViewById(R.id.contact_number);

            view.setTag(holder);
        } else {
            holder = (InviteViewHolder) view.getTag();
        }

        holder.nameView.setText(this.list.get(position).getPhone());
        holder.numberView.setText(this.list.get(position).getEmail());

        return view;
    }


}
