/*
 * Pages through a list of message files in a ViewPager, showing each image in a zoomable view and
 * each video as a thumbnail with a play button, all videos sharing one MediaPlayer. Tapping play
 * records that page's surface and container under its position, builds a fresh player and
 * controller, and registers the adapter as the surface callback. surfaceCreated then attaches the
 * display and starts async preparation, and onPrepared shows the controller, sizes the surface to
 * the video and starts playback. The adapter is also the controller's player, so its control
 * methods route to the one current player; release frees that player and detaches the activity.
 */
package com.zalrebex.vauxtalk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.vauxtalk.extended.VideoControllerView;
import com.zalrebex.vauxtalk.screens.image.ImageLoader;
import com.zalrebex.vauxtalk.screens.sms.TouchImageView;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class PlayerPagerAdapter extends PagerAdapter implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback, VideoControllerView.MediaPlayerControl{

	private static final String logTag = PlayerPagerAdapter.class.getCanonicalName();
	/**
	 * Backing list; getCount reads its size, so it must not be null, and setFiles replaces it and
	 * triggers a refresh.
	 */
	private List<ZangiMessageFile> files;
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Shared by every video page; a new play tap releases the previous player before creating
	 * another, so only one exists at a time.
	 */
	private MediaPlayer videoPlayer;
	private VideoControllerView controller;
	private ImageLoader imageLoader;
	private final ViewPager pager;

	private ImageView thumbnailView;
	/**
	 * Play button of the page whose video was last started; onPrepared hides it once playback can
	 * begin.
	 */
	private Button playButton;

	/**
	 * Keyed by pager position and filled only when a page's play button is tapped; the getCurrent
	 * helpers look up pager.getCurrentItem() here and get null for a page not yet played.
	 */
	private HashMap<Integer, FrameLayout> frameLayouts;
	private HashMap<Integer, SurfaceView> surfaceViews;
	String spacer = " ";
	/**
	 * Message id waiting for a status change; a single space means none is pending, and
	 * getItemPosition resets it to that after a match.
	 */
	String pendingMsgId = " ";

	public PlayerPagerAdapter(Activity activity, List<ZangiMessageFile> files, ViewPager pager){
	        this.files = files;
	        this.activity = activity;
	        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        frameLayouts= new HashMap<>();
        surfaceViews = new HashMap<>();
        this.pager = pager;
	}

	/**
	 * Looks up the system dimen status_bar_height by name in the application resources; if the
	 * platform has no such resource the id is 0 and the height is taken as 0.
	 */
	private static int getStatusBarHeight(Activity activity) {
		int result = 0;
		Resources resources = ZangiMainApplication.getContext().getResources();
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
		    result = resources.getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	/**
	 * Returns {width, height} of the default display with the status bar removed from the height,
	 * e.g. 1080x1920 with a 72 px bar gives {1080, 1848}.
	 */
	private int[] getScreenSize() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int[] size = new int[2];
        Point point = new Point();
        display.getSize(point);
        size[0] = point.x;
        size[1] = point.y - getStatusBarHeight(activity);
		return size;
	}

    private FrameLayout getCurrentFrameLayout() {
        return frameLayouts.get(pager.getCurrentItem());
    }

    private SurfaceView getCurrentSurfaceView() {
        return surfaceViews.get(pager.getCurrentItem());
    }

	/**
	 * Frees the shared player and the per-position maps, drops the activity reference and strips
	 * every page from the pager.
	 */
	public void release() {
		if (videoPlayer != null) {
			videoPlayer.release();
			videoPlayer = null;
		}
		frameLayouts.clear();
		surfaceViews.clear();
		activity = null;
		pager.clearDisappearingChildren();
		pager.removeAllViews();
	}
	
	/**
	 * Tapping the video surface shows the controller; the play tap creates the controller just
	 * before attaching this listener.
	 */
	public void attachClickListener(SurfaceView surfaceView) {
		surfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				controller.show();
			}
		});
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setFiles(List<ZangiMessageFile> files) {
		this.files = files;
		this.notifyDataSetChanged();
	}
		
	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	/**
	 * Treats the page's first child as its image view, clears its drawable's callback so the
	 * drawable no longer refers back to the view, then removes the image and the page itself.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Logger.d(logTag, "!!!!!destroyItem position="+position);
		Logger.d(logTag, "Runtime.getRuntime().freeMemory()="+Runtime.getRuntime().freeMemory());
		ViewGroup view = (ViewGroup) object;
		ImageView imageView = (ImageView)view.getChildAt(0);
		if (imageView != null) {
			imageView.getDrawable();
			imageView.destroyDrawingCache();
			imageView.getDrawable().setCallback(null);
		}
		pager.clearDisappearingChildren();
		view.destroyDrawingCache();
		if (imageView != null) {
			view.removeView(imageView);
		}
		container.removeView((View) object);
		
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCount() {
		return files.size();
	}
	
	/**
	 * Requires videoPlayer to exist; before the first play tap or after release this throws
	 * NullPointerException, and the same holds for getDuration, seekTo and start.
	 */
	@Override
	public int getCurrentPosition() {
		return videoPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return videoPlayer.getDuration();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// The object argument is not consulted: if any file's id equals pendingMsgId, that file is
		// marked delivered, the id is reset, and this call returns POSITION_NONE so the pager
		// rebuilds the page; later calls find no match and return POSITION_UNCHANGED.
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).getMsgId().equals(pendingMsgId)) {
				files.get(i).setStatus(ZangiMessage.STATUS_USER_DELIVERED);
				pendingMsgId = " ";
				return POSITION_NONE;
			}
		}
		return POSITION_UNCHANGED;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		View rootView = null;
		final ZangiMessageFile file = files.get(position);
		if (file.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_IMAGE) {
			rootView = inflater.inflate(R.layout.image_zoom_layout, null);
			TouchImageView imageView = (TouchImageView) rootView.findViewById(R.id.imageView);
			// An incoming file with a negative status shows its thumbnail; every other image shows
			// the full file.
			if (file.isIncoming() && file.getMsgStatus() < 0) {
				Logger.d(logTag, "OPENED THUMBNAIL");
				imageLoader.loadImage(file.getThumbPath(), imageView, R.drawable.deletet_file);
			} else {
				Logger.d(logTag, "OPENED FULL IMAGE");
				imageLoader.loadImage(file.getFilePath(), imageView, R.drawable.deletet_file);
			}
			// Building an image page resets a video that is playing, since the player is shared
			// across pages.
			if (isPlaying()) {
				videoPlayer.reset();
			}
			((ViewPager) container).addView(rootView, 0);
		} else if (file.getMsgTypeOrdinal() == ZangiMessage.MESSAGE_TYPE_VIDEO) {
			final View videoRootView = inflater.inflate(R.layout.activity_video_player, null);
			videoRootView.findViewById(R.id.video_container);
			final ImageView thumbnailView = (ImageView)videoRootView.findViewById(R.id.thumbnail_image);;
			final Button playButton = (Button)videoRootView.findViewById(R.id.play_button);
            // The preview is loaded from the thumbnail path whatever the file's status.
            if (file.isIncoming() && file.getMsgStatus() < 0) {
                imageLoader.loadImage(file.getThumbPath(), thumbnailView, R.drawable.deletet_file);
            } else {
                imageLoader.loadImage(file.getThumbPath(), thumbnailView, R.drawable.deletet_file);
            }
			playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
                    // For an incoming file with a negative status the tap does nothing, so such a
                    // video cannot be played.
                    if (file.isIncoming() && file.getMsgStatus() < 0) {
                    } else {
						SurfaceView videoSurface = (SurfaceView) videoRootView.findViewById(R.id.videoSurface);
						FrameLayout videoSurfaceContainer = (FrameLayout) videoRootView.findViewById(R.id.videoSurfaceContainer);

						// Stored under this page's position; getCurrentSurfaceView reads it back
						// through the pager's current item, so it finds this surface only when the
						// tapped page is the current one.
						surfaceViews.put(position, videoSurface);
						frameLayouts.put(position, videoSurfaceContainer);

						SurfaceHolder videoHolder = getCurrentSurfaceView().getHolder();

						// A new controller per tap, anchored to the current page's container;
						// onPrepared anchors it again and gives it this adapter as its player.
						controller = new VideoControllerView(activity);
						controller.setAnchorView(getCurrentFrameLayout());

						// Making the surface visible leads to surfaceCreated on the main thread
						// after this handler returns, so the player assigned below is in place
						// when preparation starts.
						getCurrentSurfaceView().setVisibility(View.VISIBLE);
						thumbnailView.setVisibility(View.GONE);
						PlayerPagerAdapter.this.playButton = playButton;
						videoHolder.addCallback(PlayerPagerAdapter.this);
						if (videoPlayer != null) {
							videoPlayer.release();
						}
						videoPlayer = new MediaPlayer();
						// Setup failures are only printed and the new player is kept; prepareAsync
						// in surfaceCreated then fails and is logged there.
						try {
							videoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							videoPlayer.setDataSource(file.getFilePath());
							videoPlayer.setOnPreparedListener(PlayerPagerAdapter.this);
							videoPlayer.setOnCompletionListener(PlayerPagerAdapter.this);
							videoPlayer.setOnErrorListener(PlayerPagerAdapter.this);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						attachClickListener(getCurrentSurfaceView());
					}
				}
			});
			((ViewPager) container).addView(videoRootView);
			rootView = videoRootView;
		}
		return rootView;
	}

	@Override
	public boolean isPlaying() {
		// Null-safe, unlike the other control methods.
		return (videoPlayer != null && videoPlayer.isPlaying());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}
    @Override
    public void notifyDataSetChanged() {

        // Resizes the current page's video surface before the normal refresh; with no played page
        // or no player only the refresh runs.
        SurfaceView currentSurface = getCurrentSurfaceView();
        if (currentSurface != null && videoPlayer != null) {

            int mVideoWidth = currentSurface.getWidth();
            int mVideoHeight = currentSurface.getHeight();
            float mVideoWidthF = videoPlayer.getVideoWidth();
            float mVideoHeightF = videoPlayer.getVideoHeight();
            float wr = mVideoWidth / mVideoWidthF;
            float hr = mVideoHeight / mVideoHeightF;

            float k = mVideoWidthF / mVideoHeightF;

            ViewGroup.LayoutParams lp = currentSurface.getLayoutParams();

            int[] screenSize = getScreenSize();
            int screenWidth = screenSize[0];
            int screenHeight = screenSize[1];
            double rate;
            // scale to fit the screen: the smaller of the two ratios
            rate = screenWidth / mVideoWidthF >= screenHeight / mVideoHeightF ? screenHeight / mVideoHeightF : screenWidth / mVideoWidthF;

            if (wr > hr) {
                lp.width = (int) (mVideoWidthF * rate);
                lp.height = (int) ((mVideoHeightF * rate));
            } else {
                lp.width = (int) (mVideoWidthF * rate);
                lp.height = (int) ((mVideoHeightF * rate));
            }

        }
        // The base call makes the pager ask getItemPosition for each page.
        super.notifyDataSetChanged();
    }

	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer go on to call onCompletion, which does nothing here.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Runs after prepareAsync from surfaceCreated: the controller gets this adapter as its
		// player, the play button is hidden, the surface is sized now that the video dimensions
		// are known, and playback starts.
		controller.setMediaPlayer(this);
		playButton.setVisibility(View.GONE);
        controller.setAnchorView(getCurrentFrameLayout());
		controller.show();
        notifyDataSetChanged();
		start();
	}

	@Override
	public void pause() {
		if (videoPlayer != null) {
			videoPlayer.pause();
		}
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void seekTo(int i) {
		videoPlayer.seekTo(i);
	}

	@Override
	public void start() {
		videoPlayer.start();
		// Refreshes the controller's play/pause state after starting.
		controller.updatePausePlay();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The display is attached before prepareAsync; any failure, including a missing player, is
		// logged and playback never starts.
		try {
			videoPlayer.setDisplay(holder);
			videoPlayer.prepareAsync();
		} catch (Throwable e) {
			Logger.error(logTag, "Can't play video!!!!!");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void toggleFullScreen() {
	}
}
