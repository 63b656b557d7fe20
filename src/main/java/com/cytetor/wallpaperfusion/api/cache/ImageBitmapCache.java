package com.cytetor.wallpaperfusion.api.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public enum ImageBitmapCache {
	CACHE;
	
	private int evictions = 0;
	/**
	 * Entries are weighed in bytes of pixel data against a 32 MiB budget until resetCache replaces
	 * the cache.
	 */
	private LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(1024 * 1024 * 32) {
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	
	/**
	 * Resets the internal storage and all the values
	 * @param c Context used to get the memory class
	 */
	public void resetCache(Context c) {
		// Every stored bitmap is dropped along with the counter.
		evictions = 0;
		
		final int memClass = ((ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// A quarter of the app's heap limit. For example, a 64 MB memory class gives a 16 MiB
		// budget.
		final int cacheSize = 1024 * 1024 * memClass / 4;
		
		bitmaps = new LruCache<String, Bitmap>(cacheSize) {
			protected int sizeOf(String key, Bitmap value) {
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	
	/**
	 * Get a bitmap from the cache
	 * @param key Key for this bitmap
	 * @return The stored bitmap, if available; null if not
	 */
	public Bitmap getBitmap(String key) {
		return bitmaps.get(key);
	}
	
	/**
	 * Puts a bitmap into the cache for later use
	 * @param key Key for this bitmap
	 * @param value The bitmap itself
	 */
	public synchronized void putBitmap(String key, Bitmap value) {
		if (key == null || value == null)
			return;
		
		// An existing entry for the key is kept, not replaced.
		if (bitmaps.get(key) == null)
			bitmaps.put(key, value);
		if (bitmaps.evictionCount() != evictions)
			evictions = bitmaps.evictionCount();
	}
	public int getCount() {
		// Skipped puts never reach the cache, so they are not counted here.
		return bitmaps.putCount() - bitmaps.evictionCount();
	}
}
