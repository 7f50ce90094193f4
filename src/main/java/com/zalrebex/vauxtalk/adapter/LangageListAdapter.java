/*
 * Lists ReadOnlyLabel captions, one per language_list_item row. update replaces the adapter's own
 * list and refreshes the view. The context must be an Activity, because the constructor casts it
 * in order to take its layout inflater.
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
import com.zalrebex.vauxtalk.model.ReadOnlyLabel;

import java.util.ArrayList;
import java.util.List;

public class LangageListAdapter extends BaseAdapter {

    static class LanguageViewHolder {
        TextView languageName;
    }

    private List<ReadOnlyLabel> itemList;
    private Activity context;

    public LangageListAdapter(Context context) {
        this.context = (Activity) context;
        itemList = new ArrayList<ReadOnlyLabel>();
    }

    public int getCount() {
        return itemList.size();
    }

    public Object getItem(int i) {
        return itemList.get(i);
    }

    /**
     * Row ids come from ReadOnlyLabel.hashCode, so labels with equal hash codes get the same id.
     */
    public long getItemId(int i) {
        return itemList.get(i).hashCode();
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ReadOnlyLabel info = itemList.get(i);
        String languageName = info.getCaption();
        // Only a null view is inflated; a recycled view is reused, but the holder and the view
        // lookup are redone on every call.
        if (view == null) {
            LayoutInflater inflator = context.getLayoutInflater();
            view = inflator.inflate(R.layout.language_list_item, null);
        }
        LanguageViewHolder holder = new LanguageViewHolder();
        holder.languageName = (TextView) view.findViewById(R.id.language);
        holder.languageName.setText(languageName);
        view.setTag(holder);

        return view;
    }

    /**
     * Copies the labels into the adapter's own list, so later changes to the caller's list do not
     * show until the next update.
     */
    public void update(List<ReadOnlyLabel> appInfo) {
        this.itemList.clear();
        this.itemList.addAll(appInfo);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
