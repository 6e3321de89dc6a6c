package com.velvevex.android.lib.downloadmanager;

import com.velvevex.android.photos.migration.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * A class used to handle actual downloading of bitmaps and files
 * that back Picture objects.
 */
public class DownloadManager {
	private static final String TAG = "DownloadManager";
	
	/**
	 * Also caps the buffer pool, one buffer per worker.
	 */
	private static final int NUM_THREADS = 3;
	private static final int HTTP_TIMEOUT = 30 * 1000;
	private static final String STRING_HTTP = "http";
	private static final String STRING_HTTPS = "https";
	private static final String STRING_CHARSET = "http.protocol.content-charset";
	private static final String STRING_UTF8 = "UTF-8";
	
	private static final ThreadPoolExecutor sThreadPoolExecutor;
	private static final LinkedList<ByteBuffer> sBufferPool;
	private static Set<String> sCurrentDownloads = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * A URL key is present only while a task for it is queued or running. Every callback for that
	 * URL gets the save path of the first caller.
	 */
	private static Map<String, LinkedList<OnFileDownloadedCallback>> sCallbacks = 
			Collections.synchronizedMap(new HashMap<String, LinkedList<OnFileDownloadedCallback>>());
	
	static {
		// Core equals max, so the keep-alive never retires a worker.
		sThreadPoolExecutor = new ThreadPoolExecutor(NUM_THREADS, NUM_THREADS, 5000, 
				TimeUnit.MILLISECONDS, new LinkedBlockingStack());
		sBufferPool = new LinkedList<ByteBuffer>();
	}
	
	/**
	 * A new client is created for each download, with 30-second connect and read timeouts.
	 */
	private static DefaultHttpClient createHttpClient() {
	    HttpParams params = new BasicHttpParams();
	    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme(STRING_HTTP, PlainSocketFactory.getSocketFactory(), 80));
	    schemeRegistry.register(new Scheme(STRING_HTTPS, SSLSocketFactory.getSocketFactory(), 443));
	
	    HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
	    HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
	
	    ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
	    DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
	    httpClient.getParams().setParameter(STRING_CHARSET, STRING_UTF8);
	
	    return httpClient;
	}
	
	/**
	 * Download a file from a URL to a specified location on a local filesystem.
	 * Callback is then called.
	 * 
	 * @param url the URL to download the file from.  Must be in format URL-scheme://host-name:port/url-path.
	 * @param saveLocation the full path on the local filesystem to save the file as.
	 * @param callback the callback that will be notified when the file is downloaded.
	 */
	public static void downloadFile(String url, String saveLocation, OnFileDownloadedCallback callback) {
		// Check and insert under one lock so that only the first caller for a URL schedules a
		// task. Later callers only append their callback.
		synchronized (sCallbacks) {
			LinkedList<OnFileDownloadedCallback> allCallbacksForFile = sCallbacks.get(url);
			if (allCallbacksForFile != null) {
				allCallbacksForFile.add(callback);
			} else {
				allCallbacksForFile = new LinkedList<OnFileDownloadedCallback>();
				allCallbacksForFile.add(callback);
				sCallbacks.put(url, allCallbacksForFile);
				sThreadPoolExecutor.execute(new FileDownloader(url, saveLocation));
			}
		}
	}
	
	private static ByteBuffer getByteBuffer() {
		ByteBuffer tmp = null;
		synchronized (sBufferPool) {
			if (sBufferPool.isEmpty()) {
				// allocate a 16K buffer
				tmp = ByteBuffer.allocateDirect(1024 * 16);
			} else {
				tmp = sBufferPool.removeFirst();
			}
		}
		return tmp;
	}
	
	private static void releaseBuffer(ByteBuffer bb) {
		synchronized (sBufferPool) {
			// Buffers beyond NUM_THREADS are not kept and are left to the garbage collector.
			if (sBufferPool.size() < NUM_THREADS) {
				sBufferPool.addLast(bb);
			}
		}
	}
	
	private static void doCallbacks(String url, String localLocation, boolean success) {
		LinkedList<OnFileDownloadedCallback> allCallbacksForFile = null;
		synchronized (sCallbacks) {
			// The entry is removed under the lock, but callbacks run outside it on the worker
			// thread. A request arriving after removal schedules a fresh task.
			allCallbacksForFile = sCallbacks.remove(url);
		}
		if (allCallbacksForFile != null) {
			for (OnFileDownloadedCallback callback : allCallbacksForFile) {
				callback.onFileDownloadedCallback(url, localLocation, success);
			}
		}
	}
	
	private static class FileDownloader implements Runnable {
		private String mUrl;
		private String mSavePath;
		
		public FileDownloader(String url, String savePath) {
			mUrl = url;
			mSavePath = savePath;
		}
		
		/**
		 * Download the file from mUrl to mSavePath on the local filesystem.
		 * 
		 * @return a boolean indicating success.
		 */
		private boolean downloadFile() {
			HttpGet request;
			boolean success = false;
			try {
				// A malformed URL makes the constructor throw, which is reported as failure.
				request = new HttpGet(mUrl);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			InputStream inputStream = null;
			ByteBuffer bb = getByteBuffer();
			DefaultHttpClient client = null;
			try {
				client = createHttpClient();
				HttpResponse response = client.execute(request);
				
				HttpEntity httpEntity = response.getEntity();
				StatusLine statusLine = response.getStatusLine();
				// Only status 200 counts as success. Any other status still has its body consumed.
				if (httpEntity != null && statusLine.getStatusCode() == HttpStatus.SC_OK) {
					inputStream = httpEntity.getContent();
					FileUtil.writeInputStreamToFile(inputStream, mSavePath, bb);
					success = true;
				} 
				if (httpEntity != null) {
					httpEntity.consumeContent();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Aborting releases the connection after a failure partway through.
				request.abort();
			} finally {
				releaseBuffer(bb);
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (client != null) {
					client.getConnectionManager().shutdown();
				}
			}
			return success;
		}
		
		@Override
		public void run() {
			File f = new File(mSavePath);
			// An existing file is reported as success without being downloaded again.
			if (f.exists()) {
				doCallbacks(mUrl, mSavePath, true);
			} else {
				// only one download per URL at a time
				if (sCurrentDownloads.add(mUrl)) {
					boolean success = downloadFile();
					// a failed or cut-short download leaves no file that a later request would take as done
					if (!success) f.delete();
					// The URL is released from sCurrentDownloads before callbacks fire.
					sCurrentDownloads.remove(mUrl);
					doCallbacks(mUrl, mSavePath, success);
				}
			}
		}
	}
	
	/**
	 * An interface to receive events surrounding the completion of downloading a file.
	 */
	public interface  OnFileDownloadedCallback {
		public void onFileDownloadedCallback(String url, String localLocation, boolean success);
	}
}
