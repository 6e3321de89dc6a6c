package com.velvevex.android.photos.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory under their absolute file names, and the size limit of the directory
 * where downloaded images are cached.
 */
public class BitmapCache {

	private static final String TAG = "BitmapCache";

	/**
	 * Past this many bytes, startDiskCleanup deletes the oldest cached files.
	 */
	private static final long MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024;

	private static BitmapCache sInstance;

	private final LruCache<String, Bitmap> mMemoryCache;

	private Thread mDiskCleanupThread;

	private BitmapCache() {
		// An eighth of the memory the VM may use.
		int maxBytes = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		mMemoryCache = new LruCache<String, Bitmap>(maxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized BitmapCache getInstance() {
		if (sInstance == null) {
			sInstance = new BitmapCache();
		}
		return sInstance;
	}

	/**
	 * @return the bitmap stored under the key, or null
	 */
	public Bitmap getFromMemory(String key) {
		Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null && bitmap.isRecycled()) {
			mMemoryCache.remove(key);
			bitmap = null;
		}
		return bitmap;
	}

	public void putInMemory(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	/**
	 * Drops every bitmap from memory. The bitmaps are not recycled, since views may still show
	 * them.
	 */
	public void clearMemory() {
		mMemoryCache.evictAll();
	}

	/**
	 * On a background thread, deletes the least recently modified files of the image cache
	 * directory until it holds at most MAX_DISK_CACHE_SIZE bytes. Does nothing while a cleanup
	 * still runs.
	 */
	public synchronized void startDiskCleanup() {
		if (mDiskCleanupThread != null && mDiskCleanupThread.isAlive()) {
			return;
		}
		mDiskCleanupThread = new Thread(new Runnable() {
			@Override
			public void run() {
				cleanupDisk(new File(AbstractPhoto.CACHE_DIRECTORY));
			}
		}, TAG);
		mDiskCleanupThread.setPriority(Thread.MIN_PRIORITY);
		mDiskCleanupThread.setDaemon(true);
		mDiskCleanupThread.start();
	}

	private static void cleanupDisk(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		final Map<File, Long> modified = new HashMap<File, Long>();
		for (File file : files) {
			size += file.length();
			modified.put(file, file.lastModified());
		}
		if (size <= MAX_DISK_CACHE_SIZE) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				long l = modified.get(lhs);
				long r = modified.get(rhs);
				return l < r ? -1 : (l == r ? 0 : 1);
			}
		});
		int deleted = 0;
		for (int i = 0; i < files.length && size > MAX_DISK_CACHE_SIZE; i++) {
			long length = files[i].length();
			if (files[i].isFile() && files[i].delete()) {
				size -= length;
				deleted++;
			}
		}
		DebugLog.d(TAG, "Deleted %d cached files", deleted);
	}
}
