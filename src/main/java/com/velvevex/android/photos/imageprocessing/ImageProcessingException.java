/*
 * Reports image-processing failures; the two-argument form stores a native status and appends it,
 * so status 5 reads "Failed in setOriginalPixelsIntoNative - Error code: 5", while the
 * one-argument form leaves getErrorCode at 0.
 */
package com.velvevex.android.photos.imageprocessing;

public class ImageProcessingException extends Exception {

	private static final String TAG = "ImageProcessingException";

	private int mErrorCode;
	
	public ImageProcessingException(String message) {
		super(message);
	}
	
	public ImageProcessingException(String message, int errorCode) {
		super(message + " - Error code: " + errorCode);
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
}
