/*
 * Supplies one row per photo album to a list view, each showing the album's cover thumbnail, its
 * name and how many photos it holds. The constructor keeps the caller's album list by reference
 * and creates one GalleryThumbLoader that all rows share for cover images. getView reuses recycled
 * rows through the AlbumViewHolder stored in each row's tag, so inflation and view lookups happen
 * only when there is no row to recycle.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.image.GalleryThumbLoader;
import com.zalrebex.vauxtalk.screens.sms.gallery.GalleryFoldersFragment;

import java.util.ArrayList;

public class GalleryFoldersAdapter extends BaseAdapter {

    /**
     * Caches the three child views of an inflated row so that recycled rows skip findViewById.
     */
    static class AlbumViewHolder {
        ImageView thumbnail;
        TextView albumName;
        TextView albumCount;
    }

    private Context mContext;
    private ArrayList<GalleryFoldersFragment.AlbumEntry> albumsSorted = null;
    private GalleryThumbLoader albumsThumbnailsLoader;

    public GalleryFoldersAdapter(Context c, GalleryFoldersFragment.AlbumEntry albumEntryAll, ArrayList<GalleryFoldersFragment.AlbumEntry> albumsSorted) {
        mContext = c;
        this.albumsSorted = albumsSorted;
        this.albumsThumbnailsLoader = new GalleryThumbLoader(mContext);
    }

    /**
     * Reports empty when no list was given or the list has no entries; getCount, by contrast,
     * calls size() directly and needs a non-null list.
     */
    public boolean isEmpty() {
        return albumsSorted == null || albumsSorted.isEmpty();
    }

    public int getCount() {
        return albumsSorted.size();
    }

    public Object getItem(int i) {
        return null;
    }

    /**
     * The position doubles as the row id.
     */
    public long getItemId(int i) {
        return i;
    }

    public boolean hasStableIds() {
        return true;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    public boolean isEnabled(int i) {
        return true;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        View rowView = view;
        AlbumViewHolder holder;

        // A null view means there is nothing to recycle; inflating with attachToRoot false applies
        // the parent's layout params but leaves adding the row to the list itself.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.photo_picker_album_layout, viewGroup, false);

            holder = new AlbumViewHolder();

            holder.thumbnail = (ImageView) rowView.findViewById(R.id.media_photo_image);
            holder.albumName = (TextView) rowView.findViewById(R.id.album_name);
            holder.albumCount = (TextView) rowView.findViewById(R.id.album_count);

            rowView.setTag(holder);
        } else {
            holder = (AlbumViewHolder) rowView.getTag();
        }

        GalleryFoldersFragment.AlbumEntry albumEntry = albumsSorted.get(i);

        // The loader is used only when the cover has a path; otherwise the default thumbnail is
        // set at once, which also clears any image left over from the recycled row's previous
        // album.
        if (albumEntry.coverPhoto != null && albumEntry.coverPhoto.path != null) {
            albumsThumbnailsLoader.loadImage(albumEntry.coverPhoto, holder.thumbnail, R.drawable.def_imade_tumb);
        } else {
            holder.thumbnail.setImageResource(R.drawable.def_imade_tumb);
        }

        holder.albumName.setText(albumEntry.name);
        // Concatenating with "" turns the int count into text; passing the int on its own would
        // make setText treat it as a string resource id.
        holder.albumCount.setText("" + albumEntry.photos.size());

        return rowView;
    }
}
