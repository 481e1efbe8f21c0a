/*
 * Builds the single instance lazily on the first getInstance call. Later calls ignore their
 * Context argument and return the same queue and loader.
 */
package com.ixvatro.common.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue and image loader (with a small in-memory bitmap cache) for the whole
 * app.
 */
public class VolleySingleton {
	private static VolleySingleton instance = null;

	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;

	private VolleySingleton(Context context) {
		// Only the application context goes to the queue, so the Context passed in is not held
		// beyond construction.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// sizeOf is not overridden, so the cache counts entries, not bytes. It holds at most
			// 20 bitmaps and evicts the least recently used one.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Synchronized so that two threads calling this for the first time cannot build two queues.
	 */
	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null)
			instance = new VolleySingleton(context);

		return instance;
	}

	public RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
