package com.velvevex.android.photos.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Access to the device's media store.
 */
public final class MediaUtils {

	private MediaUtils() {
		throw new UnsupportedOperationException("Sorry, you cannot instantiate an utility class!");
	}

	/**
	 * Asks the media scanner to add the file, so that it shows in the gallery apps. Returns at
	 * once; the scan runs in the background.
	 */
	public static void scanFile(Context context, String path, String mimeType) {
		MediaScannerConnection.scanFile(context, new String[] { path }, new String[] { mimeType }, null);
	}
}
