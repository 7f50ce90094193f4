/*
 * Serves contact avatars at one square pixel size: it reuses the parent loader's lookup and circle
 * crop, then scales the result.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * The contact avatars of a list, scaled to the list's row size in pixels.
 */
public class AvatarLoader extends ContactAvatarLoader {
	private final int size;

	public AvatarLoader(Context context, int size, int defaultResource) {
		super(context, defaultResource);
		this.size = size;
	}

	public static AvatarLoader newInstance(Context context, int size, int defaultResource) {
		return new AvatarLoader(context, size, defaultResource);
	}

	@Override
	protected String getCacheKey(Object data) {
		// The "@size" suffix keeps avatars of other sizes apart in the shared cache, e.g. contact
		// id 5 at size 48 gives "5@48". Recording it in keys lets clearCache drop it too.
		String key = super.getCacheKey(data) + "@" + size;
		keys.add(key);
		return key;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		Bitmap bitmap = super.processBitmap(data);
		// A size of zero or less leaves the bitmap at its decoded size.
		return bitmap == null || size <= 0 ? bitmap : Bitmap.createScaledBitmap(bitmap, size, size, true);
	}
}
