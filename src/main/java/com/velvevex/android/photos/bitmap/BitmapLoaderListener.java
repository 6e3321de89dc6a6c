package com.velvevex.android.photos.bitmap;

import android.graphics.Bitmap;

/**
 * Result of a {@link BitmapLoader} request, delivered on the UI thread.
 */
public interface BitmapLoaderListener {
	public void onLoaded(Bitmap bitmap, BitmapSource.Type type, boolean fromMemCache);

	public void onFailure(Exception e);
}
