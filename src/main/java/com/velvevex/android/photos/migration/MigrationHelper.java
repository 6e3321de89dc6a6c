package com.velvevex.android.photos.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.velvevex.android.photos.LightboxPhotosApplication;
import com.velvevex.android.photos.bitmap.BitmapSource;
import com.velvevex.android.photos.data.Data;
import com.velvevex.android.photos.imageprocessing.Filter;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.Place;
import com.velvevex.android.photos.model.User;
import com.velvevex.android.photos.model.UserPhoto;
import com.velvevex.android.photos.utils.RandomAccessFileUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.TabButton;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Migrating the app from version 1 to version 2.0
 * 
 *
 * 1. Take all of the photos
 * 2. Convert them to UserPhoto
 * 3. Save UserPhoto
 * 
 *
 */
public class MigrationHelper {

    private static final String TAG = "MigrationHelper";
    
    // Media Scanning
    private static LinkedBlockingQueue<String> mPendingMediaScans = new LinkedBlockingQueue<String>();
    private MediaScannerConnection mMediaScanner = null;
	
	// DB access 
	private PhotoDBAdapter mPhotoTable; 
	
	/**
	 * The legacy photo table is opened and closed by migrateUserFromV1ToV2, not here.
	 */
	public MigrationHelper(Context context) {
		mPhotoTable = new PhotoDBAdapter(context);
	}
	
	public boolean doesDatabaseExist(){
		File databaseFile = mPhotoTable.getContext().getDatabasePath("photo.db");
		return databaseFile.exists();
	}
	
	/**
	 * Get all photos of the given user that were never uploaded
	 * 
	 * @param username
	 * @return
	 */
	public ArrayList<LegacyPhoto> getAllUnploadedPhotos(String username){
		
		ArrayList<LegacyPhoto> allPhotos = null;
		Cursor c;
		try {
			SQLiteDatabase db = mPhotoTable.getDb();
			// Selects only this user's rows whose id column is NULL, i.e. photos never given a
			// server id. The distinct flag drops duplicate rows.
			c = db.query(true, "photo", PhotoDBAdapter.ALL_KEYS,
					"username = ? and id IS NULL", new String[] { username }, null, null, null, null);
			allPhotos = mPhotoTable.getPhotoArrayListFromCursor(c);
			c.close();
		} catch (SQLException ex) {
            Log.w(TAG, "Querying existing database failed: " + ex.getMessage());
            // A failed query yields an empty list rather than null, so the caller migrates nothing
            // and carries on.
            allPhotos = new ArrayList<LegacyPhoto>();
        }

		
		return allPhotos;
	}
	
	/**
	 * Take all of the photos from a previous application version and convert them to new format. 
	 * This only makes sense for the same user 
	 */
	public void migrateUserFromV1ToV2(User user){
		
		long migrationStartTime = System.currentTimeMillis();
		long startTime = migrationStartTime;
		ArrayList<UserPhoto> userPhotos; 
		ArrayList<LegacyPhoto> oldPhotos;
		
		// Get all unuploaded photos from the database (from a specific user if one was provided)
		mPhotoTable.open();
		oldPhotos = getAllUnploadedPhotos(user.getUsername());
		DebugLog.d(TAG, "Querying database for existing photos took %d ms", 
				   System.currentTimeMillis() - startTime);
		
		// Convert each of the old photo object to new ones
		userPhotos = new ArrayList<UserPhoto>(oldPhotos.size());
		startTime = System.currentTimeMillis();
		for(LegacyPhoto oldUnuploadedPhoto : oldPhotos){
			UserPhoto convertedPhoto = convertLegacyPhoto(oldUnuploadedPhoto, user);
			
			// convertLegacyPhoto returns null when the thumbnail or large image is missing; such
			// photos are left out without further notice.
			if (convertedPhoto != null) {
				userPhotos.add(convertedPhoto);
			}
		}
		DebugLog.d(TAG, "Converting photo objects took %d ms", 
				   System.currentTimeMillis() - startTime);
		
		// Save all the photos 
		startTime = System.currentTimeMillis();
		
		try {
			UserPhotoMigrationSaveBatchTask callable = new UserPhotoMigrationSaveBatchTask(userPhotos);
			Dao<UserPhoto, String> dao = Data.getDao(UserPhoto.class);
			// The whole list is saved through one callBatchTasks call. The logged count is
			// whatever the callable reports, which may be lower than the number of legacy rows.
			int rowsInserted = dao.callBatchTasks(callable);
			Log.i(TAG, String.format("Out of %d unsynced photos in the database, %d were successfully migrated", 
					  oldPhotos.size(), rowsInserted)); 
		} catch (Exception e) {
			// Any save failure is only logged, so the table is still closed and the timing logs
			// still run.
			Log.w(TAG, "There was an error during saving data to the database", e);
		}
		mPhotoTable.close();
		
		DebugLog.d(TAG, "Saving data to database took %d ms", 
				   System.currentTimeMillis() - startTime);
		
		DebugLog.d(TAG, "Overall, import process took %d ms", 
				   System.currentTimeMillis() - migrationStartTime);
	}
	
	/**
	 *  Convert old photo into new photo 
	 *  
	 * @param oldPhoto Old LegacyPhoto object 
	 * @return UserPhoto object 
	 */
	private UserPhoto convertLegacyPhoto(LegacyPhoto oldPhoto, User user){
		
		UserPhoto newPhoto = new UserPhoto(); 
		
		// First resolve simple things that don't depend on anything else 
		// Share or the public album
		if (oldPhoto.share == 1)
			newPhoto.updateAlbum("public");
		else 
			newPhoto.updateAlbum("private");
		
		// Filter type 
		Filter filter = Filter.fromInt(oldPhoto.filterType);
		newPhoto.updateFilter(filter);
		
		String fileName = oldPhoto.getOriginalFileName();
		// A missing or empty stored name falls back to the last path segment of the original path.
		if(fileName == null || fileName.equals(""))
			fileName = new File(oldPhoto.getOriginalPhotoPath()).getName();
		
		// Setup the file name 
		newPhoto.setId(fileName);
		// Id, local id and original file name are all the file name, so two legacy photos with the
		// same name map to the same id.
		newPhoto.setLocalId(fileName);
		newPhoto.updateOriginalFileName(fileName);
		
		// Set metadata
		JSONObject metaJson = oldPhoto.getMetaJSON();
		if(metaJson != null)
			newPhoto.setMetaJson(metaJson.toString());

		// Update place
		LegacyPlace oldPlace = oldPhoto.getPlace();
		newPhoto.updatePlace(convertLegacyPlace(oldPlace));
				
		// Share locations
		newPhoto.updatePostTo(oldPhoto.postTo);
				
		// Setup file
		File newPhotoFile = new File(FileUtil.PHOTO_DIRECTORY + fileName);
		// A failed copy is only logged; the photo is still converted and may be dropped later by
		// the thumbnail check.
		if(!newPhotoFile.exists()){
			
			// If there is no file in the root directory of photos, check the temp 
			// directory. If it's still not there, then it can't be resolved
			try {
				
				File oldPhotoFile = new File(FileUtil.PHOTO_TEMP_DIRECTORY + fileName);
				RandomAccessFileUtils.copyFile(oldPhotoFile, newPhotoFile);
			} catch (IOException e) {
				Log.w(TAG, "Couldn't move temp file to root directory: " + e.getMessage());
			}
		}
				
		// Status, if photo is filtered, it will also be saved to filtered directory 
		UserPhoto.Status status = null;
		// This runs after the copy above, because moveFile removes the temp file. A filtered photo
		// thus ends up both copied into the photo directory and moved into the upload directory.
		if(oldPhoto.isFiltered()){
			status = UserPhoto.Status.FILTERED;
				
			try {		
				File oldPhotoFile = new File(FileUtil.PHOTO_TEMP_DIRECTORY + fileName);
				FileUtils.moveFile(oldPhotoFile, new File(UserPhoto.UPLOAD_DIRECTORY + fileName));
			} catch (IOException e) {
				Log.w(TAG, "Couldn't move processed file, marking photo as UNFILTERED");
				status = UserPhoto.Status.UNFILTERED;
			}
		}else if(oldPhoto.isUnFiltered()){
			status = UserPhoto.Status.UNFILTERED;	
		}
		
		// Status stays null when the legacy photo is neither filtered nor unfiltered.
		newPhoto.setStatus(status);
				
		// Handle timestamps, do not trust "updated" time to be available. It could be used as 
		// a created time, since old applications didn't have it defined explicitly 
		long currentTime = System.currentTimeMillis() / 1000;
		// Times are in seconds. Anything not strictly between 0 and now is replaced by now. For
		// example, 0 becomes now, and a millisecond value such as 1300000000000 exceeds the
		// current seconds count, so it also becomes now.
		long createdTime = oldPhoto.createdTime > 0 && oldPhoto.createdTime < currentTime ?
								 oldPhoto.createdTime : currentTime;
		long updatedTime = oldPhoto.updatedTime > 0 && oldPhoto.updatedTime < currentTime ?
				 				oldPhoto.updatedTime : currentTime;
				 				
		newPhoto.setCreatedTime(createdTime);
		newPhoto.setUpdatedTime(updatedTime);
		// Source time always equals the sanitised created time.
		newPhoto.updateSourceTime(newPhoto.getCreatedTime());
				
		// Update user
		newPhoto.setUser(user);
				
		// Update title 
		newPhoto.updateTitle(oldPhoto.title);
				
		// Just rename thumbnail from old directory to new, don't need to create it again
		String path = newPhoto.getAbsoluteFileName(BitmapSource.Type.THM);
		try {
			// The old thumbnail path is used as a plain file path. A failed move is logged and
			// then caught by the existence check below.
			FileUtils.moveFile(new File(oldPhoto.thmUrl), new File(path));
		} catch (IOException e) {
			Log.w(TAG, "Couldn't move thumbnail for photo with row index: " + oldPhoto.rowIndex);
		}
			
		// See if the thumbnail and large thumbnail files are available
		File thumbnailPhotoFile = new File(newPhoto.getAbsoluteFileName(BitmapSource.Type.THM));
		File largePhotoFile = new File(newPhoto.getAbsoluteFileName(BitmapSource.Type.LRG));
		// Both files must exist or the photo is discarded. Files already copied or moved above
		// stay where they were put.
		if (!thumbnailPhotoFile.exists() || !largePhotoFile.exists()) {
			// If not, cancel the photo conversion
			newPhoto = null;
		}
		
		return newPhoto;
	}
	
	/**
	 *  Migrate old original files into the new work area. The old implementation used publicly visible directory 
	 *  and the new one uses internal private directory. 
	 *  
	 */
	public void migrateHiddenOriginals(){
		long start = System.currentTimeMillis();
		
		File oldOriginalsDir = new File(FileUtil.PHOTO_ORIGINALS_DIRECTORY_OLD);
		File newOriginalsDir = new File(FileUtil.PHOTO_ORIGINALS_DIRECTORY);
		
		// A populated destination cannot take the directory rename, so files are moved one by one.
		// renameTo results are ignored, and the old directory is removed only if nothing is left
		// in it.
		if(newOriginalsDir.exists() && !FileUtil.isDirEmpty(newOriginalsDir)){
			/*
			 *  The destination folder exists and is already populated 
			 *  So we will move all files in there by hand 
			 *  
			 */
			File[] oldOriginalFiles = oldOriginalsDir.listFiles();
			
			if(oldOriginalFiles != null) {
			
				for(File oldOriginal: oldOriginalFiles) {
					File newOriginalFile = new File(newOriginalsDir, oldOriginal.getName());
					oldOriginal.renameTo(newOriginalFile);
					mediaScan(newOriginalFile.getAbsolutePath());
				}	
				
				// Directory should be emptied out at this point 
				oldOriginalFiles = oldOriginalsDir.listFiles();
				if(oldOriginalFiles != null && oldOriginalFiles.length == 0){
					oldOriginalsDir.delete();
				}
			}
		}else {
			// Simply rename the old directory and jump on 
			oldOriginalsDir.renameTo(newOriginalsDir);
			
			// Now media scan everything in that directory since it will disappear on uninstall 
			File[] originalFiles = newOriginalsDir.listFiles();
			
			if(originalFiles != null){
			
				for(File original: originalFiles)
					mediaScan(original.getAbsolutePath());
			}
		}	
		
		DebugLog.d(TAG, "Migrating old original files took %d ms", 
				   System.currentTimeMillis() - start);
	}
	
    /**
     * Media scan the resultant bitmap file so that the users see it in their 
     * media gallery right away
     * 
     * @param filename Fully qualified path to the image file
     */
	private synchronized void mediaScan(final String filename) {
        // The first call opens a connection and scans its file once connected. Later calls only
        // queue their path, and each completed scan takes the next queued path, closing the
        // connection when none is left.
        if(mMediaScanner == null) {
            mMediaScanner = new MediaScannerConnection(LightboxPhotosApplication.getGlobalApplicationContext(),
                                     new MediaScannerConnection.MediaScannerConnectionClient(){
        
                @Override
                public void onMediaScannerConnected() {
                    mMediaScanner.scanFile(filename, "image/jpeg");
                }
        
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    synchronized (MigrationHelper.this) {
                        String pendingFilename = mPendingMediaScans.poll();
                        if (pendingFilename == null) {
                            mMediaScanner.disconnect();
                            mMediaScanner = null;
                            return;
                        }
                        mMediaScanner.scanFile(pendingFilename, "image/jpeg");
                    }
                }
            });
            mMediaScanner.connect();
        }
        else {
            try {
                mPendingMediaScans.put(filename);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Test if user was ever connected to a social network, and if they were,
	 * turn that tab on, by default 
	 */
	public static void migrateSocialNetworkTabs() {
		
		// Grab all possible data from shared preferences about social networks
		// and push that data in the CurrentUser
		if (wasConnectedToFacebook())
			CurrentUser.toggleTab(TabButton.Type.FACEBOOK);
		
		if (wasConnectedToTwitter())
			CurrentUser.toggleTab(TabButton.Type.TWITTER);
	}
	
	private static boolean wasConnectedTo(String key) {
		// Assume that the ID was saved in the shared preferences under a given key
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LightboxPhotosApplication.getGlobalApplicationContext());
		// The empty default means an absent key counts as never connected.
		return prefs.getString(key, "").length() > 0;
	}
	
	private static boolean wasConnectedToTwitter() {
		// Assume that the ID was saved in the shared preferences under a given key
		return wasConnectedTo("user_twitter_id");
	}

	private static boolean wasConnectedToFacebook() {
		// Assume that the ID was saved in the shared preferences under a given key
		return wasConnectedTo("user_facebook_id");
	}

	/**
	 * A null legacy place gives a null place.
	 */
	private Place convertLegacyPlace(LegacyPlace oldPlace) {
		Place newPlace;
		if (oldPlace == null) {
			newPlace = null;
		} else {
			newPlace = new Place();
			newPlace.setAddr(oldPlace.addr);
			newPlace.setCategory(oldPlace.category);
			newPlace.setDistance(oldPlace.distance);
			newPlace.setFoursquareId(oldPlace.foursquareId);
			newPlace.setId(oldPlace.id);
			newPlace.setLat(oldPlace.lat);
			newPlace.setLng(oldPlace.lng);
			newPlace.setName(oldPlace.name);
			// Retrieved time is in milliseconds, unlike the photo timestamps in seconds.
			newPlace.setRetrievedTime(System.currentTimeMillis());
		}
			
		return newPlace;
	}
}
