/*
 * Loads message file thumbnails into image views. Each ZangiMessageFile is asked for its thumbnail
 * on a background task, and bitmaps already in memory are reused, keyed by the file's string form.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.sms.ZangiMessageFile;

public class FileThumbnailLoader extends ImageLoader {

	public FileThumbnailLoader(Context context) {
		super(context, true, false);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		ZangiMessageFile mediaFile = (ZangiMessageFile)data;
		if (mediaFile == null) {
			return null;
		}
		return mediaFile.getThumbnail(context);
	}

	@Override
	public void loadImage(Object data, ImageView imageView, int size) {
		// Null data shows the loading bitmap if there is one; otherwise the int argument is used
		// as a drawable resource id.
		if (data == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			} else {
				imageView.setImageResource(size);
			}
		} else {
			Bitmap bitmap = null;

			if (memoryCache != null) {
				bitmap = memoryCache.get(String.valueOf(data));
			}

			// A cached bitmap is shown at once. Otherwise a worker task starts only if
			// cancelPotentialWork allows it, and the view shows an AsyncDrawable tied to that task
			// while it runs on the shared thread pool.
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
