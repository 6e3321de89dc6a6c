package com.velvevex.android.photos.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.velvevex.android.photos.cache.BitmapCache;
import com.velvevex.android.photos.utils.debug.DebugLog;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Loads one image of a {@link BitmapSource} at a time: from the memory cache, else from its file,
 * else by downloading its URI into that file first. The file is kept once downloaded. Results reach
 * the listener on the UI thread, and never after {@link #cancel()} or a newer loadAsync.
 */
public class BitmapLoader {

	private static final String TAG = "BitmapLoader";

	private static final int NUM_THREADS = 3;
	private static final int TIMEOUT = 30 * 1000;

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(NUM_THREADS, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			// Loads never keep the process alive.
			Thread thread = new Thread(runnable, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public enum Volatility {
		/**
		 * The loaded bitmap is not put in the memory cache.
		 */
		DO_NOT_CACHE
	}

	private Request mRequest;

	/**
	 * Cancels any earlier request of this loader and starts loading the image.
	 */
	public void loadAsync(BitmapSource source, BitmapSource.Type type, Bitmap.Config config,
			Volatility volatility, BitmapLoaderListener listener) {
		cancel();
		Request request = new Request(source, type, config, listener);
		mRequest = request;

		Bitmap bitmap = BitmapCache.getInstance().getFromMemory(source.getAbsoluteFileName(type));
		if (bitmap != null) {
			request.deliver(bitmap, true, null);
		} else {
			request.mFuture = sExecutor.submit(request);
		}
	}

	public void cancel() {
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
	}

	private static class Request implements Runnable {
		private final BitmapSource mSource;
		private final BitmapSource.Type mType;
		private final Bitmap.Config mConfig;
		private final BitmapLoaderListener mListener;
		private volatile boolean mCancelled = false;
		private Future<?> mFuture;

		Request(BitmapSource source, BitmapSource.Type type, Bitmap.Config config, BitmapLoaderListener listener) {
			mSource = source;
			mType = type;
			mConfig = config;
			mListener = listener;
		}

		void cancel() {
			mCancelled = true;
			// A request still queued never runs; a running one finishes its download so the file
			// is complete for the next load.
			if (mFuture != null) {
				mFuture.cancel(false);
			}
		}

		@Override
		public void run() {
			if (mCancelled) {
				return;
			}
			File file = null;
			try {
				file = new File(mSource.getAbsoluteFileName(mType));
				if (!file.exists()) {
					download(mSource.getUri(mType), file);
				}
				if (mCancelled) {
					return;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = mConfig;
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
				if (bitmap == null) {
					throw new IOException("Unable to decode " + file);
				}
				deliver(bitmap, false, null);
			} catch (Exception e) {
				DebugLog.d(TAG, "Loading %s failed: %s", file, e);
				deliver(null, false, e);
			} catch (OutOfMemoryError e) {
				deliver(null, false, new Exception(e));
			}
		}

		/**
		 * Downloads into a file of this thread first, so that other loaders never read a partly
		 * written image.
		 */
		private void download(URI uri, File file) throws IOException {
			if (uri == null) {
				throw new FileNotFoundException("No " + mType + " image for " + file);
			}
			File partFile = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
			try {
				FileUtils.copyURLToFile(uri.toURL(), partFile, TIMEOUT, TIMEOUT);
				if (!partFile.renameTo(file)) {
					throw new IOException("Unable to rename " + partFile);
				}
			} catch (IOException e) {
				FileUtils.deleteQuietly(partFile);
				throw e;
			}
		}

		void deliver(final Bitmap bitmap, final boolean fromMemCache, final Exception e) {
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mCancelled) {
						return;
					}
					if (bitmap != null) {
						mListener.onLoaded(bitmap, mType, fromMemCache);
					} else {
						mListener.onFailure(e);
					}
				}
			});
		}
	}
}
