/*
 * Shows settings as rows of a label and a checkbox, each bound to a CheckedItem whose flag is
 * written directly whenever the box changes, so the caller's list ends up holding the user's
 * choices. A tap anywhere on the row flips the checkbox, which then updates the item through its
 * listener. update swaps the list and refreshes the view, while setItems only swaps it.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.CheckedItem;
import com.zalrebex.vauxtalk.screens.settings.more.settings.SettingsListFragment;
import com.zalrebex.zangi.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FunctionalitySwitchAdapter extends BaseAdapter {

    private final static String TAG = FunctionalitySwitchAdapter.class.getSimpleName();

    private SettingsListFragment listFragment;

    /**
     * setItems and update replace this list rather than copy it, and the CheckedItem objects in it
     * are changed in place.
     */
    List<CheckedItem> items = new ArrayList<CheckedItem>();
    
    private Context mContext;

    private Resources resources;

    private final LayoutInflater inflater;


    public FunctionalitySwitchAdapter(SettingsListFragment fragment, Context context) {
        inflater = LayoutInflater.from(context);
        resources = context.getResources();
        listFragment = fragment;
        this.mContext=context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        FunctionalityItemHolder holder;

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.functionality_switcher_list_item, parent, false);
            holder = new FunctionalityItemHolder();

            holder.mainLayout = (RelativeLayout)convertView.findViewById(R.id.functionality_main_relative);
            holder.nameView = (TextView)convertView.findViewById(R.id.functionality_name_tv);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.functionality_checkbox);
            convertView.setTag(holder);
        } else {
            holder = (FunctionalityItemHolder) convertView.getTag();
        }

        final CheckedItem checkedItem = items.get(position);

        // Logs every bind with its position, label and state.
        Logger.info(TAG, "position = " + position + " name = " + checkedItem.getText() +  " isEnabled = " + checkedItem.isChecked());
        holder.nameView.setText(checkedItem.getText());

        // The listener is replaced before setChecked runs; otherwise the listener left from the
        // row's previous position would write this state into that position's item.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkedItem.setChecked(isChecked);
            }
        });

        // If this changes the box it fires the new listener, which writes the same value back.
        holder.checkBox.setChecked(checkedItem.isChecked());
        final FunctionalityItemHolder finalHolder = holder;
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling through the checkbox rather than the item keeps the visible box and the
                // item in step via the listener.
                finalHolder.checkBox.setChecked(!(checkedItem.isChecked()));
            }
        });

        
        return convertView;
    }

    public void notifyDataSetChanged(){
        super.notifyDataSetChanged();
    }

    /**
     * Swaps the list without notifying, so the view shows it only after a later
     * notifyDataSetChanged.
     */
    public void setItems(List<CheckedItem> ConversationSettings){
        this.items=ConversationSettings;
    }

    /**
     * Swaps the list and refreshes at once; the lock covers only this method.
     */
    public synchronized void update(List<CheckedItem> conversationSettings){
        this.items =conversationSettings;
        notifyDataSetChanged();

    }

    private class FunctionalityItemHolder {
        public RelativeLayout mainLayout;
        public TextView nameView;
        public CheckBox checkBox;
    }
}
