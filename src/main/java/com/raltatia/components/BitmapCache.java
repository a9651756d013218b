package com.raltatia.components;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * In-memory LRU of bitmaps keyed by image path. Capacity is a quarter of the max heap, counted in
 * kilobytes.
 */
public final class BitmapCache {
	public final LruCache<String, Bitmap> bitmapCache;

	public BitmapCache() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/4th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 4;

		this.bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				// Nothing to release when an entry is removed.
			}
		};
	}

	public final Bitmap getBitmap(String imagePath) {
		return this.bitmapCache.get(imagePath);
	}

	public final void clearCache() {
		if (this.bitmapCache != null) {
			this.bitmapCache.evictAll();
		}
	}
}
