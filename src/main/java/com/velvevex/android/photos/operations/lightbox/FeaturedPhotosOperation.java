/*
 * Pages of featured photos come from the getFeaturedPhotos request that
 * AbstractCachedPhotosOperation builds around startPhoto.
 */
package com.velvevex.android.photos.operations.lightbox;

import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.operations.Operation;

/**
 * Pages of the popular photos.
 */
public class FeaturedPhotosOperation extends AbstractCachedPhotosOperation<Photo> {

	private static final String TAG = "FeaturedPhotosOperation";

	/**
	 * The one-argument form is the same as passing false for retrieveFromLocalDataOnly.
	 */
	public static Operation<Photo> create(Photo startPhoto) {
		return create(startPhoto, false);
	}

	/**
	 * retrieveFromLocalDataOnly is passed unchanged to the superclass constructor.
	 */
	public static Operation<Photo> create(Photo startPhoto, boolean retrieveFromLocalDataOnly) {
		return new FeaturedPhotosOperation(startPhoto, retrieveFromLocalDataOnly);
	}

	private FeaturedPhotosOperation(Photo startPhoto, boolean retrieveFromLocalDataOnly) {
		super(Photo.class, buildBaseApiRequest("getFeaturedPhotos", startPhoto), retrieveFromLocalDataOnly);
	}
}
