/*
 * Lists MyFreeMinutesItem entries, one per row, showing each item's country and its minute count.
 * update replaces the adapter's own list and refreshes the view. The context must be an Activity,
 * because the constructor casts it in order to take its layout inflater.
 */
package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.core.model.http.MyFreeMinutesItem;

import java.util.ArrayList;
import java.util.List;

public class MyFreeMinutesListAdapter extends BaseAdapter {

    static class MinutesViewHolder {
        TextView countryView;
        TextView minutesView;
    }
    private List<MyFreeMinutesItem> itemList;
    private Activity context;

    public MyFreeMinutesListAdapter(Context context) {
        this.context = (Activity) context;
        itemList = new ArrayList<MyFreeMinutesItem>();
    }

    public int getCount() {
        return itemList.size();
    }

    public Object getItem(int i) {
        return itemList.get(i);
    }

    public long getItemId(int i) {
        // Row ids come from the item's hashCode, so items with equal hash codes share an id.
        return itemList.get(i).hashCode();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        MyFreeMinutesItem info = itemList.get(i);
        String countryName = info.getCountry();
        // The count is a Double, and its toString gives the decimal form, so 15 minutes shows as
        // "15.0".
        Double count = info.getCount();
      
        // Only a null view is inflated; on every call a fresh holder is built and both text views
        // are looked up again.
        if (view == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            view = inflator.inflate(R.layout.my_free_minutes_list_item, null);
        }
        
        MinutesViewHolder holder = new MinutesViewHolder();
        holder.countryView = (TextView) view.findViewById(R.id.country);
        holder.countryView.setText(countryName);
        holder.minutesView = (TextView) view.findViewById(R.id.minutes);
        holder.minutesView.setText(count.toString());
        view.setTag(holder);

        return view;
    }

    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * show until the next update.
     */
    public void update(List<MyFreeMinutesItem> appInfo) {
        this.itemList.clear();
        this.itemList.addAll(appInfo);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
