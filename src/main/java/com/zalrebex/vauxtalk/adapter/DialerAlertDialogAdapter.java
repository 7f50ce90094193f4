/*
 * Fills a dialog list from two parallel arrays, one title and one drawable resource per row, and
 * draws a divider under every row except the last.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;

public class DialerAlertDialogAdapter extends BaseAdapter {

    /**
     * The titles set the row count, so drawableId must hold at least as many entries.
     */
    private String[] itemTitle;

    Context mContext;

    private int[] drawableId;

    public DialerAlertDialogAdapter(String[] itemTitle, Context context, int[] drawableId) {
        this.itemTitle=itemTitle;
        this.mContext=context;
        this.drawableId=drawableId;
    }

    @Override
    public int getCount() {
        return itemTitle.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object; callers identify a choice by its position, which getItemId
        // returns.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(mContext.LAYOUT_INFLATER_SERVICE);

        DialerItemHolder holder;
        if(convertView == null) {  // if it's not recycled,initialize some attributes
            convertView = inflater.inflate(R.layout.dialer_alert_dialog_item, null);
            holder = new DialerItemHolder();

            holder.iconView = (ImageView) convertView.findViewById(R.id.icon_id);
            holder.numberView = (TextView) convertView.findViewById(R.id.contact_number);
            holder.underlineView = convertView.findViewById(R.id.underline_view);
            convertView.setTag(holder);
        } else {
            holder = (DialerItemHolder) convertView.getTag();
        }


        holder.iconView.setImageResource(drawableId[position]);
        holder.numberView.setText(itemTitle[position]);

        // Only the final row hides the divider, so with 3 titles only position 2 loses it; setting
        // VISIBLE on the other rows stops a recycled last row from staying hidden.
        if (position == getCount() - 1) {
            holder.underlineView.setVisibility(View.GONE);
        } else {
            holder.underlineView.setVisibility(View.VISIBLE);
        }

        
        return convertView;
    }

    /**
     * Caches the row's three views in the tag so recycled rows skip findViewById.
     */
    class DialerItemHolder {
        ImageView iconView;
        TextView numberView;
        View underlineView;
    }
}
