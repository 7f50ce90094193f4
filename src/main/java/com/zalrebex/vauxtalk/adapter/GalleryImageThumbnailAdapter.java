/*
 * Shows the photos of one album as a grid of thumbnails and tracks which of them are selected.
 * thumbnailsselection holds one flag per photo index; the constructor seeds it from the paths
 * already in ZangiImagesGalleryFragmentActivity.getUriArray(), and initTumb changes a single flag.
 * getView inflates or recycles a cell (buildImageOutgoingView), starts the thumbnail load
 * (fillImageOutgoingView) and then paints the selection overlay (updateImageOutgoingView).
 * updateItem swaps in a changed photo, matched by path, and repaints only its on-screen cell in
 * the GridView passed to the constructor.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.image.GalleryThumbLoader;
import com.zalrebex.vauxtalk.screens.sms.gallery.GalleryFoldersFragment;
import com.zalrebex.vauxtalk.screens.sms.gallery.ZangiImagesGalleryFragmentActivity;

import java.util.ArrayList;

public class GalleryImageThumbnailAdapter extends BaseAdapter {
    private int rowWidth;
    private FragmentActivity mActivity;
    private GridView mTumbGrid;
    private Context mContext;
    private GalleryThumbLoader albumsThumbnailsLoader;
    /**
     * One selection flag per photo, indexed like photos; it is sized from getCount(), so photos
     * must be assigned before the array is allocated.
     */
    private boolean[] thumbnailsselection;
    ArrayList<GalleryFoldersFragment.PhotoEntry> photos;

    public GalleryImageThumbnailAdapter(Context mContext, ArrayList<GalleryFoldersFragment.PhotoEntry> photos, FragmentActivity mActivity, GridView tumbGrid) {
        this.mContext = mContext;
        this.mActivity = mActivity;
        this.mTumbGrid = tumbGrid;
        this.photos = photos;
        this.albumsThumbnailsLoader = new GalleryThumbLoader(mContext);
        thumbnailsselection = new boolean[getCount()];
        // Marks every photo whose path equals a path in the shared selection list; with m selected
        // paths and n photos this makes m×n equals calls, and a duplicate path simply sets the
        // same flag again.
        if (ZangiImagesGalleryFragmentActivity.getUriArray() != null && ZangiImagesGalleryFragmentActivity.getUriArray().size() > 0) {
            for (int i = 0; i < ZangiImagesGalleryFragmentActivity.getUriArray().size(); i++) {
                for (int j = 0; j < photos.size(); j++) {
                    if (photos.get(j).path.equals(ZangiImagesGalleryFragmentActivity.getUriArray().get(i))) {
                        thumbnailsselection[j] = true;
                    }
                }
            }
        }
    }

    /**
     * Holds the thumbnail, the selection overlay and the check icon of one grid cell.
     */
    static class ThumbnailViewHolder {
        ImageView thumbnail;
        ImageView selectedBackground;
        ImageView selectedIcon;
    }

    /**
     * Inflates a new cell and stores its holder in the tag; the photo and position arguments are
     * not read here.
     */
    private View buildImageOutgoingView(GalleryFoldersFragment.PhotoEntry mChatMessage, ThumbnailViewHolder viewHolder, ViewGroup parent, int position) {
        View row;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        row = inflater.inflate(R.layout.batter_image_adapter, parent, false);

        viewHolder.thumbnail = (ImageView) row.findViewById(R.id.thumbImage);
        viewHolder.selectedBackground = (ImageView) row.findViewById(R.id.selected_image);
        viewHolder.selectedIcon = (ImageView) row.findViewById(R.id.selected_icon);

        viewHolder.thumbnail.invalidate();
        viewHolder.selectedBackground.invalidate();

        row.setTag(viewHolder);

        return row;
    }

    /**
     * Asks the shared loader for the photo at this position, passing the default thumbnail
     * drawable as well.
     */
    private void fillImageOutgoingView(GalleryFoldersFragment.PhotoEntry mChatMessage, ThumbnailViewHolder childViewHolder, int position) {
        albumsThumbnailsLoader.loadImage(photos.get(position), childViewHolder.thumbnail, R.drawable.def_imade_tumb);
    }

    private View getViewImageOutgoing(int position, View convertView, ViewGroup parent, GalleryFoldersFragment.PhotoEntry mChatMessage) {
        View row = convertView;
        ThumbnailViewHolder childViewHolder;
        if (row == null) {
            childViewHolder = new ThumbnailViewHolder();
            row = buildImageOutgoingView(mChatMessage, childViewHolder, parent, position);
            row.setTag(childViewHolder);
        } else {
            childViewHolder = (ThumbnailViewHolder) row.getTag();
        }
        // Filling and overlay painting run on every call, for new and recycled cells alike, so a
        // recycled cell never keeps the previous photo's image or selection state.
        fillImageOutgoingView(mChatMessage, childViewHolder, position);
        updateImageOutgoingView(mChatMessage, childViewHolder, position);

        return row;
    }

    private void updateImageOutgoingView(GalleryFoldersFragment.PhotoEntry mChatMessage, ThumbnailViewHolder childViewHolder, int position) {
        // A position past the end of the flag array means the photo list grew after the array was
        // built; the array is then reallocated at the new size with every flag false, and this
        // cell's overlay is left unpainted. For example, flags for 10 photos with the list now at
        // 12 and position 11 give a new boolean[12].
        if (thumbnailsselection.length > position) {
            if (thumbnailsselection[position]) {
                // parseColor reads #AARRGGBB, so the selected overlay is white at alpha 0x88 and
                // the unselected one has alpha 0, which is fully transparent.
                childViewHolder.selectedBackground.setBackgroundColor(Color.parseColor("#88FFFFFF"));
                childViewHolder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                childViewHolder.selectedBackground.setBackgroundColor(Color.parseColor("#001976D1"));
                childViewHolder.selectedIcon.setVisibility(View.GONE);
            }

            childViewHolder.thumbnail.invalidate();
            childViewHolder.selectedBackground.invalidate();
        } else {
            thumbnailsselection = new boolean[getCount()];
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GalleryFoldersFragment.PhotoEntry mChatMessage = photos.get(position);
        return getViewImageOutgoing(position, convertView, parent, mChatMessage);
    }

    /**
     * Sets one flag without repainting; the change shows once getView or updateItem next paints
     * that cell, and a position outside the array throws.
     */
    public void initTumb(boolean b, int position) {
        thumbnailsselection[position] = b;
    }

    /**
     * Searches from the end, so the last photo with a matching path is the one replaced; returns
     * its index, or -1 when photo is null or no path matches.
     */
    public int updateItem(GalleryFoldersFragment.PhotoEntry photo) {
        if (photo != null) {
            // Locks on the photo list itself, so other code that synchronizes on the same list
            // cannot change it during the search and replacement.
            synchronized (photos) {
                for (int i = photos.size() - 1; i >= 0; i--) {
                    if (photos.get(i).path.equals(photo.path)) {
                        photos.set(i, photo);

                        try {
                            // The grid has children only for visible cells, so the child index is
                            // the adapter position minus the first visible position; for example,
                            // first visible 20 and i 23 give child 3. A cell that is off screen
                            // gives null and is painted later by getView.
                            View view = mTumbGrid.getChildAt(i - mTumbGrid.getFirstVisiblePosition());
                            if (view != null) {
                                ThumbnailViewHolder holder = (ThumbnailViewHolder) view.getTag();
                                updateImageOutgoingView(photo, holder, i);
                            }
                        } catch (Exception e) {
                            // Any failure during the direct repaint, such as a tag that is not a
                            // ThumbnailViewHolder, falls back to refreshing the whole grid.
                            notifyDataSetChanged();
                        }
                        return i;
                    }
                }
            }
        }
        return -1;
    }
}
