/*
 * Lays out sticker grids as list rows, placing each sticker's image at absolute coordinates inside
 * a row's FrameLayout, using the column, row, width and height stored on its BoxImage. getView
 * recycles a row, clears it and picks the landscape or portrait routine. That routine first sets
 * the shared rowWidth and only then calls createImageView, which reads it. In landscape, two
 * consecutive grids share one row and odd positions collapse to zero height. Tapping a sticker
 * records it with the sticker service and passes its code to the chat fragment.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ChatActivity;
import com.zalrebex.vauxtalk.screens.image.AssetStickerLoader;
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.zangi.core.model.sticker.BoxImage;
import com.zalrebex.zangi.core.model.sticker.StickerRequest;

import java.util.ArrayList;

public class DefaultStickerListAdapter extends BaseAdapter {
	
    private Context mContext;

    /**
     * Each inner list is one grid of stickers; the outer index is the list position.
     */
    private ArrayList<ArrayList<BoxImage>> fileList;

    private FragmentActivity mActivity;

    /**
     * Column width in pixels, rewritten by the orientation routine on every bind; createImageView
     * multiplies by it, so it must be set before any view is built.
     */
    private int rowWidth;

    AssetStickerLoader stickerLoader;

    public DefaultStickerListAdapter(Context context, ArrayList<ArrayList<BoxImage>> fileList, FragmentActivity activity) {
        this.mContext=context;
        this.fileList = fileList;
        this.mActivity = activity;
        this.stickerLoader = new AssetStickerLoader(context);
    }

    /**
     * Converts grid units to pixels: with rowWidth 160, columnId 1, itemWidth 2 and rowId 1 the
     * view is 320 wide at x 160, one dpToPxSystem(40) step down and itemHeight such steps tall.
     */
    private View createImageView(final String stickerCode, final int columnId, final int itemWidth, final int rowId, int itemHeight) {
        final ImageView view = new ImageView(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rowWidth * itemWidth, AppUtils.dpToPxSystem(40) * itemHeight);
        view.setY(AppUtils.dpToPxSystem(40) * rowId);
        view.setX(rowWidth * columnId);
        view.setLayoutParams(params);

        stickerLoader.loadImage(stickerCode, view, 0);

        view.setOnClickListener(new View.OnClickListener() {
			
            @Override
            public void onClick(View v) {
                StickerRequest stickerRequest = new StickerRequest();
                stickerRequest.setStickerCode(stickerCode);
                stickerRequest.setRemote(false);

                // The sticker is reported as local before the chat fragment handles it; mActivity
                // must be a ChatActivity or the cast below throws.
                NotificationController.getInstance2().getStickerService().updateSticker(stickerRequest, false);
                // 3 is the sticker message type passed to the chat fragment
                ((ChatActivity)mActivity).getChatFragment().handleActionClick(3, null, "", 0, "", stickerCode, 0, 0);
            }
        });
        return view;
    }

    private void updateLanscapeListItem(int position, StickerRowHolder holder) {
        // The stored value is split into eight columns, four per grid side by side; a stored 1280
        // gives a rowWidth of 160.
        rowWidth = (NotificationController.getInstance2().getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b",0)) / 8;
        // An even position draws its own grid and the next one; an odd position was already drawn
        // by the row before it, so it gets zero height.
        if (position % 2 == 0) {
            holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, AppUtils.dpToPxSystem(160)));
            for (int i = 0; i < fileList.get(position).size(); i++) {
                holder.frameLayout.addView(createImageView(fileList.get(position).get(i).getStickerCode(), fileList.get(position).get(i).getColumn(), fileList.get(position).get(i).getWidth(), fileList.get(position).get(i).getRow(), fileList.get(position).get(i).getHeight()));
            }

            for (int j = 0; j < fileList.get(position + 1).size(); j++) {
                // Adding 4 to the column moves the second grid into the right half: column 1 lands
                // at x 5 * rowWidth.
                holder.frameLayout.addView(createImageView(fileList.get(position + 1).get(j).getStickerCode(), fileList.get(position + 1).get(j).getColumn() + 4, fileList.get(position+1).get(j).getWidth(), fileList.get(position+1).get(j).getRow(), fileList.get(position+1).get(j).getHeight()));
            }
        } else {
            holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
        }
    }

    private void updatePortrateListItem(int position, StickerRowHolder holder) {
        // Portrait uses the stored value directly as the column width and shows one grid per row.
        rowWidth = (NotificationController.getInstance2().getConfigurationService().getInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b",0));
        holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, AppUtils.dpToPxSystem(160)));

        for (int i = 0; i < fileList.get(position).size(); i++) {
            holder.frameLayout.addView(createImageView(fileList.get(position).get(i).getStickerCode(), fileList.get(position).get(i).getColumn(), fileList.get(position).get(i).getWidth(), fileList.get(position).get(i).getRow(), fileList.get(position).get(i).getHeight()));
        }
    }


    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

    	StickerRowHolder holder;

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.def_sticker_item, parent, false);
            holder = new StickerRowHolder();

            holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.def_sticker_frame_layout);
            convertView.setTag(holder);
        } else {
            holder = (StickerRowHolder) convertView.getTag();
        }
        // Recycled rows still hold the previous position's image views, so these are removed
        // before the new ones are added.
        holder.frameLayout.removeAllViews();
        Configuration conf = mActivity.getResources().getConfiguration();
        // 2 is Configuration.ORIENTATION_LANDSCAPE; any other value takes the portrait layout.
        if (conf.orientation == 2) {
            updateLanscapeListItem(position, holder);
        } else {
            updatePortrateListItem(position, holder);
        }
        holder.frameLayout.invalidate();
        
        return convertView;
    }
    
    @Override
    public int getViewTypeCount() {
    	return 1;
    }
    
    private class StickerRowHolder {
    	public FrameLayout frameLayout;
    }
}
