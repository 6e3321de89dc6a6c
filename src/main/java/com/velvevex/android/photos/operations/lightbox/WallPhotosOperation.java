/*
 * Loads the wall photos of a given user through "getWallPhotos", starting from startPhoto. It uses
 * buildBaseApiRequest for the shared request setup and AbstractCachedPhotosOperation for caching.
 * The two-argument create works like the three-argument one with retrieveFromLocalDataOnly set to
 * false.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.webservices.requests.ApiRequest;

public class WallPhotosOperation extends AbstractCachedPhotosOperation<Photo> {

	private static final String TAG = "WallPhotosOperation";

	public static Operation<Photo> create(User user, AbstractPhoto startPhoto) {
		return create(user, startPhoto, false);
	}

	public static Operation<Photo> create(User user, AbstractPhoto startPhoto, boolean retrieveFromLocalDataOnly) {
		return new WallPhotosOperation(user, startPhoto, retrieveFromLocalDataOnly);
	}

	private WallPhotosOperation(User user, AbstractPhoto startPhoto, boolean retrieveFromLocalDataOnly) {
		super(Photo.class, buildApiRequest(user, startPhoto), retrieveFromLocalDataOnly);
	}

	private static ApiRequest buildApiRequest(User user, AbstractPhoto startPhoto) {
		ApiRequest request = buildBaseApiRequest("getWallPhotos", startPhoto);
		// userId is the wall owner's id, added on top of whatever buildBaseApiRequest set up for
		// startPhoto.
		request.addUrlParameter("userId", user.getId());
		return request;
	}

}
