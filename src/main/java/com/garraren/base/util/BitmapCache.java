package com.garraren.base.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.garraren.core.collection.LRUMap;
import com.garraren.core.util.Utils;

import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory bitmap cache holding up to MAX_NUM_THUMBNAILS entries, loaded in the background one at
 * a time.
 */
public class BitmapCache {	
	protected LRUMap<String, Bitmap> mCache;
	protected BitmapCacheListener mListener;
	protected AtomicInteger mIsLoading;
	
	protected static final int MAX_NUM_THUMBNAILS = 50;
	
	public interface BitmapCacheListener {
		public void onBitmapFetched(BitmapCache cache, String key);
	}

	public BitmapCache(BitmapCacheListener listener) {
		mCache = new LRUMap<String, Bitmap>();
		mIsLoading = new AtomicInteger(0);
		mListener = listener;
	}
	
	/**
	 * Attempts to retrieve a bitmap from cache. This method may return null,
	 * indicating the bitmap does not exist in cache. 
	 * @param key The key of the bitmap in cache
	 * @return A Bitmap, or null if it doesn't exist in cache.
	 */
	public synchronized Bitmap getBitmap(String key) {
		Bitmap bitmap = null;
		if (mCache.containsKey(key)) {
			bitmap = mCache.touch(key);
		}
		
		return bitmap;
	}
	
	/**
	 * Fetches a bitmap from either a given remote or local source. Because bitmap
	 * loading is a potentially expensive operation, this method is only capable of 
	 * loading one bitmap at a time. If bitmaps are requested while another is loading,
	 * they will be ignored until the first one finishes.
	 * 
	 * The listener (if any) passed to this cache will receive a call to onBitmapFetched
	 * after a bitmap has been retrieved.
	 * 
	 * @param key The local key for the bitmap. This key is purposefully distinct from
	 *            any file names that may exist in the file system or any representation
	 *            that might or might not exist on the server.
	 * @param remoteURI The URI of the remote resource. May be null if remote resource is
	 *                  unavailable.
	 * @param localFilePath The full path to the image. May be null if local resource is
	 *                      unavailable.
	 * @param desMaxDimension The desired maximum dimension of the bitmap to be loaded
	 * 
	 * @return An immediately accessible Bitmap, or null if it must be loaded.
	 */
	public synchronized Bitmap fetchBitmap(final String key, final URI remoteURI,
			final String localFilePath, final int desMaxDimension) {
		Bitmap bitmap = getBitmap(key);
		// A load needs both a remote URI and a local file path. getAndIncrement starts one only
		// when no load is running. Other requests push the counter past zero and are dropped, not
		// queued.
		if (bitmap == null && remoteURI != null && Utils.isRemoteURI(remoteURI)
			&& localFilePath != null && Utils.isLocalFilePath(localFilePath)
			&& mIsLoading.getAndIncrement() == 0) {
				(new LoadBitmapTask(key, remoteURI, localFilePath, desMaxDimension)).execute();
		}
		
		return bitmap;
	}

	/**
	 * Recycles all images in this cache. Do this when cache is about to be destroyed.
	 * This will likely invalidate the cache, so it's only recommended to use this if
	 * the visual component using the cache is about to be permanently destroyed or
	 * you are really short on memory.
	 */
	public synchronized void recycleBitmaps() {
		// Relies on poll shrinking the map on each call. Otherwise this loop would not end.
		while (mCache.size() > 0) {
			final Bitmap bitmap = mCache.poll();
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Retrieves a local copy of a remote bitmap from a given URI.
	 */
	private class LoadBitmapTask extends AsyncTask<Void, Void, Void> {
		String mKey;
		URI mRemoteURI;
		String mLocalFilePath;
		int mDesMaxDimension;
		
		Bitmap mBitmap;
		
		public LoadBitmapTask(String key, URI remoteURI, String localFilePath, 
				int desMaxDimension) {
			mKey = key;
			mRemoteURI = remoteURI;
			mLocalFilePath = localFilePath;
			mDesMaxDimension = desMaxDimension;
		}

		@Override
		protected Void doInBackground(Void... args) {
			mBitmap = Utils.bitmapFromURI(mRemoteURI, mLocalFilePath, mDesMaxDimension);
			return null;
		}
		
		protected void onPostExecute(Void x) {
			if (mBitmap != null) {
				// Drops one entry only when the cache is exactly full, which keeps the size at
				// most 50 as long as this is the only insert.
				if (mCache.size() == MAX_NUM_THUMBNAILS) {
					// Get rid of some less used thumbnails
					mCache.poll();
				}
				mCache.put(mKey, mBitmap);
				
				if (mListener != null) {
					mListener.onBitmapFetched(BitmapCache.this, mKey);
				}
			}
			// Reset even when loading failed, so a later fetch can retry the same key.
			mIsLoading.set(0);
		}
	}
}
