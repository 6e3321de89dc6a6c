package com.velvevex.android.photos.sync.steps.lightbox;

import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.lightbox.UploadUserPhotoOperation;
import com.velvevex.android.photos.sync.steps.SyncStep;
import com.velvevex.android.photos.webservices.responses.ApiException;

import java.util.List;

/**
 * Uploads the processed photos, reporting "n of m". A photo that the server refuses is marked
 * SYNCING_FAILED and the others go on; a failure to reach the server ends the step.
 */
public class UploadUserPhotosStep extends SyncStep {

	@Override
	protected void executeSync() throws Exception {
		List<UserPhoto> photos = query(whereMyPhotos(UserPhoto.Status.FILTERED));
		for (int i = 0; i < photos.size(); i++) {
			publishProgress(i, photos.size());
			UserPhoto photo = photos.get(i);
			try {
				UploadUserPhotoOperation.create(photo).executeServerOperationSync();
			} catch (ApiException e) {
				photo.incrementSyncingFailureCount();
				photo.setStatus(UserPhoto.Status.SYNCING_FAILED);
				Data.getDao(UserPhoto.class).update(photo);
			}
		}
	}
}
