/*
 * Lists blocked profiles. Each row shows a ProfileInfo's name, its phone formatted by
 * AppUtils.formatPhoneNumber, and its email. The list passed to the constructor is used directly
 * for the count, item lookup and binding. Rows recycle through a BlockContactHolder held in the
 * view tag, so findViewById runs only once per row view.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.ProfileInfo;
import com.zalrebex.vauxtalk.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class BlockContactsListAdapter extends BaseAdapter {

    /**
     * The constructor replaces this empty list with its argument. That argument must be non-null,
     * because getCount calls size() on it.
     */
    private List<ProfileInfo> zangiNumbers = new ArrayList<ProfileInfo>();
    private LayoutInflater inflater;
    private Context mContext;

    public BlockContactsListAdapter(List<ProfileInfo> zangiNumbers, Context context) {
        this.zangiNumbers = zangiNumbers;
        // Created once from the context and reused for every row.
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int i) {
        return zangiNumbers.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BlockContactHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.block_contact_list_item, parent, false);

            holder = new BlockContactHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.blocked_contact_name);
            holder.numberText = (TextView) convertView.findViewById(R.id.blocked_contact_number);
            holder.numberTypeText = (TextView) convertView.findViewById(R.id.number_type);

            convertView.setTag(holder);
        } else {
            holder = (BlockContactHolder) convertView.getTag();
        }

        ProfileInfo pinfo = zangiNumbers.get(position);

        // The phone is formatted for display only; getItem still returns the ProfileInfo
        // unchanged.
        String number = AppUtils.formatPhoneNumber(pinfo.getPhone());
        holder.nameText.setText(pinfo.getName());
        holder.numberText.setText(number);
        // The third text view, found by the number_type id, receives getEmail().
        holder.numberTypeText.setText(pinfo.getEmail());

        return convertView;
    }

    /**
     * Caches a row's three text views so that binding a recycled row skips the view lookups.
     */
    private class BlockContactHolder {
        public TextView nameText;
        public TextView numberText;
        public TextView numberTypeText;
    }

}
