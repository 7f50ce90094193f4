/*
 * Shows a bottom-sheet menu built from two parallel arrays: names[i] is the label and icons[i] the
 * drawable resource for row i. The count comes from names alone, so icons must be at least as long
 * as names, or getView throws ArrayIndexOutOfBoundsException. Rows recycle through a
 * SheetItemHolder kept in the view tag.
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

public class BottomSheetAdapter extends BaseAdapter {

    private Context mContext;
    private final LayoutInflater inflater;
    private String[] names;
    /**
     * Drawable resource ids handed to setImageResource, matched to names by index.
     */
    private int[] icons;

    public BottomSheetAdapter(Context context, String[] names, int[] icons) {
        mContext = context;
        inflater = LayoutInflater.from(mContext);
        this.names = names;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int i) {
        // Item lookups return the label string for that row; the id is the index.
        return names[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        SheetItemHolder holder;
        if (view == null) {
            // A row is inflated only when there is no recycled view; otherwise the holder from its
            // tag is reused.
            view = inflater.inflate(R.layout.bottom_sheet_list_item, viewGroup, false);

            holder = new SheetItemHolder();
            holder.text = (TextView) view.findViewById(R.id.sheet_item_text);
            holder.icon = (ImageView) view.findViewById(R.id.sheet_item_icon);
            view.setTag(holder);
        } else {
            holder = (SheetItemHolder) view.getTag();
        }
        holder.text.setText(names[i]);
        holder.icon.setImageResource(icons[i]);
        return view;
    }

    private class SheetItemHolder {
        TextView text;
        ImageView icon;
    }
}
