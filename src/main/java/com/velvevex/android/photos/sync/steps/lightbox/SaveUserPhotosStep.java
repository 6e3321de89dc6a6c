package com.velvevex.android.photos.sync.steps.lightbox;

import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.lightbox.SaveUserPhotoOperation;
import com.velvevex.android.photos.sync.steps.SyncStep;

/**
 * Sends the changes made on the device to uploaded photos (title, album, place...).
 */
public class SaveUserPhotosStep extends SyncStep {

	@Override
	protected void executeSync() throws Exception {
		for (UserPhoto photo : query(whereMyPhotos(UserPhoto.Status.UPLOADED))) {
			if (!photo.getLocallyUpdatedFields().isEmpty()) {
				SaveUserPhotoOperation.create(photo).executeServerOperationSync();
			}
		}
	}
}
