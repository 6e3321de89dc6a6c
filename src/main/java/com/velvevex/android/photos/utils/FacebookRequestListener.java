/*
 * Gives every AsyncFacebookRunner request callback a body that only writes a debug log line and
 * ignores the state object, so a subclass overrides just the outcomes it cares about. Because the
 * class is abstract, it is used only through such a subclass.
 */
package com.velvevex.android.photos.utils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class FacebookRequestListener implements
		AsyncFacebookRunner.RequestListener {
	
	private static final String TAG = "FacebookRequestListener";

	@Override
	public void onComplete(String response, Object state) {
		// The whole response text goes into the log, with no parsing.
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
