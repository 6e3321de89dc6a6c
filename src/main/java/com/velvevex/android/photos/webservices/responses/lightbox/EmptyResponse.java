package com.velvevex.android.photos.webservices.responses.lightbox;

/**
 * Empty response, for the times when we know that the body will be empty.
 * 
 */
public class EmptyResponse extends LightboxApiResponse<Void> {
	/**
	 * The content type is Void, so the content can only be null.
	 */
	private static final String TAG = "EmptyResponse";
}
