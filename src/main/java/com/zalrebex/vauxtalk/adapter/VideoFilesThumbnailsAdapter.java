/*
 * Fills a grid with one thumbnail per video entry, each loaded through a VideoThumbnailLoader with
 * a default drawable. getView reuses a single-ImageView holder per cell. The cell count and items
 * come from the videos list passed in, which is held by reference.
 */
package com.zalrebex.vauxtalk.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.image.VideoThumbnailLoader;
import com.zalrebex.vauxtalk.screens.sms.gallery.VideoFilesFoldersFragment;

import java.util.ArrayList;

public class VideoFilesThumbnailsAdapter extends BaseAdapter {

    private Context mContext;
    private GridView mTumbGrid;
    private FragmentActivity mActivity;
    private ArrayList<VideoFilesFoldersFragment.VideoEntry> videos;

    private VideoThumbnailLoader albumsThumbnailsLoader;

    public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoFilesFoldersFragment.VideoEntry> videos, FragmentActivity mActivity, GridView mTumbGrid) {
        this.mContext = context;
        this.mActivity = mActivity;
        this.mTumbGrid = mTumbGrid;
        this.videos = videos;
        albumsThumbnailsLoader = new VideoThumbnailLoader(mContext);
    }

    /**
     * Caches the cell's ImageView in the view tag so findViewById runs only when a cell is first
     * inflated.
     */
    static class VideoViewHolder {
        ImageView thumbnail;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(int i) {
        return videos.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every cell reports id 0.
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        VideoViewHolder videoViewHolder;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.video_file_thumb_item, viewGroup, false);
            videoViewHolder = new VideoViewHolder();
            videoViewHolder.thumbnail = (ImageView) view.findViewById(R.id.video_thumb_image);
            view.setTag(videoViewHolder);
        } else {
            videoViewHolder = (VideoViewHolder) view.getTag();
        }

        // A null entry or null path starts no load, so a recycled cell keeps whatever thumbnail it
        // last showed.
        if (videos.get(i) != null && videos.get(i).path != null) {
            albumsThumbnailsLoader.loadImage(videos.get(i), videoViewHolder.thumbnail, R.drawable.def_imade_tumb);
        }

        return view;
    }
}
