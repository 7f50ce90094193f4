/*
 * Grid adapter over StickerRequest items that picks a loader per item: market stickers go through
 * an ImageLoader whose processBitmap decodes the sticker's File, bundled ones through
 * AssetStickerLoader by the sticker name. Rows are recycled through convertView, and both loaders
 * write into the row's item_image view.
 */
package com.zalrebex.vauxtalk.screens.stikers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.image.AssetStickerLoader;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.zangi.core.model.sticker.StickerRequest;

import java.io.File;
import java.util.ArrayList;

/**
 * The most used stickers in a grid: a market sticker is decoded from its file, a bundled one
 * from the assets by its name, as StickersAdapter does.
 */
public class RecentStickersGridAdapter extends ArrayAdapter<StickerRequest> {
    private final Activity activity;
    private final int layoutResource;
    private final AssetStickerLoader assetLoader;
    private final ImageLoader fileLoader;

    public RecentStickersGridAdapter(Activity activity, int layoutResource, ArrayList<StickerRequest> stickers) {
        super(activity, layoutResource, stickers);
        this.activity = activity;
        this.layoutResource = layoutResource;
        assetLoader = new AssetStickerLoader(activity);
        // processBitmap receives the object given to loadImage; getView passes only the sticker's
        // File, so the cast holds.
        fileLoader = new ImageLoader(activity, true) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(layoutResource, parent, false);
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.item_image);
        StickerRequest sticker = getItem(position);
        if (sticker.isFromMarket()) {
            // A market sticker whose file is null or missing on disk gets no image.
            if (sticker.getFile() != null && sticker.getFile().exists()) {
                fileLoader.loadImage(sticker.getFile(), imageView, 0);
            } else {
                // A recycled row would still show the previous sticker; clearing it keeps a
                // missing market file from showing the wrong image.
                imageView.setImageDrawable(null);
            }
        } else {
            assetLoader.loadImage(sticker.getName(), imageView, 0);
        }
        return convertView;
    }
}
