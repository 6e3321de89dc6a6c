package com.velvevex.android.photos.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

import com.velvevex.android.photos.bitmap.BitmapLoaderListener;
import com.velvevex.android.photos.bitmap.BitmapSource;

/**
 * A view that switches between its children while it loads an image of a {@link BitmapSource}.
 */
public abstract class RemoteImageView extends ViewAnimator implements BitmapLoaderListener {

	/**
	 * The tag of a list item whose images are RemoteImageViews or RemoteThumbImageViews, so that
	 * lists can pause and resume their loading while scrolling.
	 */
	public interface RemoteImageViewHolder {
		public void clearTouchState();

		public void resetImageViews();

		public void startLoading(BitmapSource bitmapSource);

		public void loadOnlyIfInMemCache(BitmapSource bitmapSource);

		public void cancelLoading();

		public void resumeLoading();
	}

	public RemoteImageView(Context context) {
		super(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the image only if it is in the memory cache, without starting a load.
	 */
	public abstract void loadOnlyIfInMemCache(BitmapSource imageSource, int position);

	/**
	 * Loads the image again if it was not shown yet, for example after cancelLoading.
	 */
	public abstract void resumeLoading();

	public abstract void cancelLoading();

	/**
	 * Cancels loading and shows the empty state, so the view can be reused for another image.
	 */
	public abstract void reset();
}
