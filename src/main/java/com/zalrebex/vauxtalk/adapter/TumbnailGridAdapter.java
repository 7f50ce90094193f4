/*
 * Backs a grid of attachment thumbnails for up to ten ZangiMessageFile items, ending in a
 * placeholder "add" cell while there is room. The constructor appends the placeholder into the
 * caller's own list, so that list grows too. updateAdapter adds a new placeholder after a deletion
 * from a full list, and addCell tracks the current placeholder by identity. selectedPosition marks
 * one cell with a mask overlay and changes only through updateItem.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;
import com.zalrebex.zangi.core.signal.AvSession;

import java.util.ArrayList;

public class TumbnailGridAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * Starts at 0, so the first cell shows the mask until updateItem picks another.
     */
    private int selectedPosition;
    private ArrayList<ZangiMessageFile> zangiMessageFileList;
    private Context mContext;
    private ZangiMessageFile addCell;

    public TumbnailGridAdapter(Context mContext, ArrayList<ZangiMessageFile> zangiMessageFileList) {
        this.mContext = mContext;

        this.zangiMessageFileList = zangiMessageFileList;
        // an empty entry at the end serves as the "add" cell
        if (zangiMessageFileList.size() < 10) {
            ZangiMessageFile zangiMessageFile = new ZangiMessageFile();
            zangiMessageFile.setFileDescription(null);
            addCell = zangiMessageFile;
            this.zangiMessageFileList.add(zangiMessageFile);
        }
        inflater = LayoutInflater.from(mContext);
}

    public void deleteItem(int position) {
        // Removal goes by index and can remove the placeholder as well. deleteItem never adds one
        // back; updateAdapter does that.
        zangiMessageFileList.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return zangiMessageFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiMessageFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every cell reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TumbnailViewHolder tumbnailViewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.tumbnail_grid_item, parent, false);
            tumbnailViewHolder = new TumbnailViewHolder();
            tumbnailViewHolder.image = (ImageView) convertView.findViewById(R.id.tumb_image_view);
            tumbnailViewHolder.mask = (ImageView) convertView.findViewById(R.id.tumb_image_view_masc);
            convertView.setTag(tumbnailViewHolder);
        } else {
            tumbnailViewHolder = (TumbnailViewHolder) convertView.getTag();
        }

        // A null thumbnail, as on the placeholder, shows the add icon. While an AV session is
        // active the image is cleared instead.
        if (zangiMessageFileList.get(position).getThumbnail(mContext) != null) {
            tumbnailViewHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tumbnailViewHolder.image.setImageBitmap(zangiMessageFileList.get(position).getThumbnail(mContext));
        } else {
            if(!AvSession.hasActiveSession()) {
                tumbnailViewHolder.image.setScaleType(ImageView.ScaleType.CENTER);
                tumbnailViewHolder.image.setImageResource(R.drawable.add_new_stickers_group);
            } else {
                tumbnailViewHolder.image.setImageDrawable(null);
            }
        }

        // Only the selected cell shows the mask, and the others are set to GONE so recycled views
        // lose an old mask.
        if (selectedPosition == position) {
            tumbnailViewHolder.mask.setVisibility(View.VISIBLE);
        } else {
            tumbnailViewHolder.mask.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class TumbnailViewHolder {
        private ImageView image;
        private ImageView mask;
    }

    /**
     * Only a size of 9 is checked, so at any other size the list stays as it is and the grid is
     * simply refreshed.
     */
    public void updateAdapter() {
        // A size of exactly 9 without the placeholder at the end is nine files, for example after
        // deleting from a full list of 10, so the add cell is appended again.
        if (zangiMessageFileList.size() == 9 && zangiMessageFileList.get(8) != addCell) {
            ZangiMessageFile zangiMessageFile = new ZangiMessageFile();
            zangiMessageFile.setFileDescription(null);
            addCell = zangiMessageFile;
            zangiMessageFileList.add(zangiMessageFile);
        }
        notifyDataSetChanged();
    }

    public void updateItem(int selectedPosition) {

        // Choosing the same position again skips the refresh.
        if (this.selectedPosition != selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        } else {
            return;
        }
    }
}
