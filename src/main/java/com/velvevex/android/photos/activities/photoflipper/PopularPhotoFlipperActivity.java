/*
 * Flipper for featured photos that keeps WallPhotoFlipperActivity's behaviour and only changes
 * where its photo list comes from.
 */
package com.velvevex.android.photos.activities.photoflipper;

import com.velvevex.android.photos.model.AbstractPhoto;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.lightbox.FeaturedPhotosOperation;

public class PopularPhotoFlipperActivity extends WallPhotoFlipperActivity {
    private static final String TAG = "PopularPhotoFlipperActivity";
    
	@Override
	public Operation<AbstractPhoto> getPhotoOperation(AbstractPhoto startPhoto) {
		// The list is built from startPhoto, which is cast to Photo, so any other AbstractPhoto
		// fails the cast.
		Operation<?> operation = FeaturedPhotosOperation.create((Photo) startPhoto, true);
		return (Operation<AbstractPhoto>) operation;
	}
}
