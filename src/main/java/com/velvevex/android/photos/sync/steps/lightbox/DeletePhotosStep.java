package com.velvevex.android.photos.sync.steps.lightbox;

import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.lightbox.DeleteUserPhotoOperation;
import com.velvevex.android.photos.sync.steps.SyncStep;

/**
 * Deletes on the server the photos that were deleted on the device while it could not reach it.
 */
public class DeletePhotosStep extends SyncStep {

	@Override
	protected void executeSync() throws Exception {
		for (UserPhoto photo : query(Data.getDao(UserPhoto.class).queryBuilder().where()
				.eq("user_id", CurrentUser.getUserId()).and().eq("isLocallyDeleted", true))) {
			DeleteUserPhotoOperation.create(photo).executeServerOperationSync();
		}
	}
}
