package com.velvevex.android.photos.cache;

import android.content.Context;
import android.util.Log;

import com.velvevex.android.photos.LightboxPhotosApplication;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Cache of server data: parsed responses in memory (under an operation's id) and strings on disk
 * (such as a page kept for offline display).
 */
public class ApiCache {
	private static final String TAG = "ApiCache";

	private static final int MAX_MEMORY_ENTRIES = 100;
	private static final String DISK_DIRECTORY = "ApiCache";

	private static ApiCache sInstance;

	/**
	 * Least recently used entries go first once the cache is full.
	 */
	private final Map<String, Object> mMemory = new LinkedHashMap<String, Object>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
			return size() > MAX_MEMORY_ENTRIES;
		}
	};

	/**
	 * What getFromDisk found; the data is null when nothing was stored under the key.
	 */
	public static class CacheEntry {
		private final Object mData;

		public CacheEntry(Object data) {
			mData = data;
		}

		public Object getData() {
			return mData;
		}
	}

	private ApiCache() {
	}

	public static synchronized ApiCache getInstance() {
		if (sInstance == null) {
			sInstance = new ApiCache();
		}
		return sInstance;
	}

	public synchronized Object get(String key) {
		return mMemory.get(key);
	}

	public synchronized void put(String key, Object data) {
		mMemory.put(key, data);
	}

	/**
	 * Empties the memory part; entries on disk are removed with clearFromDisk.
	 */
	public synchronized void clear() {
		mMemory.clear();
	}

	public CacheEntry getFromDisk(String key) {
		String data = null;
		final File file = getDiskFile(key);
		if (file.exists()) {
			try {
				data = FileUtils.readFileToString(file, "UTF-8");
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
		return new CacheEntry(data);
	}

	public void putOnDisk(String key, String data) {
		try {
			FileUtils.writeStringToFile(getDiskFile(key), data, "UTF-8");
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	public void clearFromDisk(String key) {
		FileUtils.deleteQuietly(getDiskFile(key));
	}

	private File getDiskFile(String key) {
		final Context context = LightboxPhotosApplication.getGlobalApplicationContext();
		try {
			return new File(new File(context.getCacheDir(), DISK_DIRECTORY), URLEncoder.encode(key, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
