/*
 * Shows downloadable stickers attached to messages. The sticker path comes from the settings'
 * sticker callback for the message info. If the settings report the sticker as not yet downloaded
 * and its file is absent, a download is requested with the message id. Otherwise the image comes
 * from the memory cache or from a background decode of the file. Both load methods first size the
 * view to the placeholder resource, then, once the file exists, to the file's pixel height.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.audio.StickerManager;
import com.zalrebex.zangi.core.util.ImageUtils;

import java.io.File;

public class RemoteStickerLoader extends ImageLoader {

	public RemoteStickerLoader(Context context) {
		super(context, true, false);
		setFadeInEnabled(true);
	}

	public int readFileHeight(File imgName) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode reads the height without allocating pixels.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgName.getPath(), o);
		return o.outHeight;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// data is the image path string that the load methods hand to the worker task. A null file
		// yields no bitmap.
		File imgName = getSettings().getStickerFile(data.toString(), context);
		if (imgName == null) {
			return null;
		}
		return BitmapFactory.decodeFile(imgName.getAbsolutePath());
	}

	@Override
	public void loadImageWithProgress(final ProgressBar progressBar, Object data, ImageView imageView, int resource) {
		if (data == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			} else {
				imageView.setImageResource(resource);
			}
		} else {
			progressBar.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			// The placeholder's height is applied first so the row has a size before the sticker
			// is available.
			lp.height = getResourceHeight(resource);
			imageView.setImageResource(resource);
			ZangiMessage message = (ZangiMessage)data;
			String openId = message.getMsgInfo();

			StickerManager.StickerPath stickerPath = getSettings().getStickerCallback(openId);
			// The same path, getImagePath(true), serves as the file lookup, the download target,
			// the cache key and the task input, so cached and decoded bitmaps line up.
			File imgName = getSettings().getStickerFile(stickerPath.getImagePath(true), context);

			// When the settings report the sticker as downloaded, neither branch runs, and the
			// placeholder and the visible progress bar remain.
			if(!getSettings().isStickerDownloaded(stickerPath.getImagePath(true))) {
				// Missing stickers are downloaded, present ones are shown
				if (!imgName.exists()) {
					// The download source is the sticker's name2 plus this screen's density
					// folder. This branch leaves the progress bar visible.
					getSettings().downloadStickers(stickerPath.getName2() + ImageUtils.getDensityFolder(context),stickerPath.getImagePath(true), message.getMsgId());
				} else {
					Bitmap bitmap = null;

					if (memoryCache != null) {
						bitmap = memoryCache.get(stickerPath.getImagePath(true));
					}

					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else if (cancelPotentialWork(stickerPath.getImagePath(true), imageView, resource)) {

						final BitmapWorkerTask task = new BitmapWorkerTask(imageView, resource);
						final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
						imageView.setImageDrawable(asyncDrawable);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stickerPath.getImagePath(true));
					}
					// The progress bar is hidden as soon as the file exists, even if the task is
					// still decoding.
					progressBar.setVisibility(View.GONE);
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					// The view height becomes the file's pixel height.
					params.height = readFileHeight(imgName);
				}
			}
		}
	}

	@Override
	public void loadImage(Object data, ImageView imageView, int resource) {
		if (data == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			} else {
				imageView.setImageResource(resource);
			}
		} else {
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.height = getResourceHeight(resource);
			imageView.setImageResource(resource);

			ZangiMessage message = (ZangiMessage)data;
			String openId = message.getMsgInfo();
			StickerManager.StickerPath stickerPath = getSettings().getStickerCallback(openId);

			File imgName = getSettings().getStickerFile(stickerPath.getImagePath(true), context);
			if(!getSettings().isStickerDownloaded(stickerPath.getImagePath(true))) {
				if (!imgName.exists()) {
					getSettings().downloadStickers(stickerPath.getName2() + ImageUtils.getDensityFolder(context),stickerPath.getImagePath(true), message.getMsgId());
				} else {
					Bitmap bitmap = null;
					if (memoryCache != null) {
						bitmap = memoryCache.get(stickerPath.getImagePath(true));
					}
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else if (cancelPotentialWork(stickerPath.getImagePath(true), imageView, resource)) {
						final BitmapWorkerTask task = new BitmapWorkerTask(imageView, resource);
						final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
						imageView.setImageDrawable(asyncDrawable);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, stickerPath.getImagePath(true));
					}
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.height = readFileHeight(imgName);
				}
			}
		}
	}

	/**
	 * Returns the pixel height of a drawable resource, read by a bounds-only decode.
	 */
	public int getResourceHeight(int id) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), id, o);
		return o.outHeight;
	}
}
