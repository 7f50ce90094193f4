/*
 * Loads video thumbnails for gallery entries. processBitmap asks MediaStore for the mini-kind
 * thumbnail of the entry's video id. loadImage shows a memory-cached bitmap or starts a background
 * task to fetch it.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.zalrebex.vauxtalk.screens.sms.gallery.VideoFilesFoldersFragment;

public class VideoThumbnailLoader extends ImageLoader {

	public VideoThumbnailLoader(Context context) {
		super(context, true, false);
		setFadeInEnabled(true);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		VideoFilesFoldersFragment.VideoEntry videoEntry = (VideoFilesFoldersFragment.VideoEntry) data;
		// MINI_KIND requests the small thumbnail, and null options use the defaults. The result is
		// null when the store cannot supply a thumbnail.
		return MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), videoEntry.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
	}

	@Override
	public void loadImage(Object data, ImageView imageView, int size) {
		System.currentTimeMillis();
		if (data == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			} else {
				imageView.setImageResource(size);
			}
		} else {
			Bitmap bitmap = null;

			if (memoryCache != null) {
				// The cache key is the entry's string form, so cache hits depend on VideoEntry's
				// toString.
				bitmap = memoryCache.get(String.valueOf(data));
			}

			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (cancelPotentialWork(data, imageView, size)) {
				final BitmapWorkerTask task = new BitmapWorkerTask(imageView,size);
				final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
				imageView.setImageDrawable(asyncDrawable);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
			}
		}
	}
}
