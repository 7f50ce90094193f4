package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.IndexedLabel;
import com.zalrebex.vauxtalk.util.SmileyList;

/**
 * The smiley grid under the chat input: one image per smiley of the full table.
 */
public class SmileImageAdapter extends ArrayAdapter<IndexedLabel> {

    public SmileImageAdapter(Activity activity, SmileyList smileyList) {
        super(activity, R.layout.smile_grid_vew_item, smileyList.getSmileys());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.smile_grid_vew_item, parent, false);
        }
        // The label's index is the smiley's drawable id.
        ((ImageView) convertView.findViewById(R.id.smile_image_view)).setImageResource(getItem(position).getIndex());
        return convertView;
    }
}
