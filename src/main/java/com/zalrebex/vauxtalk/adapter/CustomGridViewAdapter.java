/*
 * Binds GridItem objects into grid cells inflated from the layout resource passed in. Each cell
 * shows the item's text, its bitmap and its background resource. The context is cast to Activity
 * to get a layout inflater, so callers must pass an Activity. Cell views are looked up once and
 * cached in a GridViewHolder stored as the row tag.
 */
package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.GridItem;

import java.util.ArrayList;

public class CustomGridViewAdapter extends ArrayAdapter<GridItem> {
    Context context;
    int layoutResourceId;
    /**
     * The same list handed to ArrayAdapter; getView reads items from this field directly by
     * position.
     */
    ArrayList<GridItem> data = new ArrayList<GridItem>();

    public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<GridItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        GridViewHolder holder;
        if(row == null) {
            row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);
            holder = new GridViewHolder();
            holder.textView = (TextView) row.findViewById(R.id.item_text);
            holder.imageView = (ImageView) row.findViewById(R.id.item_image);
            holder.layoutView = (RelativeLayout) row.findViewById(R.id.main_grid_layout);
            row.setTag(holder);
        } else {
            holder = (GridViewHolder) row.getTag();
        }

        GridItem item = data.get(position);
        holder.textView.setText(item.getText());
        // Image, text and background are all set on every bind, so a recycled cell shows nothing
        // from the item it displayed before.
        holder.imageView.setImageBitmap(item.getImage());
        holder.imageView.setBackgroundResource(item.getBackgroundResId());
        return row;
    }

    static class GridViewHolder {
        TextView textView;
        ImageView imageView;
        RelativeLayout layoutView;
    }
}
