/*
 * Binds sticker pack entries into list rows that show an avatar, name, price and status marks.
 * getView recycles rows through a ViewHolder and asks the sticker service whether each pack is
 * stored locally. It then loads the avatar from a local file or requests its download. The price
 * text, downloaded mark and free-offer label are chosen from the item flags and config values.
 * Tapping the free-offer label stores the pack id in config and opens the sticker market screen in
 * its free-preview state.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.StickerMarketActivity;
import com.zalrebex.zangi.core.service.StickerService;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.model.http.StickerListItem;
import com.zalrebex.zangi.core.model.sticker.Bucket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersListAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, read strings and start the market activity.
     */
    private Context mContext;
    private FragmentActivity mActivity;
    /**
     * Held by reference: getCount, getItem and getView read this list directly, so changes to it
     * appear after notifyDataSetChanged.
     */
    private ArrayList<StickerListItem> mStickersList;
    /**
     * Density folder suffix, computed once from the context and appended to the pack id to form
     * the avatar download path.
     */
    private String screenDensity;

    private class ViewHolder {
        public ImageView avatar;
        public TextView groupName;
        public TextView price;
        public TextView freeLabel;
        public ImageView purchasedStatus;
    }

    /**
     * Each service lookup in this adapter goes through the controller singleton on every call
     * rather than through a stored reference.
     */
    protected static StickerService getZangiStickerService() {
        return NotificationController.getInstance2().getStickerService();
    }

    public StickersListAdapter(Context mContext, FragmentActivity mActivity, ArrayList<StickerListItem> mStickersList) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        this.mStickersList = mStickersList;
        this.screenDensity = ImageUtils.getDensityFolder(mContext);
    }

    @Override
    public int getCount() {
        return mStickersList.size();
    }

    @Override
    public Object getItem(int position) {
        return mStickersList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Child views are inflated and looked up only for a new row; a recycled row reuses the
        // holder kept in its tag, which saves a findViewById pass on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.stickers_resualt_list_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.sticker_avatar);
            holder.groupName = (TextView) convertView.findViewById(R.id.sticker_group_name);
            holder.price = (TextView) convertView.findViewById(R.id.sticker_group_priice);
            holder.freeLabel = (TextView) convertView.findViewById(R.id.get_free_stickers);
            holder.purchasedStatus = (ImageView) convertView.findViewById(R.id.sticker_group_purchased_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StickerListItem mStickerItem = mStickersList.get(position);

        long packId = mStickerItem.getStickerPackageId();
        // The pack id is narrowed to int for the lookup; a null result means the pack is not known
        // locally.
        Bucket sticker = getZangiStickerService().getStickerPack((int) packId);
        // A downloaded pack takes its avatar from the getStickerPackName path. Otherwise the
        // getStickerUrl path is tried, and if no file is there a download of avatar.png is
        // requested.
        if (sticker != null && sticker.isDownloaded()) {
            File tempFile = new File(getZangiStickerService().getStickerPackName("" + mStickerItem.getStickerPackageId()));
            if (tempFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
                holder.avatar.setImageBitmap(myBitmap);
            }
        } else {
            File tempFile1 = new File(getZangiStickerService().getStickerUrl("" + mStickerItem.getStickerPackageId()));
            if (tempFile1.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(tempFile1.getAbsolutePath());
                holder.avatar.setImageBitmap(myBitmap);
            } else {
                // For pack 42 and density folder d, the requested path is "42" followed by d.
                String urlStickerName = mStickerItem.getStickerPackageId() + screenDensity;
                NotificationController.getInstance2().getStickerService().downloadStickers(urlStickerName, "avatar.png", "");
            }
        }

        holder.groupName.setText(mStickerItem.getName());

        // Free packs show the free title and paid packs show their price text. In both cases the
        // downloaded mark is visible only when the pack exists locally and isDownloaded is true.
        if (mStickerItem.getFree()) {
            holder.price.setText(mContext.getText(R.string.free_title));

            if (getZangiStickerService().getStickerPack((int) packId) != null) {
                if (getZangiStickerService().getStickerPack((int) packId).isDownloaded()) {
                    holder.purchasedStatus.setVisibility(View.VISIBLE);
                } else {
                    holder.purchasedStatus.setVisibility(View.GONE);
                }
            } else {
                holder.purchasedStatus.setVisibility(View.GONE);
            }


        } else {
            holder.price.setText(mStickerItem.getPrice());
            // For paid packs the mark is updated only when the item is purchased.
            if (mStickerItem.getPurchased()) {

                if (getZangiStickerService().getStickerPack((int) packId) != null) {
                    if (getZangiStickerService().getStickerPack((int) packId).isDownloaded()) {
                        holder.purchasedStatus.setVisibility(View.VISIBLE);
                    } else {
                        holder.purchasedStatus.setVisibility(View.GONE);
                    }
                } else {
                    holder.purchasedStatus.setVisibility(View.GONE);
                }

            }
        }
        // The free-offer label appears only when the feature constant is on, the pack is neither
        // free nor purchased, and config reports invite or share as available (value 1; a missing
        // key reads as 0). Showing the label also hides the downloaded mark.
        if(AppConstants.freeStickersEnabled){
            if(mStickerItem.getFree() || mStickerItem.getPurchased()){
                holder.freeLabel.setVisibility(View.GONE);
            }else{
                int inviteFlag = NotificationController.getInstance2().getConfigService().getInt(AppConstants.stickerInviteAvailableKey,0);
                int shareFlag = NotificationController.getInstance2().getConfigService().getInt(AppConstants.stickerShareAvailableKey,0);
                if(inviteFlag == 1 || shareFlag == 1){
                    holder.freeLabel.setVisibility(View.VISIBLE);
                    holder.purchasedStatus.setVisibility(View.GONE);
                }else{
                    holder.freeLabel.setVisibility(View.GONE);
                }
            }        
        }else{
            holder.freeLabel.setVisibility(View.GONE);
        }
       

        // The listener reads the item by the captured position when the click happens.
        holder.freeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pack id is written to config and the screen state is placed in
                // MainZangiActivity arguments before the market activity starts.
                NotificationController.getInstance2().getConfigService().setInt(AppConstants.stickersGroupIdKey, (int) mStickersList.get(position).getStickerPackageId());
                Intent intent = new Intent(mContext, StickerMarketActivity.class);
                // NEW_TASK lets startActivity work when mContext is not an Activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.STICKERS_SCREEN_STATE", StickerMarketActivity.STATE_STICKERS_FREE_GET_PREVIEW);
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Redraws rows from the list held since construction, so callers change that list before
     * calling this.
     */
    public void update(List<StickerListItem> data) {

        notifyDataSetChanged();
    }
}
