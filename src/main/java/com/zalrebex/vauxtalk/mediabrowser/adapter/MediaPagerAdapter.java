/*
 * Pager adapter that builds one full-screen page per message file. Image pages load their file
 * through the ImageLoader, which must be set with setImageLoader before any page is created. Video
 * pages get a VideoView showing the thumbnail as background, plus a play button. A single
 * MediaController field is shared: each new video page replaces it, and hideMediaController hides
 * it on page changes. getItemPosition returns POSITION_NONE, so every notifyDataSetChanged
 * rebuilds all pages from the current list.
 */
package com.zalrebex.vauxtalk.mediabrowser.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.sms.TouchImageView;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.util.List;

public class MediaPagerAdapter extends PagerAdapter {
    /**
     * Replaced by each video page's instantiateItem. Play buttons read this field when clicked, so
     * they attach whichever controller was created last.
     */
    MediaController mediaController;
    private Activity activity;
    private List<ZangiMessageFile> items;
    private ImageLoader imageLoader;
    private LayoutInflater inflater;
    /**
     * View of the page built most recently. It is shared across instantiateItem calls.
     */
    View currentView = null;

    /**
     * Hides the shared controller if it is showing. itemIndex is not read.
     */
    public void hideMediaController(int itemIndex) {
        if (mediaController != null && mediaController.isShowing()) {
            mediaController.hide();
        }
    }

    public MediaPagerAdapter(Activity activityMain, List<ZangiMessageFile> items) {
        this.activity = activityMain;
        this.items = items;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Swaps the backing list and notifies, which rebuilds every page.
     */
    public void setItems(List<ZangiMessageFile> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ZangiMessageFile getItem(int position) {
        return  items.get(position);
    }

    /**
     * destroyItem and isViewFromObject both cast the page object to RelativeLayout, so both page
     * layouts need that root type.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (items.get(position).getMsgType() == ZangiMessage.MessageType.IMAGE) {
            currentView = inflater.inflate(R.layout.layout_fullscreen_image, container, false);
            ImageHolder holder = new ImageHolder();
            holder.image = (TouchImageView) currentView.findViewById(R.id.imgDisplay);

            // The drawable id is passed to the loader as the placeholder resource.
            imageLoader.loadImage(items.get(position).getFilePath(), holder.image, R.drawable.deletet_file);
            currentView.setTag(holder);
        } else if (items.get(position).getMsgType() == ZangiMessage.MessageType.VIDEO) {
            currentView = inflater.inflate(R.layout.layout_fullscreen_video, container, false);
            final VideoHolder holder = new VideoHolder();
            holder.videoView = (VideoView) currentView.findViewById(R.id.video_view_id);
            holder.playButton = (Button) currentView.findViewById(R.id.play_button_video_view);
            // A new controller is made per video page and overwrites the shared field.
            mediaController = new MediaController(this.activity);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The thumbnail background covers the VideoView until playback starts.
                // setBackground needs API 16 and later, so the older setBackgroundDrawable call
                // covers earlier versions.
                holder.videoView.setBackground(new BitmapDrawable(items.get(position).getThumbPath()));
            } else {
                holder.videoView.setBackgroundDrawable(new BitmapDrawable(items.get(position).getThumbPath()));
            }
            holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                }
            });

            holder.videoView.setVideoPath(items.get(position).getFilePath());

            // When playback ends it restores the thumbnail, detaches the controller and shows the
            // play button again, so the page returns to its pre-play look.
            holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.videoView.setBackground(new BitmapDrawable(items.get(position).getThumbPath()));
                    } else {
                        holder.videoView.setBackgroundDrawable(new BitmapDrawable(items.get(position).getThumbPath()));
                    }
                    holder.videoView.setMediaController(null);
                    holder.playButton.setVisibility(View.VISIBLE);
                }
            });
            // Clears the background so video frames are not hidden behind it, attaches the current
            // shared controller, hides the button and starts playback.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        holder.videoView.setBackground(null);
                    } else {
                        holder.videoView.setBackgroundDrawable(null);
                    }
                    holder.videoView.setMediaController(mediaController);
                    holder.playButton.setVisibility(View.GONE);
                    holder.videoView.start();
                }
            });

            // A freshly built VideoView is not yet playing, so the play button is shown here.
            if (!holder.videoView.isPlaying()) {
                holder.playButton.setVisibility(View.VISIBLE);
            }

            currentView.setTag(holder);
        }
        ((ViewPager) container).addView(currentView);

        return currentView;
    }

    public class VideoHolder {
        VideoView videoView;
        Button playButton;
    }

    public class ImageHolder {
        TouchImageView image;
    }
}
