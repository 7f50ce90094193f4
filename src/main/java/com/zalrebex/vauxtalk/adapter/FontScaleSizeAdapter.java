/*
 * Shows font size choices as rows of one sample string, each drawn at a size scaled from a
 * VolumeState level. A check icon marks the rows whose muted flag is set, so VolumeState serves
 * here as a level plus a selection flag. The list is kept by reference and rows are recycled
 * through a tag-held holder.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.model.VolumeState;

import java.util.ArrayList;
import java.util.List;

public class FontScaleSizeAdapter extends BaseAdapter {

    List<VolumeState> items = new ArrayList<VolumeState>();

    Context context;

    /**
     * Loaded once in the constructor and shown unchanged on every row.
     */
    String defaultText;

    /**
     * Shared field that each getView reassigns, so it refers only to the holder of the row bound
     * last.
     */
    FontScaleItemHolder holder;

    public FontScaleSizeAdapter(List<VolumeState> items, Context context){
        this.items=items;
        this.context=context;
        defaultText= context.getResources().getString(R.string.font_scale_size_item);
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
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView==null){
            LayoutInflater inflater= (LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView=inflater.inflate(R.layout.font_scyle_alert_item,null);

            holder=new FontScaleItemHolder();

            holder.checkIcon= (ImageView)convertView.findViewById(R.id.selected_icon_chb);
            holder.fontScaleText=(TextView)convertView.findViewById(R.id.font_scale_tv);

            convertView.setTag(holder);
        } else {
            holder=(FontScaleItemHolder)convertView.getTag();
        }

        VolumeState itemRob= items.get(position);

        holder.fontScaleText.setText(defaultText);
        // The text size is the level times 18 sp: a level of 2 draws the sample at 36 sp.
        holder.fontScaleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, itemRob.getLevel()*18.0F);

        // The icon is set both ways so that a recycled row does not keep a stale check.
        if(itemRob.isMuted()) {
            holder.checkIcon.setVisibility(ImageView.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(ImageView.GONE);
        }

        return convertView;
    }

    class FontScaleItemHolder {
        ImageView checkIcon;
        TextView fontScaleText;
    }
}
