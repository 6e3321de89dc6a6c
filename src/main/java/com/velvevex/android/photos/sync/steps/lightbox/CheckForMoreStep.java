package com.velvevex.android.photos.sync.steps.lightbox;

import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.sync.steps.SyncStep;

/**
 * Asks for one more run when photos were tagged after this run's processing.
 */
public class CheckForMoreStep extends SyncStep {

	@Override
	protected void executeSync() throws Exception {
		if (whereMyPhotos(UserPhoto.Status.UNFILTERED).countOf() > 0) {
			SyncManager.getInstance().askForRestart();
		}
	}
}
