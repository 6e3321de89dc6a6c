/*
 * Saves a batch of UserPhoto objects through ORMLite DAOs on a worker thread. For each object it
 * first creates or updates its place and then the photo, and it returns how many objects went
 * through both saves.
 */
package com.velvevex.android.photos.migration;

import com.j256.ormlite.dao.Dao;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.UserPhoto;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/** Thread runnable object that batch inserts/updates <code>UserPhoto</code>
 *  objects.  Note, only SQLExceptions are caught.
 */
public class UserPhotoMigrationSaveBatchTask implements Callable<Integer> {	
	private static final String TAG = "UserPhotoSaveBatchTask";
	
	/**
	 * List supplied at construction and walked in order by call().
	 */
	private List<UserPhoto> mObjectsToSave;
	
	public UserPhotoMigrationSaveBatchTask(List<UserPhoto> objectsToSave) 
			throws SQLException {
		mObjectsToSave = objectsToSave;
	}
	
	@Override
	public Integer call() throws Exception {
		// Fetched outside the loop's try, so any failure here propagates out of call() before
		// anything is saved.
		Dao<Place, String> placeDao = Data.getDao(Place.class);
		Dao<UserPhoto, String> userPhotoDao = Data.getDao(UserPhoto.class);
		
		int processed = 0;
		for (UserPhoto currentObject: mObjectsToSave) {
			try {				
				// The place is saved first; if that save fails, the photo is skipped too.
				placeDao.createOrUpdate(currentObject.getPlace());
				userPhotoDao.createOrUpdate(currentObject);				
				++processed;
			} catch (SQLException e) {
				// objects that fail to save are skipped and not counted
			}
		}
		
		// For example, 10 objects with 2 failures give 8.
		return processed;
	}

}
