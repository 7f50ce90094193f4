/*
 * Shows a grid of video thumbnails for the video entries put in the activity arguments and opens
 * the tapped video for preview. A tap writes the preview state and the tapped entry into the
 * shared activity arguments, then restarts the gallery activity with CLEAR_TOP; the preview screen
 * reads the entry under the same key.
 */
package com.zalrebex.vauxtalk.screens.sms.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.ZangiApplication;

import java.util.ArrayList;

public class VideoThumbnailsFragment extends ZangiBaseFragment {

    private static final String className = VideoThumbnailsFragment.class.getCanonicalName();
    private GridView thumbnailGrid;
    private VideoFilesThumbnailsAdapter thumbnailAdapter;
    private ArrayList<VideoFilesFoldersFragment.VideoEntry> videoEntries;
    
    public VideoThumbnailsFragment() {
        setCurrentScreen(ScreenType.VIDEO_THUMBNAIL_GALLERRY_FRAGMENT);
        setJid(className);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        rootView = inflater.inflate(R.layout.video_albums_layout, null);
        thumbnailGrid = (GridView) rootView.findViewById(R.id.video_items_tumbnails_grid);
        // Entries of the chosen folder; grid position i is videoEntries.get(i).
        videoEntries = getActivityArgs2().getParcelableArrayList("com.zalrebex.vauxtalk.ZANGI_GALLERY_VIDEO_OBJECT");
        thumbnailAdapter = new VideoFilesThumbnailsAdapter(ZangiApplication.getContext(), videoEntries, getActivity(), thumbnailGrid);
        thumbnailGrid.setAdapter(thumbnailAdapter);
        thumbnailGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ZangiImagesGalleryFragmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // State and entry must both be written before startActivity, because the preview
                // reads the entry under this key.
                getActivityArgs2().putInt("com.zalrebex.vauxtalk.ZANGI_GALLERY_STATE", ZangiImagesGalleryFragmentActivity.VIDEO_PREVIEW);
                getActivityArgs2().putParcelable("com.zalrebex.vauxtalk.ZANGI_GALLERY_VIDEO_OBJECT_PATH", videoEntries.get(position));
                getActivity().startActivity(intent);
            }
        });
        return rootView;
    }
}
