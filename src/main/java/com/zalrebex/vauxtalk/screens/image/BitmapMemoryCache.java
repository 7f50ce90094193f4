/*
 * Wraps an LruCache of bitmaps whose capacity is counted in kilobytes and which evicts the least
 * recently used entry when full; null keys and null bitmaps are ignored.
 */
package com.zalrebex.vauxtalk.screens.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * The in-memory bitmap cache the image loaders share, bounded by the bitmaps' byte size.
 */
public class BitmapMemoryCache {
	private final LruCache<String, Bitmap> cache;

	public BitmapMemoryCache(int maxKilobytes) {
		// The limit is at least one kilobyte, so a zero or negative limit still gives a working
		// cache.
		cache = new LruCache<String, Bitmap>(Math.max(1, maxKilobytes)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Each bitmap counts as at least one kilobyte: 2,048 bytes count as 2, and 500
				// bytes count as 1.
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	public Bitmap get(String key) {
		return key == null ? null : cache.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	public void remove(String key) {
		if (key != null) {
			cache.remove(key);
		}
	}

	public void clearCache() {
		cache.evictAll();
	}
}
