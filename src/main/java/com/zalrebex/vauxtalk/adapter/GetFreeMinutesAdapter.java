/*
 * Lists plain strings, one per row, each shown in the country text view of get_free_minutes_item.
 * update replaces the whole list and refreshes the view. The context must be an Activity, because
 * the constructor casts it in order to take its layout inflater.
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

import java.util.ArrayList;
import java.util.List;

public class GetFreeMinutesAdapter extends BaseAdapter {

    static class FreeMinutesViewHolder {
        TextView countryName;
    }
    private List<String> itemList;
    private Activity context;

    public GetFreeMinutesAdapter(Context context) {
        this.context = (Activity) context;
        itemList = new ArrayList<>();
    }

    public int getCount() {
        return itemList.size();
    }

    public String getItem(int i) {
        return itemList.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        String countryName = itemList.get(i);

        // Only a null view is inflated and a recycled one is reused as it is, but a fresh holder
        // is still built and the text view looked up again on every call.
        if (view == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            // Inflated with no parent, so layout params on the item layout's root are not applied.
            view = inflator.inflate(R.layout.get_free_minutes_item, null);
        }
        
        FreeMinutesViewHolder holder = new FreeMinutesViewHolder();
        holder.countryName = (TextView) view.findViewById(R.id.country);
        holder.countryName.setText(countryName);
        
        view.setTag(holder);

        return view;
    }

    /**
     * Copies the given strings into the adapter's own list, so later changes to the caller's list
     * do not show until the next update.
     */
    public void update(List<String> appInfo) {
        this.itemList.clear();
        this.itemList.addAll(appInfo);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
