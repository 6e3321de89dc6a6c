/*
 * Holds a comment's text and author, and lets bitmap loading fetch the author's picture through
 * BitmapSource: getUri builds the picture URL from the user id, and getAbsoluteFileName names the
 * file it is cached in.
 */
package com.velvevex.android.photos.model;

import com.velvevex.android.photos.bitmap.BitmapSource;

import java.net.URI;

/**
 * A comment on a Facebook post; its image is the author's Facebook profile picture.
 */
public class FacebookComment implements BitmapSource {
	private static final String TAG = "FacebookComment";

	private static final String PICTURE_URL_FORMAT = "https://graph.facebook.com/%s/picture";

	private final String mMessage;
	private final String mUsername;
	private final String mUserId;

	public FacebookComment(String id, String message, String username, String userId) {
		mMessage = message;
		mUsername = username;
		mUserId = userId;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getUsername() {
		return mUsername;
	}

	@Override
	public URI getUri(Type type) {
		// The URL is the same for every type; only the cache file name changes with the type.
		return URI.create(String.format(PICTURE_URL_FORMAT, mUserId));
	}

	@Override
	public String getAbsoluteFileName(Type type) {
		// Uses the user id and the type's string form, so each type of one user's picture gets its
		// own file in the cache directory.
		return AbstractPhoto.CACHE_DIRECTORY + String.format("fb_%s_%s", mUserId, type);
	}

	@Override
	public String getTitle() {
		return mUsername;
	}
}
