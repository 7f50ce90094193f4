/*
 * Feeds a grid of smileys taken from a ShortSmileyList, with one cell per entry of its smiley
 * list. Each cell is inflated once, and its image view is cached in a holder stored as the view's
 * tag so the cell can be reused.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.util.ShortSmileyList;

public class QuickChatSmileAdapter extends BaseAdapter {

    private Context mContext;

    private ShortSmileyList smileList;


    private final LayoutInflater inflater;

    public QuickChatSmileAdapter(Context context,
                                 ShortSmileyList smileList) {
        this.mContext = context;
        this.smileList = smileList;
        this.inflater = LayoutInflater.from(mContext);
    }


    @Override
    public int getCount() {
        return smileList.getSmileys().size();
    }

    @Override
    public Object getItem(int position) {
        return smileList.getSmiley(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell cells apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SmileViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.smile_grid_vew_item, parent, false);
            viewHolder = new SmileViewHolder();
            viewHolder.image = (ImageView) convertView
                    .findViewById(R.id.smile_image_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SmileViewHolder) convertView.getTag();
        }
        // The smiley's index value is passed as a drawable resource id, so each entry must hold a
        // drawable resource id.
        viewHolder.image.setImageResource(smileList.getSmiley(position).getIndex());
        return convertView;
    }


    static class SmileViewHolder {
        ImageView image;
    }
}
