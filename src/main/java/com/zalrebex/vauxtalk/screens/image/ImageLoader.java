package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalrebex.zangi.ServiceEngine;
import com.zalrebex.zangi.core.service.StickerService;

import java.io.FileDescriptor;
import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into image views off the UI thread: a subclass decodes (processBitmap), the
 * loader keeps the results in the shared memory cache, cancels the work of a recycled view whose
 * data changed, shows the placeholder resource when nothing could be decoded and can fade the
 * image in.
 */
public abstract class ImageLoader {
	private static final int FADE_IN_TIME = 200;
	private static BitmapMemoryCache sharedCache;

	protected Context context;
	protected Resources resources;
	protected Bitmap loadingBitmap;
	protected BitmapMemoryCache memoryCache;
	protected int imageSize;
	private boolean fadeInEnabled;
	private boolean paused;
	private final Object pauseLock = new Object();

	public ImageLoader(Context context, boolean useMemoryCache) {
		this(context, useMemoryCache, false);
	}

	public ImageLoader(Context context, boolean useMemoryCache, boolean fadeIn) {
		this.context = context;
		this.resources = context.getResources();
		this.fadeInEnabled = fadeIn;
		if (useMemoryCache) {
			if (sharedCache == null) {
				initMemoryCache(null, 0.05f);
			}
			memoryCache = sharedCache;
		}
	}

	/** A cached loader of images of the given size in pixels. */
	public ImageLoader(Context context, int imageSize) {
		this(context, true, false);
		this.imageSize = imageSize;
	}

	/**
	 * Sizes the shared cache to the given part of the process's memory the first time; the cache
	 * lives as long as the process, so it outlives the screen whose fragment manager is passed.
	 */
	public static synchronized void initMemoryCache(FragmentManager fragmentManager, float memoryPart) {
		if (sharedCache == null) {
			sharedCache = new BitmapMemoryCache((int) (Runtime.getRuntime().maxMemory() / 1024 * memoryPart));
		}
	}

	public static BitmapMemoryCache getMemoryCache() {
		return sharedCache;
	}

	protected abstract Bitmap processBitmap(Object data);

	protected StickerService getSettings() {
		return ServiceEngine.getInstance().getStickerService();
	}

	public void setFadeInEnabled(boolean fadeIn) {
		fadeInEnabled = fadeIn;
	}

	/** While paused (a list being flung) the workers wait before decoding. */
	public void setPaused(boolean pause) {
		synchronized (pauseLock) {
			paused = pause;
			if (!pause) {
				pauseLock.notifyAll();
			}
		}
	}

	protected String getCacheKey(Object data) {
		return String.valueOf(data);
	}

	/** With no data the placeholder resource is shown. */
	public void loadImage(Object data, ImageView imageView, int resource) {
		if (data == null) {
			if (loadingBitmap != null) {
				imageView.setImageBitmap(loadingBitmap);
			} else if (resource != 0) {
				imageView.setImageResource(resource);
			}
			return;
		}
		Bitmap bitmap = memoryCache == null ? null : memoryCache.get(getCacheKey(data));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialWork(data, imageView, resource)) {
			BitmapWorkerTask task = new BitmapWorkerTask(imageView, resource);
			imageView.setImageDrawable(new AsyncDrawable(resources, loadingBitmap, task));
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
		}
	}

	public void loadImageWithProgress(ProgressBar progressBar, Object data, ImageView imageView, int resource) {
		progressBar.setVisibility(View.GONE);
		loadImage(data, imageView, resource);
	}

	/**
	 * Cancels the work bound to the view when it loads other data; false when the view already
	 * loads this data.
	 */
	public boolean cancelPotentialWork(Object data, ImageView imageView, int resource) {
		BitmapWorkerTask task = getWorkerTask(imageView);
		if (task != null) {
			if (task.data != null && task.data.equals(data)) {
				return false;
			}
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getWorkerTask(ImageView imageView) {
		Drawable drawable = imageView == null ? null : imageView.getDrawable();
		return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).getTask() : null;
	}

	/** Decodes a bitmap scaled down by a power of two to about the requested size. */
	public static Bitmap decodeSampledBitmapFromFileDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (fadeInEnabled) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[]{new ColorDrawable(0),
					new BitmapDrawable(resources, bitmap)});
			imageView.setImageDrawable(td);
			td.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	public class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private final WeakReference<ImageView> viewRef;
		private final int resource;
		private Object data;

		public BitmapWorkerTask(ImageView imageView, int resource) {
			this.viewRef = new WeakReference<>(imageView);
			this.resource = resource;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			data = params[0];
			synchronized (pauseLock) {
				while (paused && !isCancelled()) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			Bitmap bitmap = isCancelled() ? null : processBitmap(data);
			if (bitmap != null && memoryCache != null) {
				memoryCache.put(getCacheKey(data), bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = viewRef.get();
			if (isCancelled() || imageView == null || getWorkerTask(imageView) != this) {
				return;
			}
			if (bitmap != null) {
				setImageBitmap(imageView, bitmap);
			} else if (resource != 0) {
				imageView.setImageResource(resource);
			}
		}
	}

	/** Stands in the view while its bitmap loads and ties the view to its worker. */
	public static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> taskRef;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskRef = new WeakReference<>(task);
		}

		public BitmapWorkerTask getTask() {
			return taskRef.get();
		}
	}
}
