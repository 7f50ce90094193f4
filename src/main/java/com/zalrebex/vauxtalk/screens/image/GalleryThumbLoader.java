/*
 * Makes square gallery thumbnails. Each photo is decoded from its file at a reduced power-of-two
 * sample, then centre-cropped to the thumbnail size. Results go to the shared cache and fade in.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.zalrebex.vauxtalk.screens.sms.gallery.GalleryFoldersFragment;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Square thumbnails of gallery photos, decoded from the photo file, with fade-in.
 */
public class GalleryThumbLoader extends ImageLoader {
	private static final int THUMB_SIZE_DP = 100;

	public GalleryThumbLoader(Context context) {
		super(context, true, true);
	}

	@Override
	protected String getCacheKey(Object data) {
		return "gallery:" + ((GalleryFoldersFragment.PhotoEntry) data).path;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		String path = ((GalleryFoldersFragment.PhotoEntry) data).path;
		// The thumbnail size is 100 dp in pixels; e.g. a density of 2.0 gives 200.
		int size = (int) (THUMB_SIZE_DP * resources.getDisplayMetrics().density);
		try (FileInputStream in = new FileInputStream(path)) {
			Bitmap bitmap = decodeSampledBitmapFromFileDescriptor(in.getFD(), size, size);
			return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, size, size);
		} catch (IOException e) {
			// An unreadable file yields null, so the placeholder shows.
			return null;
		}
	}
}
