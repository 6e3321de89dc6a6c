package com.velvevex.android.photos.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.bitmap.BitmapLoader;
import com.velvevex.android.photos.bitmap.BitmapLoaderListener;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.cache.BitmapCache;

/**
 * An ImageView that shows the thumbnail (THM) of a {@link BitmapSource}, loading it with a
 * {@link BitmapLoader}. Loaded thumbnails are kept in the memory cache, so lists can show them
 * while flinging through loadOnlyIfInMemCache.
 */
public class RemoteThumbImageView extends ImageView implements BitmapLoaderListener {

	private final BitmapLoader mBitmapLoader = new BitmapLoader();
	private final BitmapCache mBitmapCache = BitmapCache.getInstance();

	private BitmapSource mSource = null;
	private boolean mLoading = false;
	private boolean mLoaded = false;

	public RemoteThumbImageView(Context context) {
		super(context);
	}

	public RemoteThumbImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts loading the thumbnail, unless it is already shown or loading.
	 */
	public void startLoading(BitmapSource source) {
		if (isCurrentSource(source) && (mLoaded || mLoading)) {
			return;
		}
		mSource = source;
		mLoaded = false;
		load();
	}

	/**
	 * Resets the view if it shows, or loads, another source than the given one.
	 */
	public void resetIfWrongSource(BitmapSource source) {
		if (mSource != null && !isCurrentSource(source)) {
			reset();
		}
	}

	public void reset() {
		mBitmapLoader.cancel();
		mSource = null;
		mLoading = false;
		mLoaded = false;
		setImageDrawable(null);
	}

	/**
	 * Shows the thumbnail if it is in the memory cache; otherwise shows nothing until
	 * resumeLoading. The position is not needed by this view.
	 */
	public void loadOnlyIfInMemCache(BitmapSource source, int position) {
		if (isCurrentSource(source) && mLoaded) {
			return;
		}
		mBitmapLoader.cancel();
		mLoading = false;
		mSource = source;
		Bitmap bitmap = mBitmapCache.getFromMemory(getFileName(source));
		mLoaded = bitmap != null;
		if (bitmap != null) {
			setImageBitmap(bitmap);
		} else {
			setImageDrawable(null);
		}
	}

	public void cancelLoading() {
		mBitmapLoader.cancel();
		mLoading = false;
	}

	public void resumeLoading() {
		if (mSource != null && !mLoaded && !mLoading) {
			load();
		}
	}

	private void load() {
		mLoading = true;
		setImageResource(R.drawable.loading);
		mBitmapLoader.loadAsync(mSource, BitmapSource.Type.THM, Bitmap.Config.RGB_565,
				BitmapLoader.Volatility.DO_NOT_CACHE, this);
	}

	@Override
	public void onLoaded(Bitmap bitmap, BitmapSource.Type type, boolean fromMemCache) {
		mLoading = false;
		mLoaded = true;
		setImageBitmap(bitmap);
		if (!fromMemCache) {
			mBitmapCache.putInMemory(getFileName(mSource), bitmap);
		}
	}

	@Override
	public void onFailure(Exception e) {
		mLoading = false;
		setImageResource(R.drawable.unavailable);
	}

	private boolean isCurrentSource(BitmapSource source) {
		return mSource != null && getFileName(mSource).equals(getFileName(source));
	}

	private static String getFileName(BitmapSource source) {
		return source.getAbsoluteFileName(BitmapSource.Type.THM);
	}
}
