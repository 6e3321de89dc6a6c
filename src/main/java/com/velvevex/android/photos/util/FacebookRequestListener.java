/*
 * Base listener for asynchronous Facebook requests that only writes each callback's response or
 * exception message to the debug log. Nothing is rethrown or retried. The class is abstract, so
 * callers use a subclass, which can override any of these callbacks.
 */
package com.velvevex.android.photos.util;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class FacebookRequestListener implements AsyncFacebookRunner.RequestListener {

	private static final String TAG = "FacebookRequestListener";
	
	@Override
	public void onComplete(String response, Object state) {
		// Logs the raw response text as it arrived, without parsing it.
		DebugLog.d(TAG, "onComplete: %s", response);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		DebugLog.d(TAG, "IO Exception: %s", e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		DebugLog.d(TAG, "File not found: %s", e.getMessage());
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		DebugLog.d(TAG, "Malformed URL: %s", e.getMessage());
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		DebugLog.d(TAG, "Facebook Error: %s", e.getMessage());
	}

}
