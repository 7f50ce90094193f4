/*
 * Lists video albums; each row shows a cover thumbnail, the album name and how many videos the
 * album holds. Rows are read from the albumsSorted list passed in, held by reference. getView
 * reuses a holder per row and either asks VideoThumbnailLoader for the cover video's thumbnail or
 * shows a default drawable.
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
import com.zalrebex.vauxtalk.screens.image.VideoThumbnailLoader;
import com.zalrebex.vauxtalk.screens.sms.gallery.VideoFilesFoldersFragment;

import java.util.ArrayList;

public class VideoFilesFoldersAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * isEmpty treats null as empty.
     */
    private ArrayList<VideoFilesFoldersFragment.AlbumEntry> albumsSorted = null;
    private VideoThumbnailLoader albumsThumbnailsLoader;

    public VideoFilesFoldersAdapter(Context context, VideoFilesFoldersFragment.AlbumEntry selfAlbum, ArrayList<VideoFilesFoldersFragment.AlbumEntry> albumsSorted) {
        mContext = context;
        this.albumsSorted = albumsSorted;
        albumsThumbnailsLoader = new VideoThumbnailLoader(mContext);
    }

    static class AlbumViewHolder {

        ImageView thumbnail;
        TextView name;
        TextView count;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    @Override
    public int getCount() {
        return albumsSorted.size();
    }

    @Override
    public Object getItem(int i) {
        // Every position returns null, so callers must read AlbumEntry objects from their own
        // list.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the row position itself.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AlbumViewHolder albumViewHolder;

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.photo_picker_album_layout, viewGroup, false);
            albumViewHolder = new AlbumViewHolder();
            albumViewHolder.thumbnail = (ImageView) view.findViewById(R.id.media_photo_image);
            albumViewHolder.name = (TextView) view.findViewById(R.id.album_name);
            albumViewHolder.count = (TextView) view.findViewById(R.id.album_count);
            view.setTag(albumViewHolder);
        } else {
            albumViewHolder = (AlbumViewHolder) view.getTag();
        }
        VideoFilesFoldersFragment.AlbumEntry albumEntry = albumsSorted.get(i);

        // When there is no cover or its path is null, the default image is set directly, which
        // also replaces a cover left on a recycled row.
        if (albumEntry.coverVideo != null && albumEntry.coverVideo.path != null) {
            albumsThumbnailsLoader.loadImage(albumEntry.coverVideo, albumViewHolder.thumbnail, R.drawable.def_imade_tumb);
        } else {
            albumViewHolder.thumbnail.setImageResource(R.drawable.def_imade_tumb);
        }

        albumViewHolder.name.setText(albumEntry.name);
        // Appending "" turns the count into text; TextView.setText(int) would instead treat the
        // number as a string resource id.
        albumViewHolder.count.setText(albumEntry.videos.size() + "");
        return view;

    }

    @Override
    public boolean isEmpty() {
        return albumsSorted == null || albumsSorted.isEmpty();
    }
}
