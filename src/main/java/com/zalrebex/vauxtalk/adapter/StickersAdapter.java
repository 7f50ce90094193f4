/*
 * Lays out a sticker bucket as list rows, each a FrameLayout in which sticker images are placed at
 * absolute x/y pixel offsets computed from grid units. Each element of fileList is one row of
 * StickerItems. getView reuses a holder, clears its frame and refills it for the current
 * orientation. Images come either from files on disk through an ImageLoader subclass or from
 * assets through AssetStickerLoader, chosen by bucketId. A tap records the sticker with the
 * StickerService and hands its image path to ChatActivity's chat fragment. rowWidth is shared
 * state: each fill method sets it before createImageView reads it.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.zalrebex.vauxtalk.util.AppUtils;
import com.zalrebex.vauxtalk.screens.ChatActivity;
import com.zalrebex.vauxtalk.screens.image.AssetStickerLoader;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.stikers.StickerItem;
import com.zalrebex.zangi.core.model.sticker.StickerRequest;
import com.zalrebex.zangi.core.service.StickerService;

import java.io.File;
import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {
    private FragmentActivity mActivity;
    private Context mContext;
    /**
     * The outer list holds rows and each inner list holds the stickers drawn in that row.
     */
    private ArrayList<ArrayList<StickerItem>> fileList;
    /**
     * Values above 2000 select file-based loading and requests marked as coming from the market;
     * other values use asset paths.
     */
    private long bucketId;
    /**
     * Pixel width of one column unit. A missing configuration key yields 0, which gives every
     * image zero width and x = 0.
     */
    private int rowWidth;
    AssetStickerLoader stickerLoader;
    ImageLoader stickerMarketLoader;

    public StickersAdapter(Context c, ArrayList<ArrayList<StickerItem>> fileList, FragmentActivity mActivity, long bucketId) {
        this.mContext = c;
        this.fileList = fileList;
        this.mActivity = mActivity;
        this.bucketId = bucketId;
        stickerLoader = new AssetStickerLoader(mContext);
        // processBitmap casts data to File, so only File objects may be passed to this loader's
        // loadImage. BitmapFactory.decodeFile without options decodes at full size and returns
        // null for an unreadable file.
        stickerMarketLoader = new ImageLoader(mContext, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
            }
        };
    }

    private class StickerViewHolder {
        public FrameLayout frame;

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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        StickerViewHolder stickerViewHolder;

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.stiker_list_view_item, parent, false);
            stickerViewHolder = new StickerViewHolder();
            stickerViewHolder.frame = (FrameLayout) convertView.findViewById(R.id.sticker_frame_layout);
            convertView.setTag(stickerViewHolder);
        } else {
            stickerViewHolder = (StickersAdapter.StickerViewHolder) convertView.getTag();
        }

        // A recycled frame still holds the previous row's images; without this they would pile up
        // under the new ones.
        stickerViewHolder.frame.removeAllViews();

        // Orientation is read on every call, so rows rebuilt after a rotation use the matching
        // layout.
        int orientation = mActivity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateLanscapeListItem(position, stickerViewHolder);

        } else {
            updatePortrateListItem(position, stickerViewHolder);
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    // In landscape two portrait rows are merged into one: even rows show their own stickers plus the next row's shifted by 4 columns, odd rows collapse.
    private void updateLanscapeListItem(int position, StickerViewHolder stickerViewHolder) {
        // The configured value is split into 8 columns, which leaves room for two 4-column
        // portrait rows side by side. Example: a value of 1080 gives rowWidth 135, so a next-row
        // sticker with x 1 becomes x 5 and is drawn at 675 px.
        rowWidth = NotificationController.getInstance().getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0) / 8;

        if (position % 2 == 0) {
            // 160dp is four of the 40dp height units used in createImageView.
            stickerViewHolder.frame.setLayoutParams(new LinearLayout.LayoutParams(-1, AppUtils.dpToPxSystem(160)));
            for (int i = 0; i < fileList.get(position).size(); i++) {
                // For each StickerItem, getStickerId is passed as column x, getVersion as width
                // span, getPosition as row y and getFileSize as height span.
                stickerViewHolder.frame.addView(createImageView(fileList.get(position).get(i).getName(), fileList.get(position).get(i).getStickerId(), fileList.get(position).get(i).getVersion(), fileList.get(position).get(i).getPosition(), fileList.get(position).get(i).getFileSize()));

            }

            for (int i = 0; i < fileList.get(position + 1).size(); i++) {
                stickerViewHolder.frame.addView(createImageView(fileList.get(position+1).get(i).getName(), fileList.get(position+1).get(i).getStickerId() + 4, fileList.get(position+1).get(i).getVersion(), fileList.get(position+1).get(i).getPosition(), fileList.get(position+1).get(i).getFileSize()));
            }
            
        } else {
            // An odd row gets zero height and takes no space, because the even row above it has
            // already drawn its stickers.
            stickerViewHolder.frame.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
        }


    }

    private void updatePortrateListItem(int position, StickerViewHolder stickerViewHolder) {
        // In portrait the configured value is used as the column width directly, with no division.
        rowWidth = NotificationController.getInstance().getConfigurationService().getInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", 0);
        stickerViewHolder.frame.setLayoutParams(new LinearLayout.LayoutParams(-1, AppUtils.dpToPxSystem(160)));
        for (int i = 0; i < fileList.get(position).size(); i++) {
            stickerViewHolder.frame.addView(createImageView(fileList.get(position).get(i).getName(), fileList.get(position).get(i).getStickerId(), fileList.get(position).get(i).getVersion(), fileList.get(position).get(i).getPosition(), fileList.get(position).get(i).getFileSize()));
        }
    }

    /**
     * Example: rowWidth 100, x 2, width 1, y 1, height 2 gives a 100 px wide image, 80dp tall in
     * pixels, placed at x 200 px and y 40dp in pixels.
     */
    private View createImageView(final String path, int x, int width, int y, int height) {
        ImageView imageView = new ImageView(mContext);

        FrameLayout.LayoutParams params;
        params = new FrameLayout.LayoutParams(rowWidth * width, AppUtils.dpToPxSystem(40) * height);

        imageView.setY(AppUtils.dpToPxSystem(40) * y);
        imageView.setX(rowWidth * x);
        imageView.setLayoutParams(params);
        final File file = new File(path);


        if (bucketId > 2000) {
            // When the file is missing, no load is started and the ImageView stays blank but still
            // clickable.
            if (file.exists()) {
                stickerMarketLoader.loadImage(file, imageView, 0);
            }
        } else {
            stickerLoader.loadImage(path, imageView, 0);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 StickerRequest request = new StickerRequest();

                // A market request carries the File and its bare file name, while an asset request
                // uses the whole path as its name.
                if (bucketId > 2000) {
                    request.setFile(file);
                    request.setName(file.getName());
                    request.setFromMarket(true);
                } else {
                    request.setName(path);
                    request.setFromMarket(false);
                }

                // updateSticker is skipped when the name is null, which can only happen for an
                // asset request with a null path.
                if (request.getName() != null) {
                    getZangiStickerService().updateSticker(request, true);
                }
                ((ChatActivity) mActivity).getChatFragment().handleActionClick(3, null, "", 0, "",getZangiStickerService().getStickerCallback(path).getImagePath(false), 0.0, 0.0);

                


            }
        });

        return imageView;
    }

    /**
     * The service is fetched from the NotificationController singleton on every call, not cached.
     */
    protected static StickerService  getZangiStickerService() {
        return NotificationController.getInstance().getStickerService();
    }
}
