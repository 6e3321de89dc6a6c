package com.velvevex.android.photos.sync.steps.lightbox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.network.NetworkUtils;
import com.velvevex.android.photos.operations.lightbox.UploadUserPhotoOperation;
import com.velvevex.android.photos.sync.steps.SyncStep;

import java.util.List;

/**
 * Uploads the processed photos, reporting "n of m"; nothing while the user allows uploads on Wi-Fi
 * only and the device is on another network. A photo that cannot be uploaded (the server refuses
 * it, its file is missing...) is marked SYNCING_FAILED and the others go on; a failure to reach the
 * server ends the step.
 */
public class UploadUserPhotosStep extends SyncStep {

	@Override
	protected void executeSync() throws Exception {
		if (CurrentUser.shouldUploadOnWifiOnly() && !isOnWifi()) {
			return;
		}
		List<UserPhoto> photos = query(whereMyPhotos(UserPhoto.Status.FILTERED));
		for (int i = 0; i < photos.size(); i++) {
			publishProgress(i, photos.size());
			UserPhoto photo = photos.get(i);
			try {
				UploadUserPhotoOperation.create(photo).executeServerOperationSync();
			} catch (Exception e) {
				if (NetworkUtils.isNetworkException(e)) {
					throw e;
				}
				photo.incrementSyncingFailureCount();
				photo.setStatus(UserPhoto.Status.SYNCING_FAILED);
				Data.getDao(UserPhoto.class).update(photo);
			}
		}
	}

	private static boolean isOnWifi() {
		NetworkInfo info = ((ConnectivityManager) LightboxPhotosApplication.getGlobalApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
