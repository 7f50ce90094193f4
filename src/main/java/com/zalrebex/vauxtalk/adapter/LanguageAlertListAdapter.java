/*
 * Lists ShareInfo entries in language_alert_item rows, showing each entry's subject and a check
 * icon when isShared() is true. The list passed in is kept by reference, and the selection state
 * lives on the ShareInfo objects, so changes to them show whenever rows are next bound.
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
import com.zalrebex.vauxtalk.model.ShareInfo;

import java.util.ArrayList;
import java.util.List;

public class LanguageAlertListAdapter extends BaseAdapter {

    /**
     * The initial empty list is replaced by the constructor's argument.
     */
    List<ShareInfo> languagesList = new ArrayList<ShareInfo>();
    Context context;
    /**
     * A single holder field reused across calls; each getView sets it before reading it.
     */
    LanguageAlertViewHolder holder;

    public LanguageAlertListAdapter(List<ShareInfo> languagesList, Context c) {
        this.languagesList = languagesList;
        this.context = c;
    }

    @Override
    public int getCount() {
        return languagesList.size();
    }

    @Override
    public Object getItem(int i) {
        return languagesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            rowView = inflater.inflate(R.layout.language_alert_item, null);
            holder = new LanguageAlertViewHolder();

            holder.selectedIcon = (ImageView) rowView.findViewById(R.id.selected_icon);
            holder.languageName = (TextView) rowView.findViewById(R.id.language);

            rowView.setTag(holder);
        } else {
            holder = (LanguageAlertViewHolder) rowView.getTag();
        }

        holder.languageName.setText(languagesList.get(i).getSubject());

        // Visibility is set in both branches so that a recycled row does not keep the icon from
        // its previous entry.
        if (languagesList.get(i).isShared()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }

        return rowView;
    }

    class LanguageAlertViewHolder {
        ImageView selectedIcon;
        TextView languageName;
    }
}
