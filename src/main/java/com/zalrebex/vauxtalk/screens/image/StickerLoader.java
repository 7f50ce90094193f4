/*
 * Shows stickers whose thumbnails are PNG files named after the message info. Both load methods
 * size the view to the placeholder resource first. If the settings report the sticker as not
 * downloaded and the thumbnail file is missing, a download is requested into the
 * stickerFolder-plus-density folder. Otherwise the thumbnail is shown from the memory cache or a
 * background decode, and the view height is set to the file's pixel height.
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
import com.zalrebex.zangi.core.util.ImageUtils;

import java.io.File;

public class StickerLoader extends ImageLoader {
	/**
	 * Folder name prefix for sticker downloads; the screen density folder is appended to it.
	 */
	private final String stickerFolder = "missdefaultstickers";

	public StickerLoader(Context context) {
		super(context, true);
	}

	public int readImageHeight(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		return o.outHeight;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// The worker task receives the message info without an extension, so ".png" is appended
		// here. For example, info "abc" reads the thumbnail "abc.png".
		File file = getSettings().getStickerThumbnail((data.toString()) + ".png", context);
		if (file == null) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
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
			// The placeholder height is applied first so the view has a size before the thumbnail
			// is ready.
			lp.height = getResourceHeight(resource);
			imageView.setImageResource(resource);
			ZangiMessage message = (ZangiMessage)data;
			String openId = message.getMsgInfo();
			File file = getSettings().getStickerThumbnail(message.getMsgInfo() + ".png", context);
			// When the settings report the sticker as downloaded, nothing further happens and the
			// placeholder stays.
			if (!getSettings().isStickerDownloaded(message.getMsgInfo() + ".png")) {
				// Missing stickers are downloaded, present ones are shown
				if (!file.exists()) {
					// The download is requested under the same "<info>.png" name that the
					// thumbnail lookup uses, tied to this message's id.
					getSettings().downloadStickers(stickerFolder + ImageUtils.getDensityFolder(context),openId.toString() + ".png", message.getMsgId());
				} else {
					Bitmap bitmap = null;

					if (memoryCache != null) {
						// The cache key and the task input are both the bare message info, which
						// matches what processBitmap receives.
						bitmap = memoryCache.get(openId);
					}

					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else if (cancelPotentialWork(openId, imageView, resource)) {

						final BitmapWorkerTask task = new BitmapWorkerTask(imageView,resource);
						final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
						imageView.setImageDrawable(asyncDrawable);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, openId);
					}
					// The progress bar hides once the file exists, whether or not the decode has
					// finished.
					progressBar.setVisibility(View.GONE);
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.height = readImageHeight(file);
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
			
			File file = getSettings().getStickerThumbnail(message.getMsgInfo() + ".png", context);
			if (!getSettings().isStickerDownloaded(message.getMsgInfo() + ".png")) {
				if (!file.exists()) {
					getSettings().downloadStickers(stickerFolder + ImageUtils.getDensityFolder(context),openId.toString() + ".png", message.getMsgId());
				} else {
					Bitmap bitmap = null;

					if (memoryCache != null) {
						bitmap = memoryCache.get(openId);
					}

					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else if (cancelPotentialWork(openId, imageView, resource)) {

						final BitmapWorkerTask task = new BitmapWorkerTask(imageView,resource);
						final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
						imageView.setImageDrawable(asyncDrawable);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, openId);
					}
					ViewGroup.LayoutParams params = imageView.getLayoutParams();
					params.height = readImageHeight(file);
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
