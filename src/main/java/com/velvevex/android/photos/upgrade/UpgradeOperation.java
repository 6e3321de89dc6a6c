package com.velvevex.android.photos.upgrade;

import com.j256.ormlite.dao.Dao;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.operations.AbstractOperation;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.utils.debug.DebugLog;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Runs one-time, version-gated cleanups and returns no results.
 */
public class UpgradeOperation extends AbstractOperation<Void> {
	
	public static class Upgrader {
		
		private static final String TAG = "Upgrader";

		/**
		 * Performs the upgrade by running over each upgrade in the order in which it should be executed
		 */
		public void performUpgrade(int lastRunningVersion, int currentVersion) throws Exception {
			// if the last running version is earlier than code 41, we need to do a one-time cleanup
			// of photos which have status SYNCING_FAILED but whose upload file is missing
			
			if (lastRunningVersion < 41) {
				// Runs only when upgrading from a version code below 41. For example, 40 to 45
				// runs it, while 41 to 45 skips it.
				fixMissingUploadFilesSyncFailedPhotos();
			}
			
			// finally we need to record the new version again
			CurrentUser.setLastRunningVersion();
		}

		/**
		 * Queries for all photos which have syncing failed, but the file no longer exists,
		 * and resets those photos to being unfiltered
		 */
		private void fixMissingUploadFilesSyncFailedPhotos() throws Exception {
			Dao<UserPhoto, String> photoDao = Data.getDao(UserPhoto.class);
			// Photos flagged as locally deleted, and those of other users, are left untouched.
			List<UserPhoto> userPhotosToUpload = 
					photoDao.query(photoDao.queryBuilder().where().
							eq("status", UserPhoto.Status.SYNCING_FAILED).and().
							eq("isLocallyDeleted", false).and().
							eq("user_id", CurrentUser.getUserId()).prepare());	
			for (UserPhoto userPhoto : userPhotosToUpload) {
				File photoFile = new File(userPhoto.getUploadAbsoluteFileName());
				// Photos whose upload file still exists keep SYNCING_FAILED. Each reset is its own
				// write, so an exception midway leaves earlier rows changed and the version
				// unrecorded.
				if (!photoFile.exists()) {
					DebugLog.d(TAG, "Marking photo %s - %s as unfiltered", userPhoto.getId(), userPhoto.getTitle());
					userPhoto.setStatus(UserPhoto.Status.UNFILTERED);
					Data.getDao(UserPhoto.class).update(userPhoto);
				}
			}
			
		}
		
	}

	private static final String TAG = "UpgradeOperation";
	
	public static Operation<Void> create(int lastRunningVersion, int currentVersion) {
		return new UpgradeOperation(lastRunningVersion, currentVersion);
	}
	
	private int mLastRunningVersion;
	private int mCurrentVersion;
	
	protected UpgradeOperation(int lastRunningVersion, int currentVersion) {
		super(Void.class, null);
		
		mLastRunningVersion = lastRunningVersion;
		mCurrentVersion = currentVersion;
	}

	@Override
	public String getId() {
		// the fully-qualified classname serves as the id
		return "com.velvevex.android.photos.upgrade.UpgradeOperation";
	}


	/**
	 * The whole upgrade runs in this single call. The list is always empty.
	 */
	@Override
	public List<Void> executeSync() throws Exception {
		Upgrader upgrader = new Upgrader();
		upgrader.performUpgrade(mLastRunningVersion, mCurrentVersion);
		return Collections.emptyList();
	}

	/**
	 * Only executeSync is implemented, so this operation must not be run through the local/server
	 * split.
	 */
	@Override
	public List<Void> executeLocalOperationSync() throws Exception {
		// unsupported for this operation
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Void> executeServerOperationSync() throws Exception {
		// unsupported for this operation
		throw new UnsupportedOperationException();
		
	}

}
