package com.velvevex.android.photos.sync.steps.lightbox;

import com.velvevex.android.photos.operations.lightbox.RetrieveUserPhotosOperation;
import com.velvevex.android.photos.sync.steps.SyncStep;

/**
 * Brings the first page of the user's photos from the server into the database.
 */
public class RetrievePhotosStep extends SyncStep {

	@Override
	protected void executeSync() throws Exception {
		RetrieveUserPhotosOperation.create(null).executeServerOperationSync();
	}
}
